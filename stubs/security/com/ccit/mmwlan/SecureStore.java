/*
 * Stand-in for the device security SDK's storage (the real SDK can't be had here): the
 * "certificate" is an RSA key pair kept in the app's files, and the IMSI and device id are
 * random ids kept there too.
 */
package com.ccit.mmwlan;

import android.content.Context;

import com.ccit.mmwlan.vo.SignView;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public class SecureStore {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static Context context;

	public static int init(Context ctx) {
		context = ctx;
		return 0;
	}

	private static File file(String name) {
		return new File(context.getFilesDir(), "mmwlan_" + name);
	}

	public static boolean hasKey() {
		return file("key").exists();
	}

	/** 0 when a new key pair is kept, 3 when it can't be made or saved. */
	public static int createKey() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			Files.write(file("key").toPath(), generator.generateKeyPair().getPrivate().getEncoded());
			return 0;
		} catch (Exception e) {
			return 3;
		}
	}

	public static void destroyKey() {
		file("key").delete();
	}

	/** Signs data with the kept key: result 0 with the base64 signature, 1 without a key. */
	public static SignView sign(String data) {
		if (!hasKey()) {
			return new SignView(1, "no security certificate", null);
		}
		try {
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Files.readAllBytes(file("key").toPath()))));
			signer.update(String.valueOf(data).getBytes("UTF-8"));
			return new SignView(0, "", Base64.getEncoder().encodeToString(signer.sign()));
		} catch (Exception e) {
			return new SignView(2, e.getMessage(), null);
		}
	}

	/** A random string of digits, made once and kept under name. */
	public static String digits(String name, String prefix, int length) {
		try {
			File f = file(name);
			if (!f.exists()) {
				StringBuilder id = new StringBuilder(prefix);
				while (id.length() < length) {
					id.append(RANDOM.nextInt(10));
				}
				Files.write(f.toPath(), id.toString().getBytes("UTF-8"));
			}
			return new String(Files.readAllBytes(f.toPath()), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public static String newCode() {
		return String.format("%06d", RANDOM.nextInt(1000000));
	}
}
