/*
 * Turns every listener callback into a line in events, in the order heard. Tests wait for a string
 * with has, or with hasSince for one at or after an index they saved before acting. releases and
 * recoveryData keep the latest list and the latest recovery data, for tests that need the objects
 * rather than text.
 */
package com.ixmezo.melodysmart;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's listener on every part of the library: each event it hears becomes one line in events.
 */
public class Recorder implements MelodySmartListener, BondingListener, OtauListener, ImageManagerListener,
        DataService.Listener, BatteryService.Listener, DeviceInfoService.Listener, I2CService.Listener,
        RemoteCommandsService.Listener {
    public final List<String> events = new ArrayList<>();
    public List<OtauRelease> releases;
    public DeviceDatabase.DeviceData recoveryData;

    /** Listens to the device and each of its services; init must have run. */
    public Recorder listenTo(MelodySmartDevice device) {
        // The casts choose a registerListener overload, since this object is all three listener
        // types and an uncast call would be ambiguous.
        device.registerListener((MelodySmartListener) this);
        device.registerListener((BondingListener) this);
        device.registerListener((OtauListener) this);
        device.getDataService().registerListener(this);
        device.getBatteryService().registerListener(this);
        device.getDeviceInfoService().registerListener(this);
        device.getI2CService().registerListener(this);
        device.getRemoteCommandsService().registerListener(this);
        return this;
    }

    public boolean has(String event) {
        return events.contains(event);
    }

    /** The event came at or after index from. */
    public boolean hasSince(int from, String event) {
        // subList throws IndexOutOfBoundsException if from is past the end, so callers take from
        // as events.size() before acting.
        return events.subList(from, events.size()).contains(event);
    }

    public void onDeviceConnected() { events.add("connected"); }
    /**
     * The line carries the BLEError type and then its code, for example "disconnected
     * TIMEOUT_ERROR 8".
     */
    public void onDeviceDisconnected(BLEError error) { events.add("disconnected " + error.getType() + " " + error.getCode()); }
    public void onOtauAvailable() { events.add("otau available"); }
    public void onOtauRecovery(DeviceDatabase.DeviceData deviceData) { recoveryData = deviceData; events.add("otau recovery"); }
    public void onBondingStarted() { events.add("bonding started"); }
    public void onBondingFinished(boolean success) { events.add("bonding finished " + success); }
    public void onOtauProgressChanged(int progress) { events.add("progress " + progress); }
    public void onOtauFinished(OtauStatus.Result result, OtauStatus.Error error) { events.add("otau " + result + " " + error); }
    public void onDeviceVersionRead(int major, int minor, int build) { events.add("version " + major + "." + minor + "." + build); }
    public void onListDownloaded(List<OtauRelease> releases) { this.releases = releases; events.add("list " + releases.size()); }
    public void onConnected(boolean connected) { events.add("service connected " + connected); }
    public void onReceived(byte[] data) { events.add("received " + new String(data)); }
    public void onBatteryLevelChanged(int level) { events.add("battery " + level); }
    public void onInfoRead(DeviceInfoService.INFO_TYPE type, String value) { events.add(type + " " + value); }
    public void onReadError(int status) { events.add("read error " + status); }
    /**
     * trim removes the trailing space when bytesToHex gives an empty string, so a write reply is
     * recorded as just "i2c true".
     */
    public void handleReply(boolean success, byte[] data) { events.add(("i2c " + success + " " + LEService.bytesToHex(data)).trim()); }
    public void handleReply(byte[] reply) { events.add("reply " + new String(reply)); }
}
