/*
 * Wraps HttpURLConnection for the app's server calls. Each request goes through open, which sets
 * the 15 s connect and read timeouts. Answers are either buffered whole by read or streamed into
 * the caller's stream by getHttp. Form parameters come from a Bundle and are URL-encoded by
 * encode, whether they go out as a query string or as a POST body; the multipart post writes its
 * own parts around a boundary fixed when the class loads. getNetworkType reads the active network
 * through the application instance in BaseApp.sInst, so that instance must be set before it is
 * called.
 */
package milo.android.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import milo.android.app.base.BaseApp;
import milo.android.app.base.EventHandler;
import milo.android.app.base.Global;
import milo.android.app.model.DownloadInfo;

/**
 * HTTP access over HttpURLConnection; every failure reaches the caller as an IOException.
 */
public class HttpUtils {

	/**
	 * UNKNOWN stands for no connected network; _3G covers every mobile subtype not listed as 2G in
	 * getNetworkType, faster ones such as LTE included.
	 */
	public static enum NetworkType {
		UNKNOWN, WIFI, _2G, _3G
	}

	private static final int TIMEOUT = 15000;
	/**
	 * Computed once when the class loads, so every multipart request in a process shares the same
	 * boundary.
	 */
	private static final String BOUNDARY = "----milo" + System.currentTimeMillis();

	public static NetworkType getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) BaseApp.sInst.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null info means there is no active network at all; a known but unconnected network is
		// treated the same way.
		if (info == null || !info.isConnected()) {
			return NetworkType.UNKNOWN;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NetworkType.WIFI;
		}
		// Only the mobile subtypes listed below count as 2G and any other falls to _3G; for
		// example, TYPE_MOBILE with NETWORK_TYPE_EDGE gives _2G and NETWORK_TYPE_LTE gives _3G.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return NetworkType._2G;
		default:
			return NetworkType._3G;
		}
	}

	/** Form post of the bundle's values; returns the body of the answer. */
	public static String postHttpString(String url, Bundle params) throws IOException {
		HttpURLConnection conn = open(url);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// The body must be fully written and the stream closed before read asks for the answer.
		OutputStream out = conn.getOutputStream();
		out.write(encode(params).getBytes("UTF-8"));
		out.close();
		return new String(read(conn), "UTF-8");
	}

	public static String getHttpString(String url) throws IOException {
		return new String(read(open(url)), "UTF-8");
	}

	public static byte[] getHttpBytes(DownloadInfo info) throws IOException {
		return read(open(info.url));
	}

	/**
	 * Copies the answer of a GET into out and returns the status code; while copying a download
	 * that asks for it, onDownloadProgress is sent each time the percentage grows.
	 */
	public static int getHttp(DownloadInfo info, Bundle params, OutputStream out) throws IOException {
		String url = info.url;
		if (params != null) {
			// Joins the encoded params with & if the URL already has a query and with ? otherwise;
			// a URL ending in ?id=1 with the bundle {k=1} becomes ?id=1&k=1.
			url += (url.contains("?") ? "&" : "?") + encode(params);
		}
		HttpURLConnection conn = open(url);
		// Only a 200 answer is copied; any other status is returned with nothing written to out,
		// so callers must check the value.
		int status = conn.getResponseCode();
		if (status == HttpURLConnection.HTTP_OK) {
			// This is -1 when the server sends no length, and then the total > 0 test keeps
			// progress from being reported.
			long total = conn.getContentLengthLong();
			long done = 0;
			// Starts below zero so the first chunk reports even 0 %. An event fires only when the
			// whole percentage grows: with total 1000, 5 bytes report 0 % and 15 bytes report 1 %,
			// with nothing more until 20 bytes.
			int percent = -1;
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[8 * Global._1k];
			// A read result of 0 or -1 ends the copy.
			for (int n = in.read(buf); n > 0; n = in.read(buf)) {
				out.write(buf, 0, n);
				done += n;
				if (info.needNotifyProgress && total > 0 && done * 100 / total > percent) {
					percent = (int) (done * 100 / total);
					EventHandler.notifyEvent(EventHandler.Event.onDownloadProgress, info, percent);
				}
			}
			in.close();
			out.flush();
		}
		conn.disconnect();
		return status;
	}

	/** Multipart form post of the bundle's values and one file under fileField. */
	public static String doPostWithFile(String url, Bundle params, String fileField, File file) throws IOException {
		HttpURLConnection conn = open(url);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		OutputStream out = conn.getOutputStream();
		// params must not be null here. Each value becomes a text part through string
		// concatenation, so a null value is sent as the text null.
		for (String key : params.keySet()) {
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n"
					+ params.get(key) + "\r\n").getBytes("UTF-8"));
		}
		out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
				+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		// copy closes the file stream after the last chunk.
		copy(new FileInputStream(file), out);
		// The closing boundary carries the trailing -- that ends the multipart body.
		out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		out.close();
		return new String(read(conn), "UTF-8");
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	/**
	 * Buffers the whole answer in memory, then disconnects. For an error status, getInputStream
	 * throws an IOException, which passes to the caller.
	 */
	private static byte[] read(HttpURLConnection conn) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		copy(conn.getInputStream(), bout);
		conn.disconnect();
		return bout.toByteArray();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8 * Global._1k];
		for (int n = in.read(buf); n > 0; n = in.read(buf)) {
			out.write(buf, 0, n);
		}
		in.close();
	}

	private static String encode(Bundle params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String key : params.keySet()) {
			// Puts & between pairs but not before the first one.
			if (sb.length() > 0) {
				sb.append('&');
			}
			// Keys and values are form-encoded as UTF-8; a non-string value goes through
			// String.valueOf first, so an int 3 is sent as 3.
			sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
		}
		return sb.toString();
	}
}
