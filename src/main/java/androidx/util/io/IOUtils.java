/*
 * Drains streams and readers into byte arrays, strings or other sinks using fixed-size buffers.
 * Both copy overloads loop on read until it returns -1 and write only the count actually read, and
 * toString builds on the character copy.
 */
package androidx.util.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class IOUtils {

	private static final int BUFFER_SIZE = 16384;

	/**
	 * Reads is to end of stream; is is left open for the caller to close.
	 */
	public static byte[] toByteArray(InputStream is) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int size = 0;
		byte[] data = new byte[BUFFER_SIZE];

		while (size != -1) {
			size = is.read(data);

			if (size != -1) {
				buffer.write(data, 0, size);
			}
		}
		buffer.close();

		return buffer.toByteArray();
	}

	/**
	 * Decodes with the platform default charset and closes is when done, unlike the copy methods.
	 */
	public static String toString(InputStream is) throws IOException {
		StringWriter writer = new StringWriter();

		InputStreamReader reader = new InputStreamReader(is);
		copy(reader, writer);

		writer.close();
		is.close();

		return writer.toString();
	}

	public static int copy(InputStream is, OutputStream os) throws IOException {
		int size = 0, total = 0;
		byte[] data = new byte[BUFFER_SIZE];

		while (size != -1) {
			size = is.read(data);

			if (size != -1) {
				total += size;
				os.write(data, 0, size);
			}
		}

		return total;
	}

	public static int copy(Reader in, Writer out) throws IOException {
		char[] buf = new char[1024];
		int total = 0;

		while (true) {
			int n = in.read(buf);

			if (-1 == n) {
				break;
			}

			out.write(buf, 0, n);
			total += n;
		}

		return total;
	}
}
