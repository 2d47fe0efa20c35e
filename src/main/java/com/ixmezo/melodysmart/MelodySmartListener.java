/*
 * Callbacks the device singleton fires on connection changes and OTAU availability or recovery.
 */
package com.ixmezo.melodysmart;

public interface MelodySmartListener {
    void onDeviceConnected();
    void onDeviceDisconnected(BLEError error);

    void onOtauAvailable();

    void onOtauRecovery(DeviceDatabase.DeviceData deviceData);
}
