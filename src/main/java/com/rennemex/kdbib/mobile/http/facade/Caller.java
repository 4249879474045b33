package com.rennemex.kdbib.mobile.http.facade;

import android.text.TextUtils;

import com.rennemex.kdbib.A;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The HTTP calls to the hosts' JSON services: form parameters posted (or a query sent) to a URL
 * under one of the LEFU_* bases. The key (the login key of the session) goes in the "loginKey"
 * header, the client name, when given, in "User-Agent". A failed exchange raises WSError.
 */
public class Caller {

	/**
	 * Thirty seconds, used both to connect and for each read of the answer.
	 */
	private static final int TIMEOUT = 30 * 1000;

	public static String doPost1(Map<String, ?> params, String key, String url) throws WSError {
		return convertStreamToString(doPost2(params, key, null, url));
	}

	public static String doPost1(Map<String, ?> params, String key, String agent, String url) throws WSError {
		return convertStreamToString(doPost2(params, key, agent, url));
	}

	/** The answer as a stream, for the callers that read it themselves. */
	public static InputStream doPost2(Map<String, ?> params, String key, String agent, String url) throws WSError {
		try {
			HttpURLConnection conn = open(url, key, agent);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The body's bytes are UTF-8 to match the charset named in the Content-Type header.
			byte[] body = encode(params).getBytes("UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			return answer(conn);
		} catch (IOException e) {
			// Every I/O failure, a timeout included, gives the same code "E000"; the cause is not
			// kept.
			throw new WSError(A.SERVER_ERR, "E000");
		}
	}

	public static String doGet1(String key, String url) throws WSError {
		try {
			HttpURLConnection conn = open(url, key, null);
			conn.setRequestMethod("GET");
			return convertStreamToString(answer(conn));
		} catch (IOException e) {
			throw new WSError(A.SERVER_ERR, "E000");
		}
	}

	/** Reads the whole stream as UTF-8 text and closes it; null gives null. */
	public static String convertStreamToString(InputStream is) throws WSError {
		if (is == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1) {
				bos.write(buffer, 0, n);
			}
			is.close();
			return bos.toString("UTF-8");
		} catch (IOException e) {
			throw new WSError(A.SERVER_ERR, "E000");
		}
	}

	private static HttpURLConnection open(String url, String key, String agent) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		// A null or empty key sends no "loginKey" header at all, rather than an empty one.
		if (!TextUtils.isEmpty(key)) {
			conn.setRequestProperty("loginKey", key);
		}
		if (!TextUtils.isEmpty(agent)) {
			conn.setRequestProperty("User-Agent", agent);
		}
		return conn;
	}

	private static InputStream answer(HttpURLConnection conn) throws IOException, WSError {
		int code = conn.getResponseCode();
		// Only 200 counts as success. Any other status, another 2xx included, becomes "E" plus the
		// status, e.g. 404 gives "E404".
		if (code != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new WSError(A.SERVER_ERR, "E" + code);
		}
		return conn.getInputStream();
	}

	private static String encode(Map<String, ?> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		// A null map posts an empty body. A null value is sent as an empty one, e.g. {a=null}
		// gives "a=".
		if (params != null) {
			for (Map.Entry<String, ?> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : String.valueOf(e.getValue()), "UTF-8"));
			}
		}
		return sb.toString();
	}
}
