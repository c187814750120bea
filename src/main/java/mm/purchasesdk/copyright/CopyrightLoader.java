package mm.purchasesdk.copyright;

import java.util.ArrayList;

import mm.purchasesdk.CopyrightException;
import mm.purchasesdk.util.AppInfo;
import mm.purchasesdk.util.Logger2;
import mm.purchasesdk.license.FileLicenseRepository;
import mm.purchasesdk.license.HttpAuthClient;
import mm.purchasesdk.license.LicenseDao;
import mm.purchasesdk.license.LicenseRepository;

public class CopyrightLoader {
	private static final String TAG = CopyrightLoader.class.getSimpleName();
	private static Copyright copyright = null;
	
	// Tries each repository in turn until one yields a valid copyright.
	public static int loadCopyright(){
		// Once a licence is cached, no repository is asked again.
		if(copyright != null){
			return 0;
		}
		
		final ArrayList<LicenseRepository> repositories = new ArrayList<LicenseRepository>();
		repositories.add(new LicenseDao());
		repositories.add(new FileLicenseRepository());
		repositories.add(new HttpAuthClient());
		// 230 when no repository yields a licence.
		int errcode = 230;
		CopyrightException exception = null;
		for(LicenseRepository repository: repositories){
			try {
				String copyright_string = repository.getCopyright();
				// A null string skips the repository without touching errcode, so the code
				// reported comes from the last repository that failed: if the store gives 233 and
				// the others return null, 233 is returned.
				if(copyright_string == null){
					continue;
				}
				errcode = validateCopyright(copyright_string, repository);
				if(errcode != 0){
					continue;
				}
				break;
			} catch (CopyrightException e) {
				exception = e;
				Logger2.error(TAG, "load copyright failure: "+exception.errorCode);
				// The error is recorded and the next repository is still tried.
				errcode = exception.errorCode;
			}
			
		}
		return errcode;
	}

	public static Copyright getCopyright() {
		return copyright;
	}

	private static int validateCopyright(String copyright_string, LicenseRepository repository) {
		final Copyright copyright;
		try {
			copyright = Copyright.parse(copyright_string);
			if(copyright == null){
				return 230;
			}
		} catch (Exception e) {
			Logger2.logException(TAG,"copyright parse failed.",e);
			return 230;
		}
		
		if(!Copyright.verify(copyright_string, copyright)){
			Logger2.error(TAG, "copyright verify failed, code=233");
			return 233;
		}
		
		Logger2.debug(TAG,"Copyright validate success");
		
		// Besides the app's own id, the literal id shown here is also accepted.
		if(!(copyright.appId.equals(AppInfo.getAppId()) || copyright.appId.equals("100000000000"))){
			Logger2.error(TAG, "appid not same: "+AppInfo.getAppId()+" - "+copyright.appId);
			return 233;
		}
			
		// cache copyrights that did not come from the local store
		if(!(repository instanceof LicenseDao)){
			// Stored under the app's own id and the IMSI, so the next load finds it in the local store first.
			new LicenseDao().saveCopyright(AppInfo.getAppId(), copyright_string, AppInfo.getImsi());
		}
		CopyrightLoader.copyright = copyright;
		return 0;
	}
}
