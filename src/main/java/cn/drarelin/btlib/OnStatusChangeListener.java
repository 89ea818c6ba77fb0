/*
 * Callback notified of each new BluetoothService status, or an exception.
 */
package cn.drarelin.btlib;

public interface OnStatusChangeListener extends IErrorListener{
    void onChange(BluetoothService.STATUS status);
}
