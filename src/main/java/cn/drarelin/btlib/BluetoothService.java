/*
 * Keeps one classic Bluetooth link: searchDevices gathers discovery broadcasts until discovery
 * finishes, and connect opens an RFCOMM socket on a new thread that then stays in read until the
 * stream ends. mSocket marks the current connection, and drop alone clears it, so the reader's end
 * and disconnect() report LOST only once between them. Status and data callbacks are posted to the
 * main looper, so listeners hear events in the order they were posted.
 */
package cn.drarelin.btlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Classic Bluetooth for one device at a time: discovery, an RFCOMM (Serial Port Profile)
 * connection, and sending and receiving bytes over it. Status and received data reach the
 * registered listeners on the main thread.
 */
public class BluetoothService {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public enum STATUS {
        NONE, CONNECTED, FAILED, LOST
    }

    private final Context mContext;
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lists let listeners change from any thread; a posted loop runs over the
     * snapshot taken when it began.
     */
    private final List<OnStatusChangeListener> mStatusListeners = new CopyOnWriteArrayList<>();
    private final List<OnRecvDataListener> mRecvListeners = new CopyOnWriteArrayList<>();
    /**
     * Set before the callbacks are posted, so getState can already show a status the listeners
     * have not heard yet.
     */
    private volatile STATUS mState = STATUS.NONE;
    /**
     * Holds a socket only after it has connected and handed out its input stream.
     */
    private volatile BluetoothSocket mSocket;
    private BroadcastReceiver mSearchReceiver;

    private BluetoothService(Context context) {
        mContext = context;
    }

    public static BluetoothService from(Context context) {
        return new BluetoothService(context.getApplicationContext());
    }

    public STATUS getState() {
        return mState;
    }

    public void registerStatusListener(OnStatusChangeListener listener) {
        mStatusListeners.add(listener);
    }

    public void unregisterStatusListener(OnStatusChangeListener listener) {
        mStatusListeners.remove(listener);
    }

    public void registerRecvListener(OnRecvDataListener listener) {
        mRecvListeners.add(listener);
    }

    public void unregisterRecvListener(OnRecvDataListener listener) {
        mRecvListeners.remove(listener);
    }

    public void searchDevices(final OnSearchDeviceListener listener) {
        // Removes a previous search's receiver so that a repeated call leaves only one registered.
        stopReceiver();
        final List<BluetoothDevice> found = new ArrayList<>();
        mSearchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    listener.onStartDiscovery();
                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The completed list holds each device once, but onNewDeviceFound fires for
                    // every broadcast, repeats included.
                    if (!found.contains(device)) {
                        found.add(device);
                    }
                    listener.onNewDeviceFound(device);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // Removed before the callback so that a new search started from
                    // onSearchCompleted keeps its own receiver.
                    stopReceiver();
                    listener.onSearchCompleted(found, new ArrayList<>(mAdapter.getBondedDevices()));
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mContext.registerReceiver(mSearchReceiver, filter);
        // No started or finished broadcast follows a failed start, so cleanup and onError happen
        // here.
        if (!mAdapter.startDiscovery()) {
            stopReceiver();
            listener.onError(new IOException("Discovery could not start"));
        }
    }

    /**
     * The search still ends through ACTION_DISCOVERY_FINISHED.
     */
    public void cancelSearchDevices() {
        mAdapter.cancelDiscovery();
    }

    public void connect(final String address) {
        // The blocking connect and the read loop share this thread, which lives as long as the
        // connection.
        new Thread(() -> {
            BluetoothSocket socket = null;
            InputStream in;
            try {
                socket = mAdapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                in = socket.getInputStream();
            } catch (IOException e) {
                // socket is still null if creating it threw; listeners get onChange(FAILED) and
                // then onError with the cause.
                closeQuietly(socket);
                notifyStatus(STATUS.FAILED, e);
                return;
            }
            mSocket = socket;
            notifyStatus(STATUS.CONNECTED, null);
            read(socket, in);
        }).start();
    }

    private void read(BluetoothSocket socket, InputStream in) {
        byte[] buffer = new byte[1024];
        // Reported when read returns -1, so receive listeners always get an exception when the
        // link ends; a read failure replaces it.
        IOException error = new EOFException("Connection closed by the device");
        try {
            int len;
            while ((len = in.read(buffer)) != -1) {
                // Copied to its exact length because the next read reuses buffer before the posted
                // callback runs: three bytes read give a three-byte array, and a longer burst may
                // arrive as several chunks.
                final byte[] datas = Arrays.copyOf(buffer, len);
                mHandler.post(() -> {
                    for (OnRecvDataListener listener : mRecvListeners) {
                        listener.onReceived(datas);
                    }
                });
            }
        } catch (IOException e) {
            error = e;
        }
        // After disconnect() the socket is no longer current and LOST has been reported already.
        if (drop(socket)) {
            final IOException e = error;
            // drop has already posted LOST, so status listeners hear LOST before receive listeners
            // get this error.
            mHandler.post(() -> {
                for (OnRecvDataListener listener : mRecvListeners) {
                    listener.onError(e);
                }
            });
        }
    }

    public void send(byte[] datas, OnSendDataListener listener) {
        // Read once so that a concurrent drop cannot null it between the check and the write.
        BluetoothSocket socket = mSocket;
        if (socket == null) {
            if (listener != null) {
                listener.onSuccess(false);
            }
            return;
        }
        try {
            // The write blocks the caller, and unlike the other callbacks the listener runs on the
            // caller's thread instead of being posted.
            socket.getOutputStream().write(datas);
            if (listener != null) {
                listener.onSuccess(true);
            }
        } catch (IOException e) {
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    public void disconnect() {
        // Does nothing without a connection. Otherwise, when the reader's loop ends after the
        // close, drop returns false there, so no second LOST and no receive error follow.
        drop(mSocket);
    }

    /**
     * Ends the search and the connection; with the listeners removed, no one hears anything after
     * this.
     */
    public void close() {
        // Listeners go first, so the LOST that disconnect posts finds empty lists.
        mStatusListeners.clear();
        mRecvListeners.clear();
        cancelSearchDevices();
        stopReceiver();
        disconnect();
    }

    /**
     * Closes the socket and reports LOST, once, if it is still the current connection.
     */
    private boolean drop(BluetoothSocket socket) {
        // Check and clear are one step under the lock, so of the reader and disconnect only one
        // goes on to close and notify.
        synchronized (this) {
            if (socket == null || socket != mSocket) {
                return false;
            }
            mSocket = null;
        }
        closeQuietly(socket);
        notifyStatus(STATUS.LOST, null);
        return true;
    }

    private void notifyStatus(final STATUS status, final Exception e) {
        mState = status;
        // Each listener gets onChange and then any onError before the next listener is called.
        mHandler.post(() -> {
            for (OnStatusChangeListener listener : mStatusListeners) {
                listener.onChange(status);
                if (e != null) {
                    listener.onError(e);
                }
            }
        });
    }

    private void stopReceiver() {
        if (mSearchReceiver != null) {
            // unregisterReceiver throws for a receiver that is not registered; the null check and
            // the reset prevent that.
            mContext.unregisterReceiver(mSearchReceiver);
            mSearchReceiver = null;
        }
    }

    private static void closeQuietly(BluetoothSocket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }
}
