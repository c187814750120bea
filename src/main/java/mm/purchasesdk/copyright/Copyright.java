package mm.purchasesdk.copyright;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import mm.purchasesdk.fingerprint.SignatureVerifier;
import mm.purchasesdk.fingerprint.VerifyException;
import mm.purchasesdk.util.AppInfo;
import mm.purchasesdk.util.Logger2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Copyright {

	private static final String TAG = Copyright.class.getSimpleName();
	public String appId;
	/**
	 * content holds the whole raw licence string passed to parse.
	 */
	public CopyrightInfo copyrightInfo = new CopyrightInfo();
	/**
	 * Stays null until parse meets a contentSignature element; verify reads its certificate and
	 * signature.
	 */
	public ContentSignature contentSignature = null;
	public CopyrightSignature copyrightSignature = null;

	// Parses a CIDC license: APPID, contentSignature and copyrightSignature.
	public static Copyright parse(final String copyright) throws XmlPullParserException, IOException {
		final Copyright c = new Copyright();
		c.copyrightInfo.content = copyright;
		XmlPullParser pullPaser = XmlPullParserFactory.newInstance().newPullParser();
		final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
				copyright.getBytes());
		pullPaser.setInput(byteArrayInputStream, "utf-8");

		int eventType = pullPaser.getEventType();
		while (XmlPullParser.END_DOCUMENT != eventType) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				String name = pullPaser.getName();
				// Tag names match case-insensitively, so APPID, appid and AppId are all read.
				if (name.compareToIgnoreCase("APPID") == 0) {
					c.appId = pullPaser.nextText();
				} else if (name.compareToIgnoreCase("authKey") == 0) {
					c.copyrightInfo.authKey = pullPaser.nextText();
				} else if (name.compareToIgnoreCase("contentSignature") == 0) {
					parseContentSignature(c, pullPaser);
				} else if (name.compareToIgnoreCase("copyrightSignature") == 0) {
					parseCopyrightSignature(c, pullPaser);
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			case XmlPullParser.TEXT:
				break;
			}
			eventType = pullPaser.next();
		}
		return c;
	}

	/**
	 * Starts on the contentSignature start tag itself; that tag matches no field but creates the
	 * holder, so an empty element still yields a non-null contentSignature. Returns on the
	 * matching end tag, leaving the caller's next() to move past it.
	 */
	private static void parseContentSignature(Copyright c,
			XmlPullParser pullPaser) throws XmlPullParserException, IOException {
		int eventType = pullPaser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name;
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				name = pullPaser.getName();
				if(c.contentSignature == null){
					c.contentSignature = c.new ContentSignature();
				}
				if (name.compareToIgnoreCase("time") == 0) {
					c.contentSignature.time = pullPaser.nextText();
				} else if (name.compareToIgnoreCase("programID") == 0) {
					c.contentSignature.programId = pullPaser.nextText();
				} else if (name.compareToIgnoreCase("digestAlg") == 0) {
					c.contentSignature.digestAlg = pullPaser.nextText();
				} else if (name.compareToIgnoreCase("digest") == 0) {
					c.contentSignature.digest = pullPaser.nextText();
				} else if (name.compareToIgnoreCase("certificate") == 0) {
					c.contentSignature.certificate = pullPaser.nextText();
				} else if (name.compareToIgnoreCase("signature") == 0) {
					c.contentSignature.signature = pullPaser.nextText();
				} else if (name.compareToIgnoreCase("version") == 0) {
					c.contentSignature.version = pullPaser.nextText();
				}
				break;
			case XmlPullParser.END_TAG:
				name = pullPaser.getName();
				if (name.compareToIgnoreCase("contentSignature") == 0) {
					return;
				}
				break;
			case XmlPullParser.TEXT:
				break;
			}
			eventType = pullPaser.next();
		}
	}

	private static void parseCopyrightSignature(Copyright c,
			XmlPullParser pullPaser) throws XmlPullParserException, IOException {
		int eventType = pullPaser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name;
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				name = pullPaser.getName();
				if (c.copyrightSignature == null) {
					c.copyrightSignature = c.new CopyrightSignature();
				}
				if (name.compareToIgnoreCase("copyrightID") == 0) {
					c.copyrightSignature.copyrightId = pullPaser.nextText();
				} else if (name.compareToIgnoreCase("copyRightType") == 0) {
					c.copyrightSignature.copyRightType = pullPaser.nextText();
				} else if (name.compareToIgnoreCase("digestAlg") == 0) {
					c.copyrightSignature.digestAlg = pullPaser.nextText();
				} else if (name.compareToIgnoreCase("digest") == 0) {
					c.copyrightSignature.digest = pullPaser.nextText();
				} else if (name.compareToIgnoreCase("timestamp") == 0) {
					c.copyrightSignature.timestamp = pullPaser.nextText();
				} else if (name.compareToIgnoreCase("signature") == 0) {
					c.copyrightSignature.signature = pullPaser.nextText();
				}
				break;
			case XmlPullParser.END_TAG:
				name = pullPaser.getName();
				if (name.compareToIgnoreCase("copyrightSignature") == 0) {
					return;
				}
				break;
			case XmlPullParser.TEXT:
				break;
			}
			eventType = pullPaser.next();
		}
	}

	/**
	 * verify copyright.
	 * <br/>
	 * first get the CIDC content, verify contentSignature with the CIDC certificate.<br/>
	 * second get the content up to the end of contentSignature, verify copyrightSignature
	 * with the certificate from AppInfo.
	 * 
	 * @param license
	 * @param copyright
	 * @return true if both signatures verify
	 */
	public static boolean verify(final String license, final Copyright copyright) {
		int result;
		final String CIDC_START_TAG = "<APPID>";
		final String CIDC_END_TAG = "</APPID>";
		final int cidc_start = license.indexOf(CIDC_START_TAG);
		final int cidc_end = license.indexOf(CIDC_END_TAG)+CIDC_END_TAG.length();
		Logger2.debug(TAG, "localCopyright-->"+license);
		// With tags of 7 and 8 characters the bound is 21. If </APPID> is absent, indexOf gives -1
		// and cidc_end becomes 7, so the check fails; with the element at offset 0, the id must be
		// at least six characters to pass.
		if ((cidc_start<0) || (cidc_end<CIDC_START_TAG.length()+CIDC_END_TAG.length()+6)) {
			return false;
		}
		String cidcContent = license.substring(cidc_start, cidc_end);
		Logger2.debug(TAG,"CIDC content is: "+cidcContent);
		
		try {
			// A result of 0 means the signature matched; anything else fails. A missing
			// contentSignature leaves the field null, and the resulting exception lands in the
			// generic catch, which also counts as failure.
			result = SignatureVerifier.verifyWithCert(259,
					copyright.contentSignature.certificate.trim().getBytes(), cidcContent
							.trim().getBytes(),
					copyright.contentSignature.signature.trim().getBytes());
		} catch (VerifyException e) {
			Logger2.debug(TAG, e.getMessage());
			result = 1;
		}catch (Exception e){
			Logger2.warn(TAG,"base 64 decrypt license file failure");
			result = 1;
		}

		Logger2.debug(TAG,"CIDC verifyWithCert result is: "+result);
		if( result != 0) {
			return false;
		}
		
		String CIDC_SIG_END_TAG = "</contentSignature>"; // use signature end tag instead.
		String taacContent =  license.substring(license.indexOf(CIDC_START_TAG), license.indexOf(CIDC_SIG_END_TAG)+CIDC_SIG_END_TAG.length());
		Logger2.debug(TAG,"TAAC content is: "+taacContent);
		try {
			result = SignatureVerifier.verifyWithCert(259,
					AppInfo.getCopyrightCert().getBytes(),taacContent.trim().getBytes(),
					copyright.copyrightSignature.signature.trim().getBytes());
		} catch (VerifyException e) {
			Logger2.error(TAG,e.getMessage());
			result = 1;
		}catch (Exception e){
			Logger2.warn(TAG,"base 64 decrypt license file failure");
			result = 1;
		}
		Logger2.debug(TAG,"TAAC verifyWithCert result is: "+result);
		return result == 0;
	}
	
	

	public class CopyrightInfo {
		public String content;
		public String authKey;
	}

	public class ContentSignature {
		public String version;
		public String time;
		public String programId;
		public String digestAlg;
		public String digest;
		public String certificate;
		public String signature;
	}

	public class CopyrightSignature {
		public String copyrightId;
		public String copyRightType;
		public String digestAlg;
		public String digest;
		public String timestamp;
		public String signature;
	}
}
