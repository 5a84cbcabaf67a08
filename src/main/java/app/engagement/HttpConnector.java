/*
 * Opens HttpURLConnections against a base URL with the module's JSON content type and timeouts,
 * and normalizes that base URL.
 */
package app.engagement;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnector {
	/**
	 * A format template: %s takes the api key, and the platform's SDK level and release are
	 * appended when the class loads.
	 */
	public static final String CONFIG_PATH = "/rte/v2/mobile/config?apiKey=%s&p=ANDROID&pv=" + android.os.Build.VERSION.SDK_INT + "&sdk=1.2.1&r=" + Build.VERSION.RELEASE;
	public final String defaultUrl;
	public String baseUrl;
	/**
	 * Applied to every connection; left at 0, HttpURLConnection waits without a time limit.
	 */
	public int connectTimeout;
	public int readTimeout;

	public HttpConnector(String defaultUrl)
	{
		this.defaultUrl = defaultUrl;
		this.baseUrl = defaultUrl;
	}

	public HttpURLConnection openConnection(String path) throws IOException
	{
		if (!path.startsWith("http"))
		{
			path = this.baseUrl + path;
		}

		URL url = new URL(path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(this.connectTimeout);
		connection.setReadTimeout(this.readTimeout);
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setDoInput(true);
		// the query string carries the api key and user id, so it is left out of the log
		int query = path.indexOf('?');
		// Only the part before '?' is logged.
		Log.d(HttpConnector.class.getSimpleName(), "openConnection: " + (query >= 0 ? path.substring(0, query) : path));
		return connection;
	}

	public HttpConnector setBaseUrl(String baseUrl) {
		if (TextUtils.isEmpty(baseUrl)) {
			baseUrl = defaultUrl;
		}
		if (!baseUrl.startsWith("http")) {
			baseUrl = "https://" + baseUrl;
		}
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
		return this;
	}
}
