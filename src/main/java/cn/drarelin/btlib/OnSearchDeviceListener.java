/*
 * Search callbacks: discovery start, each device found, completion with found and connected lists,
 * and errors.
 */
package cn.drarelin.btlib;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface OnSearchDeviceListener extends IErrorListener {
    void onStartDiscovery();
    void onNewDeviceFound(BluetoothDevice device);
    void onSearchCompleted(List<BluetoothDevice> devices, List<BluetoothDevice> connectedDevices);
}
