/*
 * Makes one outgoing RFCOMM connection attempt on its own thread. The constructor creates the
 * socket for whatever UUID SppService holds at that moment. run blocks in connect and then either
 * hands the socket to SppService or reports failure, and cancel closes the socket from another
 * thread. On the success path the thread holds SppService's monitor while it reports success and
 * starts the connected thread, so the two steps happen together for any code that synchronizes on
 * the service.
 */
package com.ixmezo.melody;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

/**
 * Dials out to one device under the service's current UUID. On success it hands the socket to
 * SppService; on failure it closes the socket and reports onConnectionFailed().
 */
class ConnectThread extends Thread {
    private static final String TAG = ConnectThread.class.getSimpleName();
    private final BluetoothSocket mSocket;
    /**
     * Either "Secure" or "Insecure"; it is used in the thread name and the logs, and it is passed
     * to startConnectedThread.
     */
    private final String mSocketType;

    /**
     * Insecure sockets need API level 10, hence the target annotation.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public ConnectThread(BluetoothDevice device, boolean secure) {
        BluetoothSocket tmp = null;
        mSocketType = secure ? "Secure" : "Insecure";

        // If the socket cannot be created, mSocket stays null and run() reports a failed
        // connection.
        try {
            if (secure) {
                // The UUID is read once here, so a later setUuid does not change the attempt this
                // thread makes.
                tmp = device.createRfcommSocketToServiceRecord(SppService.getInstance().getUuid());
            } else {
                tmp = device.createInsecureRfcommSocketToServiceRecord(SppService.getInstance().getUuid());
            }
        } catch (IOException e) {
            if (SppService.getInstance().debuggingEnabled()) Log.e(TAG,
                    "Socket Type: " + mSocketType + " create() failed", e);
        }
        mSocket = tmp;
    }

    public void run() {
        // The name is set in run, so it names the new thread and not the caller.
        setName("ConnectThread" + mSocketType);
        if (SppService.getInstance().debuggingEnabled()) Log.i(TAG, "BEGIN mConnectThread " + mSocketType);

        // Discovery slows a connection down, so it is always cancelled first.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

        try {
            // Blocks until connected or failed; cancel() closing the socket makes it throw.
            if (mSocket == null) {
                // A socket that could not be created takes the same path as a failed connect, so
                // the failure is reported exactly once.
                throw new IOException("no socket");
            }
            mSocket.connect();
        } catch (IOException e) {
            if (SppService.getInstance().debuggingEnabled()) Log.e(TAG, "Socket Type: " + mSocketType
                    + " - connect() failed", e);
            // The socket is closed before the failure is reported; cancel does nothing when the
            // socket is null.
            cancel();
            SppService.getInstance().onConnectionFailed();
            return;
        }

        synchronized (SppService.getInstance()) {
            SppService.getInstance().onConnectionSucceeded();
            SppService.getInstance().startConnectedThread(mSocket, mSocketType);
        }
    }

    /**
     * Called from other threads. Closing the socket makes a connect blocked in run throw, so run
     * takes its failure branch.
     */
    void cancel() {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            // A failed close is only logged; the caller is not told.
            if (SppService.getInstance().debuggingEnabled()) Log.e(TAG, "close() of connect " + mSocketType + " socket failed", e);
        }
    }
}
