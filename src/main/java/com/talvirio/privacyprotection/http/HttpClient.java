package com.talvirio.privacyprotection.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * Form-encoded POSTs to the stat server.
 */
public class HttpClient {

	private static final int TIMEOUT = 15000;

	/**
	 * Posts params as name=value&... and returns the answer's body.
	 */
	public String post(String url, ArrayList<BasicNameValuePair> params) throws HttpException {
		try {
			StringBuilder form = new StringBuilder();
			for (BasicNameValuePair pair : params) {
				if (form.length() > 0) {
					form.append('&');
				}
				String value = pair.getValue() == null ? "" : pair.getValue();
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
			byte[] body = form.toString().getBytes("UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
				int code = conn.getResponseCode();
				if (code < 200 || code > 299) {
					throw new HttpException("HTTP " + code + " from " + url);
				}
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream answer = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0) {
					answer.write(buffer, 0, n);
				}
				in.close();
				return answer.toString("UTF-8");
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			throw new HttpException(e);
		}
	}
}
