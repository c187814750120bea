/*
 * Accepts only algorithm 259. It decodes the certificate and signature from base64 with the MIME
 * decoder, which skips line breaks, and verifies the content with the certificate's public key.
 * Every failure, including bad base64, a bad certificate and a mismatch, is thrown as a
 * VerifyException, so a normal return always means 0.
 */
package mm.purchasesdk.fingerprint;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;

/**
 * Checks a signature over content with the key of an X.509 certificate.
 */
public class SignatureVerifier {
	/** The algorithm number of SHA1withRSA. */
	public static final int SHA1_WITH_RSA = 259;

	/**
	 * @param alg the algorithm number (259)
	 * @param certificate the base64 DER certificate
	 * @param content the signed bytes
	 * @param signature the base64 signature
	 * @return 0 when the signature verifies
	 */
	public static int verifyWithCert(int alg, byte[] certificate, byte[] content, byte[] signature)
			throws VerifyException {
		if (alg != SHA1_WITH_RSA) {
			throw new VerifyException("unsupported algorithm " + alg);
		}
		boolean valid;
		try {
			Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificate)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(cert);
			verifier.update(content);
			valid = verifier.verify(Base64.getMimeDecoder().decode(signature));
		} catch (Exception e) {
			// The cause is kept only as its message text.
			throw new VerifyException("signature check failed: " + e.getMessage());
		}
		if (!valid) {
			throw new VerifyException("signature does not match");
		}
		return 0;
	}
}
