/*
 * Checked exception thrown by CacheManager when encrypting data for a cache file fails, wrapping
 * the underlying crypto exception.
 */
package androidx.util.cache;

public class EncryptionException extends Exception {

	private static final long serialVersionUID = -1786382692827823536L;

	public EncryptionException(String message) {
		super(message);
	}

	public EncryptionException(Throwable cause) {
		super(cause);
	}

	public EncryptionException(String message, Throwable cause) {
		super(message, cause);
	}

}
