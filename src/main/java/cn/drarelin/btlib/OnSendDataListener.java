/*
 * Callback reporting whether a send succeeded, or an exception.
 */
package cn.drarelin.btlib;

public interface OnSendDataListener extends IErrorListener{
    void onSuccess(boolean success);
}
