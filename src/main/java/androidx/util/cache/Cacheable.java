/*
 * Contract for objects CacheManager stores: an id, timestamps and byte serialization.
 */
package androidx.util.cache;

import java.util.Date;

public interface Cacheable
{
	String getCacheId();

	Date getCacheDateTime();

	Date getExpiryDateTime();

	byte[] toByteArray();

	Cacheable fromByteArray(byte[] data);
}
