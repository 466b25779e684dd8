/*
 * Success and failure hooks for a request that yields a typed object.
 */
package androidx.util.net.http;

public abstract class ObjectRequestCallback<T> {

	public abstract void onObject(Request rq, T obj);

	public abstract void onError(Request rq, Throwable t);
}
