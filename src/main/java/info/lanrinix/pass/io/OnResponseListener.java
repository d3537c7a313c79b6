/*
 * Callback for a typed result, inheriting the error path from OnErrorListener.
 */
package info.lanrinix.pass.io;

public interface OnResponseListener<T> extends OnErrorListener {
    void OnResponse(T response);
}
