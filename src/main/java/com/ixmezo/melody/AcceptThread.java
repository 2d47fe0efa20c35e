/*
 * Waits for an incoming RFCOMM connection on a server socket registered under SppService's current
 * name and UUID, and hands the accepted socket to SppService.startConnectedThread(). Construct,
 * then start(); run() loops until SppService reports STATE_CONNECTED or cancel() is called, then
 * closes the server socket through cancel(). State checks and the hand-off run while holding the
 * SppService singleton's monitor, the lock its synchronized methods use.
 */
package com.ixmezo.melody;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

class AcceptThread extends Thread {
    private final BluetoothServerSocket mServerSocket;
    private final String mSocketType;
    private static String TAG = AcceptThread.class.getSimpleName();
    /**
     * Set by cancel() and checked at the top of each loop pass, so a blocked accept() only ends
     * once cancel() closes the server socket.
     */
    private boolean interrupted;

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public AcceptThread(boolean secure) {
        // Stays null if listen fails; run() then never accepts and just sleeps in one-second steps
        // until cancelled or connected.
        BluetoothServerSocket tmp = null;
        // Label used in log lines and in the thread name, for example "AcceptThreadSecure".
        mSocketType = secure ? "Secure" : "Insecure";

        // Create a new listening server socket
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Name and UUID are read here, so later setName()/setUuid() calls only affect threads
        // built afterwards.
        try {
            if (secure) {
                tmp = adapter.listenUsingRfcommWithServiceRecord(
                        SppService.getInstance().getName(),
                        SppService.getInstance().getUuid());
            } else {
                tmp = adapter.listenUsingInsecureRfcommWithServiceRecord(
                        SppService.getInstance().getName(),
                        SppService.getInstance().getUuid());
            }
        } catch (IOException e) {
                // Failure is only logged; the constructor does not throw.
                if (SppService.getInstance().debuggingEnabled()) Log.e(TAG,
                        "Socket Type: " + mSocketType + " listen() failed", e);
        }
        mServerSocket = tmp;
    }

    public void run() {
        setName("AcceptThread" + mSocketType);

    	if (SppService.getInstance().debuggingEnabled()) Log.d(TAG, "BEGIN mAcceptThread" + this);
        // Listen to the server socket if we're not connected
        while (SppService.getInstance().getState() != SppService.ConnectionState.STATE_CONNECTED && ! interrupted) {
            // Reset to null on each pass, so a failed accept() or a missing server socket takes
            // the sleep branch below.
            BluetoothSocket socket = null;
            // This is a blocking call and will only return on a
            // successful connection or an exception
            try {
                if (mServerSocket != null) {
                    socket = mServerSocket.accept();
                    Log.d(TAG, mSocketType + " socket accepted a connection");
                }
            } catch (IOException e) {
                if (SppService.getInstance().debuggingEnabled()) Log.e(TAG, "Socket Type: " + mSocketType
                        + " - accept() failed", e);
            }

            // If a connection was accepted, connect
            if (socket != null) {
                // Same monitor as SppService's synchronized methods, so the state cannot change
                // between this check and startConnectedThread().
                synchronized (SppService.getInstance()) {
                    switch (SppService.getInstance().getState()) {
                        case STATE_CONNECTING:
                        // startConnectedThread() sets STATE_CONNECTED, which ends the loop at its
                        // next check.
                        case STATE_LISTEN:
                            // Situation normal. Start the connected thread.
                            SppService.getInstance().startConnectedThread(socket, mSocketType);
                            break;
                        case STATE_NONE:
                        // The accepted socket is not handed anywhere else, so it must be closed
                        // here.
                        case STATE_CONNECTED:
                            // Either not ready or already connected. Terminate new socket.
                            try {
                                Log.w(TAG,
                                        "Closing " + mSocketType + " client socket due to wrong state!");
                                socket.close();
                            } catch (IOException e) {
                                if (SppService.getInstance().debuggingEnabled()) Log.e(TAG, "Could not close unwanted socket", e);
                            }
                            break;
                    }
                }
            }
            else {
                try {
                    // Keeps a missing or failing server socket from spinning the loop; an
                    // interrupt is ignored, so only cancel() or a connected state ends the
                    // waiting.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    //Just ignore
                }
            }
        }
        // Releases the server socket also when the loop ended because of a connection rather than
        // cancel().
        cancel();
        if (SppService.getInstance().debuggingEnabled()) Log.i(TAG, "END mAcceptThread, socket Type: " + mSocketType);
    }

    /**
     * Closing the server socket makes a blocked accept() throw, which lets run() reach its loop
     * check and see the flag.
     */
    synchronized void cancel() {
        interrupted = true;
        if (SppService.getInstance().debuggingEnabled()) Log.d(TAG, "Closing " + mSocketType + " server socket");
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
            }
        } catch (IOException e) {
        	if (SppService.getInstance().debuggingEnabled()) Log.e(TAG, "Socket Type" + mSocketType + " close() of server failed", e);
        }
    }
}
