/*
 * Owns one connected Bluetooth socket: run() reads it in chunks of up to 1024 bytes and passes
 * each chunk to SppService.onDataReceived(), which forwards it to every listener, while write()
 * sends bytes on the caller's thread. A read failure reports the link lost and ends the loop,
 * after which run() closes the socket through cancel().
 */
package com.ixmezo.melody;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ConnectedThread extends Thread {
    private static final String TAG = ConnectedThread.class.getSimpleName();

    private boolean interrupted;
    private BluetoothSocket mSocket;

    public ConnectedThread(BluetoothSocket socket, String socketType) {
    	if (SppService.getInstance().debuggingEnabled()) Log.d(TAG, "Created " + socketType + " ConnectedThread");
        mSocket = socket;
    }

    public void run() {
    	if (SppService.getInstance().debuggingEnabled()) Log.i(TAG, "BEGIN mConnectedThread");
    	InputStream inStream = null;

        try {
            inStream = mSocket.getInputStream();
        } catch (IOException e) {
        	if (SppService.getInstance().debuggingEnabled()) Log.e(TAG, "Couldn't get input stream, exiting...", e);
            // Returns without calling onConnectionLost(), so SppService keeps this thread as its
            // current link.
            return;
        }

        // One buffer is reused for every read, so listeners get the same array each time and must
        // use its first bytes entries before the next read overwrites them.
        byte[] buffer = new byte[1024];
        int bytes;

        while (! interrupted) {
            try {
                // A read failure, including one caused by cancel() closing the socket, goes to
                // onConnectionLost(), which ignores a link that is no longer the current one.
                bytes = inStream.read(buffer);

                SppService.getInstance().onDataReceived(buffer, bytes);
            } catch (IOException e) {
            	if (SppService.getInstance().debuggingEnabled()) Log.e(TAG, "read() failed: ", e);
            	SppService.getInstance().onConnectionLost();
                break;
            }
        }
        cancel();
        if (SppService.getInstance().debuggingEnabled()) Log.i(TAG, "END mConnectedThread");
    }

    public void write(byte[] buffer) {
        try {
            // A failed write is only logged and is not reported as a lost connection.
            OutputStream os = mSocket.getOutputStream();
            os.write(buffer);

        } catch (IOException e) {
        	if (SppService.getInstance().debuggingEnabled()) Log.e(TAG, "Exception during write: ", e);
        }
    }

    /**
     * Nulls mSocket after closing, so a second call, such as run()'s own after stop(), skips the
     * close.
     */
    synchronized void cancel() {
        interrupted = true;
        try {
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
        } catch (IOException e) {
        	if (SppService.getInstance().debuggingEnabled()) Log.e(TAG, "close() of connect socket failed", e);
        }
    }
}
