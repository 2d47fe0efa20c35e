package com.ixmezo.melody;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide singleton for one Serial Port Profile link: AcceptThread listens, ConnectThread
 * dials out, ConnectedThread carries data, and every change is reported to listeners.
 */
public class SppService {
	private static final String TAG = "MelodyService";
	private static final boolean D = true;
    private static String melodyName = "MelodySppService";
    /**
     * The standard Serial Port Profile UUID. Name and UUID are static, so changes apply to every
     * later listen.
     */
    private static UUID melodyUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int version = 13;

	public enum ConnectionState { STATE_NONE, STATE_LISTEN, STATE_CONNECTING, STATE_CONNECTED };

	private ConnectionState mState;
	private AcceptThread mSecureAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	/**
	 * Copied on write, so a listener may register or unregister while an event is delivered.
	 */
	private final List<Listener> mListeners;

	private static SppService instance = new SppService();

	private SppService() {
		mListeners = new CopyOnWriteArrayList<Listener>();
		mState = ConnectionState.STATE_NONE;
		Log.d(TAG, "Initialising Melody Libs v" + version);
	}

	public static SppService getInstance() {
		return instance;
	}

	boolean debuggingEnabled() {
		return D;
	}

    public interface Listener {
        void onStateChanged(ConnectionState state);
        void onRemoteDeviceConnected(String deviceName);
        void onConnectionLost();
        void onDataReceived(byte[] buffer, int bytes);
        void onConnectionFailed();
    }

    /**
     * Null and already registered listeners are ignored, so each listener is notified at most once
     * per event.
     */
    public void registerListener(Listener listener) {
    	if (D) Log.d(TAG, "-- registerListener() " + listener);
        if (listener != null && ! mListeners.contains(listener)) {
        	mListeners.add(listener);
        }
    }
    
    public void unregisterListener(Listener listener) {
    	if (D) Log.d(TAG, "-- unregisterListener()" + listener);
        if (listener != null) {
        	mListeners.remove(listener);
        }
    }

	/**
     * Get the current connection state
     * @return current connection state
     */
    public synchronized ConnectionState getState() {
    	return mState;
    }

    public UUID getUuid() { return melodyUuid; }

    public String getName() { return melodyName; }

    public void setUuid(UUID new_uuid) { melodyUuid = new_uuid; }

    public void setName(String new_name) { melodyName = new_name; }

    /**
     * Start the service in listen/server mode.
     */
    public synchronized void start() {
    	// Only acts from STATE_NONE with no accept thread. Otherwise it is a no-op, which is why
    	// the loss and failure handlers set STATE_NONE before calling it.
    	if (D) Log.d(TAG, "-- start()");
    	if (mState != ConnectionState.STATE_NONE) {
    		Log.w(TAG, "start() called in an incorrect state " + mState);
    		return;
    	}

    	if (mSecureAcceptThread != null) {
    		Log.w(TAG, "start() called while a SecureAcceptThread is active!");
    		return;
    	}

        mSecureAcceptThread = new AcceptThread(true);
        mSecureAcceptThread.start();

        setState(ConnectionState.STATE_LISTEN);
    }

    /**
     * Start the ConnectThread to initiate a connection to a remote device.
     * @param device  The BluetoothDevice to connect
     */
    public synchronized void connect(BluetoothDevice device) {
    	if (D) Log.d(TAG, "-- connect() " + device);

    	// If we're already connected or connecting, just return
    	if (mState == ConnectionState.STATE_CONNECTED || mState == ConnectionState.STATE_CONNECTING)
    		return;

    	// Cancel any thread accepting connections
    	if (mSecureAcceptThread != null) {
    		// Stops listening so an incoming connection cannot compete with the outgoing one.
    		mSecureAcceptThread.cancel();
    		mSecureAcceptThread = null;
    	}

        // Start the thread to connect with the given device
    	mConnectThread = new ConnectThread(device, false);
    	mConnectThread.start();

        setState(ConnectionState.STATE_CONNECTING);
    }

    /**
     * Terminate the current connection.
     */
    public synchronized void disconnect() {
    	if (D) Log.d(TAG, "-- disconnect()");

    	if (mState != ConnectionState.STATE_CONNECTED && mState != ConnectionState.STATE_CONNECTING)
            return;

        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        
        setState(ConnectionState.STATE_NONE);
    }

    /**
     * Stop all threads.
     */
    public synchronized void stop() {
    	// Cancels everything regardless of state and ends in STATE_NONE, so start() can run again.
    	if (D) Log.d(TAG, "-- stop()");

        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        if (mSecureAcceptThread != null) {
            mSecureAcceptThread.cancel();
            mSecureAcceptThread = null;
        }
        setState(ConnectionState.STATE_NONE);
    }

	/**
	 * Send bytes to the connected device
	 * @param out data to send in bytes
	 */
    public void send(byte[] out) {
    	if (D) Log.d(TAG, "-- send() " + out.length);
    	synchronized (this) {
    		// Data is dropped silently unless connected. The write happens under the lock, so
    		// sends are serialised and the state cannot change mid-write.
    		if (mState != ConnectionState.STATE_CONNECTED)
    			return;
    		mConnectedThread.write(out);
    	}
    }

    private synchronized void setState(ConnectionState state) {
        if (D) Log.d(TAG, "setState() " + mState + " -> " + state);
        // Listeners run on the calling thread while the lock is held, and only when the state
        // actually changes.
        if (mState != state) {
        	mState = state;
            for (Listener l : mListeners) {
                l.onStateChanged(state);
            }
        }
    }

    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     * @param socket  The BluetoothSocket on which the connection was made
     * @param socketType  The SocketType of the socket (Insecure/Secure)
     */
    synchronized void startConnectedThread(BluetoothSocket socket, String socketType) {
    	Log.i(TAG, "++ startConnectedThread() " + socketType);

    	// Drop references to the threads that produced the connection
    	mConnectThread = null;
    	mSecureAcceptThread = null;

        // Only the first connection is managed; later calls leave the current thread untouched
        // and close their own socket.
        if (mConnectedThread != null) {
            Log.w(TAG, "ConnectedThread already started, exiting!");
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "Could not close unwanted socket", e);
            }
            return;
        }
        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread(socket, socketType);
        mConnectedThread.start();
        setState(ConnectionState.STATE_CONNECTED);

        for (Listener l : mListeners) {
            l.onRemoteDeviceConnected(socket.getRemoteDevice().getName());
        }
    }

    /**
     * Called from ConnectedThread when a read fails. Listeners hear of the loss before the state
     * drops to STATE_NONE, then listening resumes. Only the current link's thread is heard, so a
     * link that stop() or disconnect() ended, or that was replaced, is not lost again and cannot
     * end a newer one.
     */
    protected synchronized void onConnectionLost() {
    	Log.d(TAG, "++ onConnectionLost()");
        if (mConnectedThread != Thread.currentThread())
            return;
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        for (Listener l : mListeners) {
            l.onConnectionLost();
        }
        // Must precede start(), which returns early unless the state is STATE_NONE.
        setState(ConnectionState.STATE_NONE);
    	
        start();
    }

    /**
     * Runs on the ConnectedThread; only the first bytes entries of buffer are new.
     */
    protected void onDataReceived(byte[] buffer, int bytes) {
        for (Listener l : mListeners) {
            l.onDataReceived(buffer, bytes);
        }
    }

    protected synchronized void onConnectionFailed() {
    	// Here the state is reset before listeners are called, the reverse of onConnectionLost().
    	// A dial-out that stop() cancelled has not failed.
    	if (mConnectThread != Thread.currentThread())
    		return;
    	setState(ConnectionState.STATE_NONE);
    	
        for (Listener l : mListeners) {
            l.onConnectionFailed();
        }

    	start();
    }

    /**
     * Only drops the reference; the state is changed by startConnectedThread().
     */
    void onConnectionSucceeded() {
        mConnectThread = null;
    }


}
