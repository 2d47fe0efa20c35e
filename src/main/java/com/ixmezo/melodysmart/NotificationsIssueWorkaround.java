/*
 * State machine that forces one extra disconnect and reconnect after start. The caller checks
 * isRunning for the event's address and passes connection events to run, handling an event itself
 * only when run returns true. The first connection is answered with a disconnect. The disconnect
 * that follows is answered with a reconnect to the stored address. The second connection ends the
 * run. Both steps sleep on the calling thread first, 200 ms and 1000 ms.
 */
package com.ixmezo.melodysmart;

import android.util.Log;

public class NotificationsIssueWorkaround {

    private static String TAG = NotificationsIssueWorkaround.class.getSimpleName();

    BluetoothLeService mBluetoothLeService;
    /**
     * Target of the reconnect, and the address isRunning compares against.
     */
    String mReconnectAddress;
    private boolean mRunning = false;

    protected enum State {
        WAITING_FIRST_DISCONNECTION,
        WAITING_FIRST_CONNECTION,
        WAITING_SECOND_DISCONNECTION,
        WAITING_SECOND_CONNECTION,
        SECOND_CONNECTION
    }

    protected enum Event {
        DISCONNECTED,
        CONNECTED
    }
    private State mState;

    public NotificationsIssueWorkaround(BluetoothLeService bluetoothLeService) {
        mBluetoothLeService = bluetoothLeService;
    }

    public boolean isRunning(String btAddress) {

        // An event for another address ends the workaround. The comparison ignores case, so
        // "0a:..." matches "0A:...".
        if (mRunning && btAddress.compareToIgnoreCase(mReconnectAddress) != 0) {
            Log.d(TAG, String.format("Running on a wrong bluetooth address: %s. Aborting workaround", btAddress));
            mRunning = false;
        }

        return mRunning;
    }

    public void start(String reconnectAddress, boolean connected) {
        Log.d(TAG, "Starting the notifications issue workaround.");
        mRunning = true;
        mReconnectAddress = reconnectAddress;

        // A device that is already connected must first disconnect, so the sequence starts one
        // step earlier.
        if (connected) {
            mState = State.WAITING_FIRST_DISCONNECTION;
        } else {
            mState = State.WAITING_FIRST_CONNECTION;
        }
    }

    /**
     * Returns true when the caller should handle the event as usual, and false when the workaround
     * consumed it. Any unexpected pair of state and event ends the workaround, and the event is
     * handled as usual.
     */
    public boolean run(final Event event) {

        boolean continueNormal = false;

        if (mState == State.WAITING_FIRST_DISCONNECTION && event == Event.DISCONNECTED) {
            mState = State.WAITING_FIRST_CONNECTION;
            Log.d(TAG, "WAITING_FIRST_DISCONNECTION -> WAITING_FIRST_CONNECTION");
            continueNormal = true;
        } else if (mState == State.WAITING_FIRST_CONNECTION && event == Event.CONNECTED) {
            mState = State.WAITING_SECOND_DISCONNECTION;
            Log.d(TAG, "WAITING_FIRST_CONNECTION -> WAITING_SECOND_DISCONNECTION");
            // Returns false, so the caller skips this connection, and the forced disconnect runs
            // after a 200 ms pause.
            try {
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mBluetoothLeService.disconnect();
        } else if (mState == State.WAITING_SECOND_DISCONNECTION && event == Event.DISCONNECTED) {
            mState = State.WAITING_SECOND_CONNECTION;
            Log.d(TAG, "WAITING_SECOND_DISCONNECTION -> WAITING_SECOND_CONNECTION");

            // This disconnect is also consumed, and a reconnect is issued after a 1000 ms pause.
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mBluetoothLeService.connect(mReconnectAddress);
        } else if (mState == State.WAITING_SECOND_CONNECTION && event == Event.CONNECTED) {
            // The second connection ends the workaround and is handled as usual.
            mState = State.SECOND_CONNECTION;
            Log.d(TAG, "WAITING_SECOND_CONNECTION -> SECOND_CONNECTION");
            continueNormal = true;
            mRunning = false;
        } else {
            mRunning = false;
            continueNormal = true;
            Log.e(TAG, "Invalid event " + event + " in state " + mState + ". Aborting workaround.");
        }

        return continueNormal;
    }

}
