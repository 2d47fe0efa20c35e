/*
 * Owns the library's single GATT connection, and all traffic goes through it. connect opens a GATT
 * client and a fresh GattActionQueue. The read, write and notification methods only add actions to
 * that queue, and the GATT callback frees the queue after each read, write or descriptor write so
 * the next action can start. Every callback, and every bond broadcast for the connected address,
 * is passed on to the registered BLEListeners. init must run before connect, which uses the
 * adapter and context that init stores.
 */
package com.ixmezo.melodysmart;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the GATT connection to one device. Every read, write and notification switch goes through
 * one GattActionQueue, and every GATT event is passed to the registered BLEListeners.
 *
 * The state is static: MelodySmartDevice.init creates one instance and registers on it, then works
 * on the instance Android binds, and both must see the same connection and listeners.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Set by init; connect uses it to open the GATT client.
     */
    private static Context mContext;
    private static BluetoothAdapter mBluetoothAdapter;
    private static BluetoothGatt mBluetoothGatt;
    /**
     * Replaced on every connect and null until the first one.
     */
    private static GattActionQueue mActionQueue;
    /**
     * The address of the last connect, which the bond receiver, the bonding helpers and isBonded
     * all act on.
     */
    private static String mDeviceAddress;
    /**
     * Copied on write, so a listener may register or unregister listeners while an event is
     * delivered.
     */
    private static final List<BLEListener> mListeners = new CopyOnWriteArrayList<BLEListener>();
    /**
     * Status of the last failed read or write, reported with the next disconnection whose own
     * status is 0.
     */
    private static int mLastError = 0;
    private static NotificationsIssueWorkaround mWorkaround;

    /**
     * The binder hands this same instance to a caller in the same process.
     */
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private static final BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Broadcasts for any other device are dropped; the address comparison ignores case.
            if (device == null || !device.getAddress().equalsIgnoreCase(mDeviceAddress)) {
                return;
            }
            // A broadcast with no bond state reads as BOND_NONE.
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            Log.d(TAG, "Bond state changed: " + state);
            for (BLEListener listener : mListeners) {
                listener.onBondStateChanged(state);
            }
            // A new bond is reported through discovery, which OTAU needs to go on in the bootloader.
            if (state == BluetoothDevice.BOND_BONDED && mBluetoothGatt != null) {
                mBluetoothGatt.discoverServices();
            }
        }
    };

    public void init(Context context) {
        mContext = context;
        mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The receiver is static, so it reaches the listeners whichever instance registered it.
        context.registerReceiver(mBondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    public void registerListener(BLEListener listener) {
        // Null listeners and duplicates are ignored.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(BLEListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public void connect(String address) {
        Log.d(TAG, "Connecting to " + address);
        mDeviceAddress = address;
        // The previous client is closed before a new one is opened, so its callbacks stop.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // With autoConnect false, Android makes one direct connection attempt instead of waiting
        // in the background.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(mContext, false, mGattCallback);
        // A new queue per connection means actions left over from the old connection never run on
        // the new one.
        mActionQueue = new GattActionQueue(mBluetoothGatt, new Handler(Looper.getMainLooper()));
    }

    public void disconnect() {
        disconnect(false);
    }

    /**
     * The disconnection is queued behind the actions added before it, unless flush drops them.
     */
    public void disconnect(boolean flush) {
        if (mActionQueue == null) {
            return;
        }
        if (flush) {
            // Flushing drops the waiting actions, so the disconnection runs next.
            mActionQueue.flush();
        }
        mActionQueue.add(new GattActionQueue.DisconnectGattAction());
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // After this, getGattService returns null, and a late disconnection from the closed
            // client no longer matches mBluetoothGatt, so it does not flush the queue.
            mBluetoothGatt = null;
        }
    }

    public BluetoothGattService getGattService(UUID uuid) {
        return mBluetoothGatt == null ? null : mBluetoothGatt.getService(uuid);
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        mActionQueue.add(new GattActionQueue.ReadGattAction(characteristic));
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        mActionQueue.add(new GattActionQueue.WriteGattAction(characteristic, value));
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (!enable) {
            mActionQueue.add(new GattActionQueue.DisableNotificationGattAction(characteristic));
        } else if (characteristic != null
                && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            mActionQueue.add(new GattActionQueue.EnableIndicationGattAction(characteristic));
        } else {
            mActionQueue.add(new GattActionQueue.EnableNotificationGattAction(characteristic));
        }
    }

    /**
     * The caller has handled the failure, so it is not reported again on disconnection.
     */
    public void clearError(int status) {
        // Only the matching status is cleared. For example, if status 5 is stored, clearError(6)
        // keeps it and the next disconnection still reports 5.
        if (mLastError == status) {
            mLastError = 0;
        }
    }

    public void checkOtauBonding() {
        Log.d(TAG, "Bootloader is not bonded, bonding");
        // Pairing starts here; its outcome arrives later through mBondReceiver.
        mBluetoothAdapter.getRemoteDevice(mDeviceAddress).createBond();
    }

    public void startNotificationsIssueWorkaround(boolean connected) {
        // Each call replaces the earlier workaround; the GATT callback only consults the latest
        // one.
        mWorkaround = new NotificationsIssueWorkaround(this);
        mWorkaround.start(getDeviceAddress(), connected);
    }

    /**
     * removeBond is hidden from the public SDK, so it is called by reflection.
     */
    public boolean removeBond() {
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
        try {
            // Any reflection failure, such as the method not being found, is logged and returns
            // false.
            return (Boolean) device.getClass().getMethod("removeBond").invoke(device);
        } catch (Exception e) {
            Log.e(TAG, "Could not remove bond", e);
            return false;
        }
    }

    public boolean isBonded() {
        // Reads the current bond state of the last connected address.
        return mBluetoothAdapter.getRemoteDevice(mDeviceAddress).getBondState() == BluetoothDevice.BOND_BONDED;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "Connected to " + address);
                // While a workaround is running for this address, it sees the event first. If it
                // returns false, the listeners are not told and discovery is skipped.
                if (mWorkaround != null && mWorkaround.isRunning(address)
                        && !mWorkaround.run(NotificationsIssueWorkaround.Event.CONNECTED)) {
                    return;
                }
                for (BLEListener listener : mListeners) {
                    listener.onDeviceConnected();
                }
                // Discovery starts after the listeners have heard of the connection; its result
                // comes back through onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "Disconnected from " + address + ", status " + status);
                // Only the current client's disconnection flushes the queue, so a stale client
                // that drops after a reconnect leaves the new queue alone.
                if (gatt == mBluetoothGatt) {
                    mActionQueue.flush();
                }
                if (mWorkaround != null && mWorkaround.isRunning(address)
                        && !mWorkaround.run(NotificationsIssueWorkaround.Event.DISCONNECTED)) {
                    return;
                }
                // A disconnection with status 0 carries the last read or write failure. For
                // example, after a write fails with 5, a disconnection with 0 reports
                // BLEError.get(5). The stored value is then reset, so the next disconnection
                // starts clean.
                BLEError error = BLEError.get(status == 0 ? mLastError : status);
                mLastError = 0;
                for (BLEListener listener : mListeners) {
                    listener.onDeviceDisconnected(error);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The bond state is read when discovery ends and is passed to the listeners together
            // with the services.
            int bondState = gatt.getDevice().getBondState();
            for (BLEListener listener : mListeners) {
                listener.onServicesDiscovered(gatt.getServices(), bondState, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The queue is freed before the listeners see the result.
            actionEnded(status);
            for (BLEListener listener : mListeners) {
                listener.onCharacteristicRead(characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            actionEnded(status);
            for (BLEListener listener : mListeners) {
                listener.onCharacteristicWrite(characteristic, status);
            }
        }

        /**
         * A read or write has ended: the next action may go, and a failure is remembered.
         */
        private void actionEnded(int status) {
            // A success does not erase an earlier failure; only a disconnection or clearError
            // does.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mLastError = status;
            }
            mActionQueue.actionFinished();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications are not queued actions, so they leave the queue untouched.
            for (BLEListener listener : mListeners) {
                listener.onCharacteristicChanged(characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Any value other than the disable value counts as enabled, which covers both the
            // notification and the indication values. A failed descriptor write is not stored in
            // mLastError.
            boolean enabled = !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mActionQueue.actionFinished();
            for (BLEListener listener : mListeners) {
                listener.onDescriptorWrite(descriptor, status, enabled);
            }
        }
    };
}
