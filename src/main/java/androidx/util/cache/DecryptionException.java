/*
 * Checked exception thrown by CacheManager when reading a cache file fails, wrapping crypto errors
 * and, in getBytes, I/O errors.
 */
package androidx.util.cache;

public class DecryptionException extends Exception {

	private static final long serialVersionUID = 8025718325253321024L;

	public DecryptionException(String message) {
		super(message);
	}

	public DecryptionException(Throwable cause) {
		super(cause);
	}

	public DecryptionException(String message, Throwable cause) {
		super(message, cause);
	}

}
