package com.dorsaza.lib;

import android.text.TextUtils;

import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.StreamUtils;
import com.fentavik.lib.URLStream;
import com.dorsaza.radarnow.core.settings.RadarNowSettings;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Posts a form (application/x-www-form-urlencoded, UTF-8) to a server and returns the response
 * body as text, or null when the post fails.
 */
public class HttpPostToServer {
	public static String postData(String url, Map<String, String> params) {
		List<String> fields = new ArrayList<String>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			String value = entry.getValue() == null ? "" : entry.getValue();
			fields.add(GenericUtils.urlEncode(entry.getKey()) + "=" + GenericUtils.urlEncode(value));
		}
		byte[] body = TextUtils.join("&", fields).getBytes(Charset.forName("UTF-8"));

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(RadarNowSettings.overrideUrl(url)).openConnection();
			URLStream.setTimeouts(connection);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}

			InputStream in = new BufferedInputStream(connection.getInputStream());
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				StreamUtils.copy(in, bos);
				return bos.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			MightyLog.i("HttpPostToServer: post to [%s] failed: %s", url, e.getMessage());
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
}
