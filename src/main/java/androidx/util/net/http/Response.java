/*
 * Holds the status, headers and fully buffered body of a finished HTTP exchange, filled in by load
 * from an HttpURLConnection. The body can be read repeatedly as bytes, decoded text or a
 * Gson-parsed object, because every accessor works on the same stored array.
 */
package androidx.util.net.http;

import androidx.util.io.IOUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Response {

	private int statusCode;
	private String statusLine;
	private byte[] responseData;
	private Map<String, String> headers;

	/**
	 * Reading the status sends the request; the body is then copied in full into memory.
	 * HttpURLConnection.getInputStream throws for error statuses such as 404, so in that case load
	 * throws instead of returning.
	 */
	public static Response load(HttpURLConnection conn) throws IOException {
		Response resp = new Response()
				.setStatusCode(conn.getResponseCode())
				.setStatusLine(conn.getResponseMessage());

		// Where several headers share a name, getHeaderField keeps only the last value.
		for (String header : conn.getHeaderFields().keySet()) {

			// There's also a null header, which we'll skip
			if (header != null) {
				resp.setHeader(header, conn.getHeaderField(header));
			}
		}

		ByteArrayOutputStream content = new ByteArrayOutputStream();
		InputStream in = conn.getInputStream();
		try {
			IOUtils.copy(in, content);
		} finally {
			in.close();
		}
		resp.setResponseData(content.toByteArray());

		return resp;
	}

	public int getStatusCode() {
		return statusCode;
	}

	private Response setStatusCode(int statusCode) {
		this.statusCode = statusCode;

		return this;
	}

	public Response setStatusLine(String statusLine) {
		this.statusLine = statusLine;

		return this;
	}

	public String getStatusLine() {
		return statusLine;
	}

	public Response setResponseMessage(String statusLine) {
		this.statusLine = statusLine;

		return this;
	}

	public Set<String> getHeaderNames() {
		return headers.keySet();
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public String getHeader(String name) {
		if (headers == null) {
			return null;
		} else {
			return headers.get(name);
		}
	}

	public Response setHeader(String name, String value) {
		if (headers == null) {
			headers = new HashMap<String, String>();
		}

		headers.put(name, value);
		return this;
	}

	public Response setResponseData(byte[] responseData) {
		this.responseData = responseData;

		return this;
	}

	public byte[] asByteArray() {
		return responseData;
	}

	/**
	 * Uses the platform default charset.
	 */
	public String asString() {

		return new String(responseData);
	}

	public String asString(Charset charset) {

		return new String(responseData, charset);
	}

	public String asString(String charset) {

		return new String(responseData, Charset.forName(charset));
	}

	/**
	 * Parses the default-charset text into clz with a new Gson instance on each call.
	 */
	public <T> T asObject(Class<T> clz) throws JsonSyntaxException {

		return new Gson().fromJson(asString(), clz);
	}
}
