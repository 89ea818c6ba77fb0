/*
 * Callback for reporting an exception raised by the Bluetooth library.
 */
package cn.drarelin.btlib;

interface IErrorListener {
    void onError(Exception e);
}
