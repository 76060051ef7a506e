/*
 * Makes blocking HTTP or HTTPS GET requests and hands each reply to a delegate supplied by the
 * caller. callSecureService and callService pick the scheme, and both go through sendRequest,
 * which builds the query with buildQueryString, reads the whole body and routes it to the delegate
 * overload that matches the body's first character. The only shared state is the static SSL
 * context, created by callSecureService while it is still null.
 */
package net.elvolin.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallService {
	private static SSLContext sslContext = null;

	public static void main(String[] args) {
		// Sends a single request to the host and port given by the elvolin.auth.host and
		// elvolin.auth.https.port system properties, and prints the result with
		// ConsoleResponseDelegate.
		callSecureService(System.getProperty("elvolin.auth.host", "auth.example"), Integer.getInteger("elvolin.auth.https.port", 443), "fullReport", null, new ConsoleResponseDelegate());
	}

	public static void callSecureService(String host, int port, String path, Map params, ICallServiceResponseDelegate delegate) {
		if (sslContext == null) {
			try {
				sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, null, new SecureRandom());
				// Replaces the JVM-wide default socket factory, so every HttpsURLConnection opened
				// afterwards uses this context, including ones not made here.
				HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			} catch (Exception e) {

			}
		}

		sendRequest("https", host, port, path, params, delegate);
	}

	public static void callService(String host, int port, String path, Map params, ICallServiceResponseDelegate delegate) {
		sendRequest("http", host, port, path, params, delegate);
	}

	private static void sendRequest(String scheme, String host, int port, String path, Map params, ICallServiceResponseDelegate delegate) {
		HttpURLConnection connection = null;

		try {
			URL url = new URL(scheme+"://"+host+":"+port+"/"+path+(params == null ? "" : "?"+buildQueryString(params)));

		    connection = (HttpURLConnection) url.openConnection();

		    connection.setRequestMethod("GET");
		    connection.setRequestProperty("Accept-Charset", "UTF-8");

		    connection.setUseCaches(false);
		    connection.setDoInput(true);
		    connection.setDoOutput(false);

		    // getInputStream throws for error statuses such as 404 or 500. Those replies therefore
		    // reach the catch block, and the delegate gets success false with a null result
		    // instead of the body.
		    InputStream is = connection.getInputStream();

		    BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			String line;

			StringBuilder response = new StringBuilder();

			while ((line = rd.readLine()) != null) {
				response.append(line);
			}

			rd.close();

			boolean success = connection.getResponseCode() == 200;

			// The overload is chosen by the first character: '[' gives a JSONArray, '{' gives a
			// JSONObject, and anything else passes the raw text. If a body that starts with '[' or
			// '{' fails to parse, no delegate method is called.
			if (response.toString().indexOf('[')==0) {
				JSONArray responseArr = null;

				if ((responseArr = parseArray(response.toString()))!=null) {
					delegate.handleResponse(success,connection.getResponseCode(),responseArr);
				}
			} else if (response.toString().indexOf('{')==0) {
				JSONObject responseObj = null;

				if ((responseObj = parseObject(response.toString()))!=null) {
					delegate.handleResponse(success,connection.getResponseCode(),responseObj);
				}
			} else {
				delegate.handleResponse(success,connection.getResponseCode(),response.toString());
			}
		} catch (Exception e) {
			if (connection != null) {
				connection.disconnect();
			}

			try {
				// If the failure happened before openConnection returned, connection is null and
				// getResponseCode throws, so the fallback reports status -1.
				delegate.handleResponse(false,connection.getResponseCode(),(String)null);
			} catch (Exception ee) {
				delegate.handleResponse(false,-1,(String)null);
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String buildQueryString(Map params) {
		StringBuilder builder = new StringBuilder();

		Set keys = params.keySet();

		// A value that isn't a String fails the cast inside the try, so that pair is left out of
		// the query.
		for (String key : (Set<String>)keys) {
			try {
				String value = URLEncoder.encode((String) params.get(key), "UTF-8");
				builder.append(URLEncoder.encode(key, "UTF-8"));
				builder.append("=");
				builder.append(value);
				builder.append("&");
			} catch (Exception e) {

			}
		}

		// Drops the trailing '&', for example "a=1&b=2&" becomes "a=1&b=2". Pairs that fail to
		// encode are skipped.
		return (builder.length()>0 ? builder.substring(0, builder.length()-1) : builder).toString();
	}

	private static JSONArray parseArray(String json) {
		try {
			return new JSONArray(json);
		} catch (JSONException e) {}

		return null;
	}

	private static JSONObject parseObject(String json) {
		try {
			return new JSONObject(json);
		} catch (JSONException e) {}

		return null;
	}

	/**
	 * The JSON overloads receive parsed bodies, and the String overload receives raw text, or null
	 * when the request failed.
	 */
	public interface ICallServiceResponseDelegate {
		void handleResponse(boolean success, int status, JSONObject result);
		void handleResponse(boolean success, int status, JSONArray result);
		void handleResponse(boolean success, int status, String result);
	}

	/**
	 * Prints each response to the console.
	 */
	public static class ConsoleResponseDelegate implements ICallServiceResponseDelegate {
		@Override
		public void handleResponse(boolean success, int status, JSONObject result) {
			// Pretty-prints with a four-space indent and forwards to the String overload.
			handleResponse(success, status, result == null ? null : result.toString(4));
		}

		@Override
		public void handleResponse(boolean success, int status, JSONArray result) {
			handleResponse(success, status, result == null ? null : result.toString(4));
		}

		@Override
		public void handleResponse(boolean success, int status, String result) {
			System.out.println("success: "+success+", status: "+status);
			System.out.println(result);
		}
	}
}
