/*
 * Base class for one GATT service on the connected device. Each subclass supplies the service
 * UUID, the characteristic to watch for notifications (or null), and the listeners to tell about
 * the connection. bind registers an internal BLEListener with the BluetoothLeService. When
 * services are discovered, that listener keeps the matching service, tells the listeners, and
 * reapplies the last requested notification setting. Static helpers convert between 16-bit short
 * UUIDs and full UUIDs on the Bluetooth base UUID, and format bytes as hex.
 */
package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.List;
import java.util.UUID;

public abstract class LEService {
    private final static String TAG = LEService.class.getSimpleName();

    /**
     * Last value passed to enableNotifications. It is kept so that a choice made before discovery
     * is applied when the service is found.
     */
    private boolean notificationsEnabled = false;
    /**
     * Registered with the BluetoothLeService in bind and removed again in unbind or close.
     */
    private BLEListener mBleListener = new BLEListener() {
        @Override
        public void onServicesDiscovered(List<BluetoothGattService> services, int bondState, int status) {

            UUID uuid = getUUID();
            // The first service with a matching UUID is kept. If none matches, mGattService keeps
            // its earlier value, which is null after unbind.
            for (BluetoothGattService service : services) {
                if (service.getUuid().equals(uuid)) {
                    mGattService = service;
                    break;
                }
            }

            if (mGattService != null) {
                List<? extends ServiceListener> listeners = getListeners();
                UUID characteristicUuid = getNotificationsCharacteristic();
                BluetoothGattCharacteristic characteristic = characteristicUuid == null ? null : mGattService.getCharacteristic(characteristicUuid);
                Log.d(TAG, "Enabling characteristic : " + LEService.this.getClass().getSimpleName() + "[" + characteristicUuid + "]");

                // Listeners hear of the connection only when the notify characteristic exists, or
                // when the service names none. Otherwise only a log line is written.
                if (characteristic != null || characteristicUuid == null) {
                    for (final ServiceListener listener : listeners) {
                        // This runs inside the null check on mGattService, so each listener
                        // receives true.
                        listener.onConnected(mGattService != null);
                    }

                    // enable notifications
                    enableNotifications(notificationsEnabled);
                } else {
                    Log.d(TAG, "Characteristic " + uuid.toString() + " not found.");
                }
            }
        }


    };

    /**
     * Stores the flag before anything else. If the service has not been discovered yet or no
     * characteristic is named, only the flag changes, and discovery applies it later.
     */
    public void enableNotifications(boolean enable) {
        notificationsEnabled = enable;
        UUID uuid = getNotificationsCharacteristic();

        if (mGattService != null && uuid != null) {
            final BluetoothGattCharacteristic characteristic = mGattService.getCharacteristic(uuid);
            Log.d(TAG, "Enabling notifications on " + uuid.toString());

            // Notifications can only be switched on through the client characteristic
            // configuration descriptor, of a characteristic that the service has.
            if (characteristic == null || characteristic.getDescriptor(GattActionQueue.UUID_CLIENT_CHAR_CONFIG) == null) {
                Log.d(TAG, "Notifications not supported on characteristic " + uuid.toString());
            } else {
                mBluetoothLeService.setCharacteristicNotification(characteristic, enable);
            }
        }
    }

    public boolean available() {
        return mGattService != null;
    }

    /**
     * Set during discovery and cleared by unbind; available() reports whether it is set.
     */
    protected BluetoothGattService mGattService;
    protected BluetoothLeService mBluetoothLeService;

    protected final static UUID MELODY_SERVICE_UUID = UUID.fromString("bc2f4cc6-aaef-4351-9034-d66268e328f0");

    protected abstract UUID getUUID();
    protected abstract UUID getNotificationsCharacteristic();
    protected abstract List<? extends ServiceListener> getListeners();

    /**
     * Must run before discovery so the internal listener sees the discovered services.
     */
    protected void bind(BluetoothLeService bluetoothLeService) {
        mBluetoothLeService = bluetoothLeService;
        mBluetoothLeService.registerListener(mBleListener);
    }

    protected void unbind() {
        mBluetoothLeService.unregisterListener(mBleListener);
        mBluetoothLeService = null;
        mGattService = null;
    }

    /**
     * Unlike unbind, this keeps mBluetoothLeService and mGattService, so available() can still
     * return true afterwards.
     */
    protected void close() {
        mBluetoothLeService.unregisterListener(mBleListener);
    }

    /**
     * Get a full 128-bit UUID string using the short UUID provided
     */
    protected static UUID getFullUuid(final String shortUuid) {
        // Only a 4-character string is expanded, e.g. "abcd" becomes
        // 0000abcd-0000-1000-8000-00805f9b34fb. Any other length returns null.
        if (shortUuid.length() != 4) {
            return null;
        }
        return UUID.fromString(String.format("0000%s-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    protected static String getSimpleUuid(UUID uuid) {
        String u = uuid.toString();
        // Inverse of getFullUuid: 0000abcd-0000-1000-8000-00805f9b34fb yields "0xabcd". Any other
        // UUID is returned in full.
        if (u.startsWith("0000") && u.endsWith("-0000-1000-8000-00805f9b34fb")) {
            return "0x" + u.substring(4, 8);
        }
        return uuid.toString();
    }

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase hex digits and a space, trailing space included, e.g. {0x0A,
     * (byte) 0xFF} gives "0A FF ". An empty array gives an empty string.
     */
    protected static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 3];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking makes the byte unsigned, so -1 becomes 255 and the table index is never
            // negative.
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }
}
