/*
 * Describes one HTTP call through chained setters and executes it with HttpURLConnection. The
 * blocking send applies timeout, method, Basic credentials, custom headers and body in that order,
 * then hands the connection to Response.load. The callback variant runs that same send on an
 * AsyncTask and reports the outcome from onPostExecute. Fields stay mutable, so whatever is set
 * before send is what gets sent.
 */
package androidx.util.net.http;

import android.os.AsyncTask;
import android.util.Base64;

import androidx.util.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class Request {

	public static final String GET = "GET";
	public static final String POST = "POST";
	public static final String PUT = "PUT";
	public static final String DELETE = "DELETE";
	public static final String HEAD = "HEAD";
	public static final String TRACE = "TRACE";

	public static final String HTTP_HEADER_AUTHORIZATION = "Authorization";

	/**
	 * Milliseconds, as passed to setConnectTimeout.
	 */
	public static final int DEFAULT_TIMEOUT = 30000;
	private final String method;
	private final String url;
	private Map<String, String> headers;
	private int timeout = DEFAULT_TIMEOUT;
	private byte[] requestData;
	private String user;
	private String password;

	public Request(String method, URI uri) {
		this.method = method;
		this.url = uri.toString();
	}

	public Request(String method, String url) {
		this.method = method;
		this.url = url;
	}

	public int getTimeout() {
		return timeout;
	}

	public Request setTimeout(int timeout) {
		this.timeout = timeout;

		return this;
	}

	public String getMethod() {
		return method;
	}

	public String getUrl() {
		return url;
	}

	public String getHeader(String name) {
		if (headers == null) {
			return null;
		}

		return headers.get(name);
	}

	public Request setHeader(String name, String value) {
		if (headers == null) {
			headers = new HashMap<String, String>();
		}

		headers.put(name, value);

		return this;
	}

	public String getUser() {
		return user;
	}

	public Request setUser(String user) {
		this.user = user;

		return this;
	}

	public String getPassword() {
		return password;
	}

	public Request setPassword(String password) {
		this.password = password;

		return this;
	}

	public Request setCredentials(String username, String password) {
		setUser(username);
		setPassword(password);

		return this;
	}

	public Request setRequestData(byte[] requestData) {
		this.requestData = requestData;

		return this;
	}

	/**
	 * Encodes with the platform default charset.
	 */
	public Request setRequestData(String requestBody) {
		this.requestData = requestBody.getBytes();

		return this;
	}

	public Request setRequestData(String requestBody, Charset charset) {
		this.requestData = requestBody.getBytes(charset);

		return this;
	}

	public Request setRequestData(String requestBody, String charset)
			throws UnsupportedEncodingException {
		this.requestData = requestBody.getBytes(charset);

		return this;
	}

	public Response send() throws IOException {

		URL url = new URL(getUrl());
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(getTimeout());
		conn.setRequestMethod(getMethod());

		// Both user and password must be set; with only one, no Authorization header is added.
		// User "a" and password "b" become "Basic " followed by the Base64 of "a:b" without line
		// breaks.
		if ((getUser() != null) && (getPassword() != null)) {
			StringBuilder credentialsString = new StringBuilder();

			credentialsString.append(getUser()).append(":")
					.append(getPassword());

			StringBuilder authString = new StringBuilder();
			authString.append("Basic ").append(
					Base64.encodeToString(credentialsString.toString()
							.getBytes(), Base64.NO_WRAP));

			conn.setRequestProperty(HTTP_HEADER_AUTHORIZATION,
					authString.toString());
		}

		// Custom headers are set after the Basic header, so a custom Authorization header replaces
		// it.
		if (headers != null) {
			for (String header : headers.keySet()) {
				conn.setRequestProperty(header, headers.get(header));
			}
		}

		// A body switches the connection to output mode; the stream is closed in finally so a
		// failed copy still releases it.
		if (requestData != null) {
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			try {
				IOUtils.copy(new ByteArrayInputStream(requestData), out);
			} finally {
				out.close();
			}
		}

		return Response.load(conn);
	}

	/**
	 * Starts the request on an AsyncTask and returns the task at once; with a null callback the
	 * outcome is dropped.
	 */
	public AsyncTask<?, ?, ?> send(final RequestCallback callback) {
		AsyncTask<Request, Void, Response> task;
		task = new AsyncTask<Request, Void, Response>() {

			private Request request;
			private Throwable thrown;

			@Override
			protected Response doInBackground(Request... requests) {
				Response resp = null;
				try {
					this.request = requests[0];
					resp = request.send();

				} catch (Exception x) {
					// Any exception, not only IOException, is kept in thrown and leaves resp null.
					this.thrown = x;
				}
				return resp;
			}

			@Override
			protected void onPostExecute(Response resp) {
				if (callback != null) {
					// A null response is the failure signal, since send either returns a Response
					// or throws.
					if (resp != null) {
						callback.onResponse(request, resp);
					} else {
						callback.onError(request, thrown);
					}
				}
			}
		};

		task.execute(this);

		return task;
	}

}
