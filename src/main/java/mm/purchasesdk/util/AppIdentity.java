/*
 * Static package name set by the host side and sent in OrderRequest; it is null until set, which
 * goes out as an empty element.
 */
package mm.purchasesdk.util;

/**
 * The host app's identity, sent in requests.
 */
public class AppIdentity {
	private static String packageName;

	public static void setPackageName(String name) {
		packageName = name;
	}

	public static String getPackageName() {
		return packageName;
	}
}
