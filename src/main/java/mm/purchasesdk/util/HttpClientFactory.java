/*
 * Builds Apache HTTP clients for the SDK that share one pair of timeouts and, on a mobile network,
 * use the system proxy. It also answers network-state questions from the active NetworkInfo.
 * createHttpClient returns null when no network is connected, so callers must handle null.
 * getProxyHost returns null whenever WiFi is the active network. The init parameters for the
 * security SDKs come from AppInfo's server address.
 */
package mm.purchasesdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP clients for the SDK's requests, and the network state they depend on.
 */
public class HttpClientFactory {
	/**
	 * Milliseconds. setTimeout changes both values for the whole process, and only clients made
	 * after the call use them.
	 */
	private static int connTimeout = 20000;
	private static int soTimeout = 30000;

	public static void setTimeout(int conn, int so) {
		connTimeout = conn;
		soTimeout = so;
	}

	/** A client with the set timeouts and the system proxy, or null without a network. */
	public static HttpClient createHttpClient(Context context) {
		if (!isNetworkAvailable(context)) {
			return null;
		}
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, connTimeout);
		HttpConnectionParams.setSoTimeout(params, soTimeout);
		String proxy = getProxyHost(context);
		if (proxy != null) {
			// The port 80 and the http scheme are fixed; only the host comes from the system
			// setting.
			ConnRouteParams.setDefaultProxy(params, new HttpHost(proxy, 80, "http"));
		}
		return new DefaultHttpClient(params);
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// Only a connected WiFi network counts; a connected mobile network gives false.
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** The proxy host of a mobile network, or null when there is none. */
	@SuppressWarnings("deprecation")
	public static String getProxyHost(Context context) {
		if (isWifi(context)) {
			return null;
		}
		String host = android.net.Proxy.getDefaultHost();
		// An empty host string means no proxy, the same as null.
		return host == null || host.length() == 0 ? null : host;
	}

	/** What the pad security SDK is initialised with: the server address. */
	public static String getPadInitParam() {
		return AppInfo.getIp() + ":" + AppInfo.getPort();
	}

	public static String getPhoneInitParam() {
		// Phones and pads get the same host:port.
		return getPadInitParam();
	}
}
