/*
 * Callback that receives incoming data as a byte array, and errors.
 */
package cn.drarelin.btlib;

public interface OnRecvDataListener extends IErrorListener{
    void onReceived(byte[] datas);
}
