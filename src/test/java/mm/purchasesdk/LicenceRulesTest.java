package mm.purchasesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import mm.purchasesdk.channel.ChannelReader;
import mm.purchasesdk.copyright.Copyright;
import mm.purchasesdk.fingerprint.SignatureVerifier;
import mm.purchasesdk.fingerprint.VerifyException;
import mm.purchasesdk.util.AppInfo;

public class LicenceRulesTest extends SdkTestSupport {
	private static final String CONTENT = "<APPID>" + APP_ID + "</APPID>";

	/** A key and its self-signed certificate, made by the JDK's keytool. */
	private static KeyStore.PrivateKeyEntry makeKey() throws Exception {
		// createTempFile makes an empty file; deleting it lets keytool create the keystore itself
		// at that path.
		File store = File.createTempFile("licence", ".p12");
		store.delete();
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "t", "-keyalg", "RSA", "-keysize", "1024", "-dname", "CN=test",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret1", "-keypass",
				"secret1").redirectErrorStream(true).start();
		// Reading the output before waitFor keeps keytool from blocking on a full pipe; any
		// nonzero exit fails the test.
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(store), "secret1".toCharArray());
		return (KeyStore.PrivateKeyEntry) keys.getEntry("t", new KeyStore.PasswordProtection("secret1".toCharArray()));
	}

	private static String licence(String certificate, String signature) {
		return "<CopyrightDeclaration>" + CONTENT + "<authKey>" + AUTH_KEY + "</authKey><contentSignature>"
				+ "<version>3</version><certificate>" + certificate + "</certificate><signature>" + signature
				+ "</signature></contentSignature><copyrightSignature><signature>" + signature
				+ "</signature></copyrightSignature></CopyrightDeclaration>";
	}

	@Test
	public void verifyRefusesBadContentSignatureAndAnyCopyrightSignature() throws Exception {
		KeyStore.PrivateKeyEntry key = makeKey();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key.getPrivateKey());
		signer.update(CONTENT.getBytes());
		String signature = Base64.getEncoder().encodeToString(signer.sign());
		String certificate = Base64.getEncoder().encodeToString(key.getCertificate().getEncoded());

		// A result of 0 means the signature matched the content with this certificate.
		assertEquals(0, SignatureVerifier.verifyWithCert(259, certificate.getBytes(), CONTENT.getBytes(),
				signature.getBytes()));
		try {
			// Changed content must raise VerifyException rather than return a code.
			SignatureVerifier.verifyWithCert(259, certificate.getBytes(), "<APPID>1</APPID>".getBytes(),
					signature.getBytes());
			fail("tampered content verified");
		} catch (VerifyException expected) {
		}

		String signed = licence(certificate, signature);
		Copyright copyright = Copyright.parse(signed);
		assertEquals(APP_ID, copyright.appId);
		assertEquals(AUTH_KEY, copyright.copyrightInfo.authKey);
		assertEquals("3", copyright.contentSignature.version);
		assertEquals(signed, copyright.copyrightInfo.content);
		ShadowLog.clear();
		// The content check logs 0 under CIDC and the TAAC check logs 1, so verify is false even
		// though the content signature is good.
		assertFalse(Copyright.verify(signed, copyright));
		assertTrue(logged("CIDC verifyWithCert result is: 0"));
		assertTrue(logged("TAAC verifyWithCert result is: 1"));

		// A signature of 128 zero bytes, the length of a 1024-bit RSA signature, makes the content
		// check itself log 1.
		String forged = licence(certificate, Base64.getEncoder().encodeToString(new byte[128]));
		ShadowLog.clear();
		assertFalse(Copyright.verify(forged, Copyright.parse(forged)));
		assertTrue(logged("CIDC verifyWithCert result is: 1"));
	}

	private static boolean logged(String message) {
		// Matches the exact message text under any tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (message.equals(item.msg)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void channelIsReadFromMmiapXml() {
		// The context must be in AppInfo before the channel is read from the test app's resources.
		AppInfo.setContext(activity);
		assertEquals("0000000000", ChannelReader.getChannelId(activity));
	}

	@Test
	public void lockHoldsOneRequestAtATime() {
		// Each lock is followed by unlock, because the lock is static and would outlast the test.
		assertTrue(AppInfo.lock(2));
		assertFalse(AppInfo.lock(1));
		assertEquals(2, AppInfo.requestType);
		AppInfo.unlock();
		assertTrue(AppInfo.lock(1));
		assertEquals(1, AppInfo.requestType);
		AppInfo.unlock();
	}
}
