package com.ixmezo.example;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.ixmezo.melodysmart.DeviceInfoService;
import com.ixmezo.melodysmart.Host;
import com.ixmezo.melodysmart.MelodySmartDevice;
import com.ixmezo.melodysmart.Recorder;
import com.ixmezo.stubs.MelodyModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The library used as an app uses it, under Robolectric as the host, against the module stand-in
 * of stubs/. Run it with: mvn -q test -Dtest=MelodySmartExample
 */
@RunWith(RobolectricTestRunner.class)
public class MelodySmartExample {
    private static final String ADDRESS = "00:1A:7D:DA:71:13";
    private Recorder recorder;

    @Test
    public void run() {
        Application app = Host.start();
        MelodyModule module = new MelodyModule(ADDRESS);
        module.setInfo(MelodyModule.MANUFACTURER_NAME, "Ixmezo");
        module.setInfo(MelodyModule.FIRMWARE_REV, "2.5.17");

        MelodySmartDevice device = MelodySmartDevice.getInstance();
        device.init(app);
        Host.idle();
        recorder = new Recorder().listenTo(device);

        List<String> found = new ArrayList<>();
        BluetoothAdapter.LeScanCallback scan = (d, rssi, record) -> found.add(d.getAddress());
        device.startLeScan(scan);
        module.advertise();
        device.stopLeScan(scan);
        System.out.println("scan: found " + found);

        step("connect", () -> device.connect(ADDRESS), "connected");
        step("data", () -> {
            device.getDataService().enableNotifications(true);
            device.getDataService().send("hello".getBytes());
        }, "received hello");
        step("battery read", () -> device.getBatteryService().read(), "battery 100");
        step("battery notification", () -> {
            device.getBatteryService().enableNotifications(true);
            Host.idle();
            module.setBatteryLevel(75);
        }, "battery 75");
        step("device info", () -> {
            device.getDeviceInfoService().read(DeviceInfoService.INFO_TYPE.MANUFACTURER_NAME);
            device.getDeviceInfoService().read(DeviceInfoService.INFO_TYPE.FIRMWARE_REV);
        }, "FIRMWARE_REV 2.5.17");
        step("i2c write", () -> {
            device.getI2CService().enableNotifications(true);
            device.getI2CService().writeData(new byte[] {0x12, 0x34}, (byte) 0x50);
        }, "i2c true");
        step("i2c read", () -> device.getI2CService().readData(new byte[0], (byte) 0x50, (byte) 2), "i2c true 12 34");
        step("remote command", () -> {
            device.getRemoteCommandsService().enableNotifications(true);
            device.getRemoteCommandsService().send("VER");
        }, "reply OK VER");
        step("bonding", () -> {
            Host.bondStateChanged(module.getDevice(), BluetoothDevice.BOND_BONDING);
            Host.bondStateChanged(module.getDevice(), BluetoothDevice.BOND_BONDED);
        }, "bonding finished true");
        System.out.println("bonded: " + device.isBonded());
        step("link lost", () -> module.drop(8), "disconnected TIMEOUT_ERROR 8");
        device.close(app);
    }

    /** Runs an action, waits for the awaited event and prints every event it brought. */
    private void step(String what, Runnable action, String awaited) {
        int from = recorder.events.size();
        action.run();
        Host.until(() -> recorder.events.subList(from, recorder.events.size()).contains(awaited));
        Host.idle();
        System.out.println(what + ": " + String.join(", ", recorder.events.subList(from, recorder.events.size())));
    }
}
