/*
 * Response listener that can also receive intermediate status strings through OnMsg.
 */
package info.lanrinix.pass.io;

public interface OnStreamResponseListener<T> extends OnResponseListener<T> {
    void OnMsg(String status);
}
