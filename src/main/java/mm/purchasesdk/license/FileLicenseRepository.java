/*
 * Reads text files bundled as classpath resources and serves them through the license repository
 * interface. Only getCopyright returns real data; the order, authorization-check and auth-info
 * methods return fixed empty results.
 */
package mm.purchasesdk.license;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import mm.purchasesdk.payment.PaymentListener;
import mm.purchasesdk.payment.PaymentRequest;
import mm.purchasesdk.util.AppInfo;
import mm.purchasesdk.util.Logger2;

public class FileLicenseRepository implements LicenseRepository 
{

	private static final String TAG = FileLicenseRepository.class.getSimpleName();
	
	/**
	 * Looks the file up through the class loader of the given context's class. Returns null when
	 * the file is missing or a read fails. Lines are appended without their terminators, so a
	 * multi-line file comes back as one joined string.
	 */
	public static String readResourceFile(String filename,Context context)
	{
		InputStream in = context.getClass().getClassLoader().getResourceAsStream(filename);
		if ( in == null ) {
			Logger2.error(TAG, "failed to find resource file("+filename+"}");
			return null;
		}

		StringBuilder buffer = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		try {
			while ( reader.ready()) { 
				buffer.append(reader.readLine());
			}
			reader.close();
		} catch (IOException e) {
			Logger2.error(TAG, "failed to read resource file("+filename+")");
			return null;
		}
		
		Logger2.debug(TAG, "file content->" + buffer.toString());
		
		return buffer.toString();
	}
	
	@Override
	public String getCopyright() {
		return readResourceFile("CopyrightDeclaration.xml",AppInfo.getContext());
	}

	public static String readVersionFile(Context context){
		return readResourceFile("VERSION",context);
	}

	public static String readMmiapXml(){
		return readResourceFile("mmiap.xml",AppInfo.getContext());
	}

	@Override
	public String queryOrderId(PaymentListener paymentListener) {
		return null;
	}


	@Override
	public boolean verifyAuth(PaymentRequest paymentRequest,
			PaymentListener paymentListener) {
		// Always reports that no authorization is held.
		return false;
	}

	@Override
	public String getAuthInfo(PaymentRequest paymentRequest,
			PaymentListener paymentListener) {
		return null;
	}

}
