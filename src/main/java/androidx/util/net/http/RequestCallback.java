/*
 * Hooks that Request.send(callback) calls with a Response or the thrown error.
 */
package androidx.util.net.http;

abstract public class RequestCallback {

	public abstract void onResponse(Request rq, Response resp);

	public abstract void onError(Request rq, Throwable t);
}
