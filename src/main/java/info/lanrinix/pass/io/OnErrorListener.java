/*
 * Callback that receives an error message together with a throwable, which may be null.
 */
package info.lanrinix.pass.io;

public interface OnErrorListener {
    void OnError(String error, Throwable e);
}
