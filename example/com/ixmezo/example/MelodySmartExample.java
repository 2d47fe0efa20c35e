/*
 * Walks the library through a whole session as an app would. A MelodyModule answers for the device
 * while MelodySmartDevice scans, connects, uses each of its services, bonds, loses and regains the
 * link, downloads a release list and updates the firmware. SppService then carries a serial link
 * both ways. Every step goes through step(), which marks how many events the Recorder already
 * holds, runs the action and waits for the awaited text after that mark. Host.until and Host.idle
 * let the asynchronous callbacks run between steps.
 */
package com.ixmezo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.ixmezo.melody.SppService;
import com.ixmezo.melodysmart.DeviceInfoService;
import com.ixmezo.melodysmart.Host;
import com.ixmezo.melodysmart.ImageManager;
import com.ixmezo.melodysmart.MelodySmartDevice;
import com.ixmezo.melodysmart.OtauRelease;
import com.ixmezo.melodysmart.Recorder;
import com.ixmezo.stubs.FirmwareServer;
import com.ixmezo.stubs.MelodyModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The library used as an app uses it, under Robolectric as the host, against the module stand-in
 * of stubs/. Run it with: mvn -q test -Dtest=MelodySmartExample
 */
@RunWith(RobolectricTestRunner.class)
public class MelodySmartExample {
    /**
     * The module and every connect call use this one address, so they must agree.
     */
    private static final String ADDRESS = "00:1A:7D:DA:71:13";
    /**
     * Collects every library event in order. step() slices its events list, so this field is set
     * in run before the first step.
     */
    private Recorder recorder;

    @Test
    public void run() throws Exception {
        System.out.println("firmware server: " + FirmwareServer.start());
        // The Application returned here is what init and close both take.
        Application app = Host.start();
        MelodyModule module = new MelodyModule(ADDRESS);
        // These values come back in the steps below: the firmware revision set here is awaited as
        // "FIRMWARE_REV 2.5.17" and later as "version 2.5.17".
        module.setInfo(MelodyModule.MANUFACTURER_NAME, "Ixmezo");
        module.setInfo(MelodyModule.FIRMWARE_REV, "2.5.17");

        MelodySmartDevice device = MelodySmartDevice.getInstance();
        device.init(app);
        // Runs the work that init queued before the recorder starts listening.
        Host.idle();
        recorder = new Recorder().listenTo(device);

        List<String> found = new ArrayList<>();
        // Records each address reported between startLeScan and stopLeScan, so found holds what
        // advertise produced in that window.
        BluetoothAdapter.LeScanCallback scan = (d, rssi, record) -> found.add(d.getAddress());
        device.startLeScan(scan);
        module.advertise();
        device.stopLeScan(scan);
        System.out.println("scan: found " + found);

        step("connect", () -> device.connect(ADDRESS), "connected");
        step("data", () -> {
            // Notifications are switched on before the send, so the reply awaited as "received
            // hello" reaches DataService's listeners. Both go through the same GATT action queue
            // in this order.
            device.getDataService().enableNotifications(true);
            device.getDataService().send("hello".getBytes());
        }, "received hello");
        step("battery read", () -> device.getBatteryService().read(), "battery 100");
        step("battery notification", () -> {
            device.getBatteryService().enableNotifications(true);
            // Lets the notification switch complete before the level changes, so the change to 75
            // arrives as a notification and not as a read.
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
        // An empty write with a count of 2 reads two bytes back from address 0x50, which the
        // awaited text shows as the 0x12 0x34 written in the step before.
        step("i2c read", () -> device.getI2CService().readData(new byte[0], (byte) 0x50, (byte) 2), "i2c true 12 34");
        step("remote command", () -> {
            device.getRemoteCommandsService().enableNotifications(true);
            device.getRemoteCommandsService().send("VER");
        }, "reply OK VER");
        step("bonding", () -> {
            // Bond broadcasts are fed in the order BONDING, then BONDED. On BONDED,
            // BluetoothLeService rediscovers services, and that discovery ends the bonding with
            // true.
            Host.bondStateChanged(module.getDevice(), BluetoothDevice.BOND_BONDING);
            Host.bondStateChanged(module.getDevice(), BluetoothDevice.BOND_BONDED);
        }, "bonding finished true");
        System.out.println("bonded: " + device.isBonded());
        // The link ends with status 8, which the library reports as TIMEOUT_ERROR according to the
        // awaited text.
        step("link lost", () -> module.drop(8), "disconnected TIMEOUT_ERROR 8");

        step("reconnect", () -> device.connect(ADDRESS), "connected");
        step("device version", device::readDeviceVersion, "version 2.5.17");
        System.out.println("device version: " + device.getDeviceVersion());
        ImageManager images = new ImageManager();
        images.registerListener(recorder);
        step("firmware list", images::downloadList, "list 2");
        // recorder.releases is filled by the list download above, and its first entry drives the
        // update below.
        for (OtauRelease release : recorder.releases) {
            System.out.println("  " + release.toItemString() + ": " + release.getFileName() + ", keys " + release.getKeyfile());
        }
        step("update to " + recorder.releases.get(0).getVersion(), () -> device.startOtau(recorder.releases.get(0)),
                "otau COMPLETED NO_ERROR");
        System.out.println("otau available: " + device.isOtauAvailable() + ", boot mode " + device.getBootMode()
                + ", xtal trim " + device.getXtalTrim());
        // what the library prepared is its own: the example reads it to compare
        byte[] prepared = (byte[]) Host.field(Host.field(device, "otauManager"), "fwData");
        System.out.println("module received " + module.image().length + " bytes, the image the library prepared: "
                + Arrays.equals(prepared, module.image()));
        // The module has to leave its bootloader before the reconnect, or that connection would
        // not reach the application.
        Host.until(() -> !module.isInBootloader());
        step("reconnect after the update", () -> device.connect(ADDRESS), "connected");
        // Releases the device before the serial port part, which uses none of it.
        device.close(app);

        serialPort();
    }

    private void serialPort() throws Exception {
        // Synchronized because SppService calls the listener from its own threads while Host.until
        // polls the list from the test thread.
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        SppService spp = SppService.getInstance();
        spp.registerListener(new SppService.Listener() {
            public void onStateChanged(SppService.ConnectionState state) { say(heard, "spp state " + state); }
            public void onRemoteDeviceConnected(String deviceName) { say(heard, "spp connected to " + deviceName); }
            public void onConnectionLost() { say(heard, "spp connection lost"); }
            public void onDataReceived(byte[] buffer, int bytes) { say(heard, "spp received " + new String(buffer, 0, bytes)); }
            public void onConnectionFailed() { say(heard, "spp connection failed"); }
        });
        BluetoothDevice peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
        // This name becomes the text in "spp connected to Terminal", which the waits below look
        // for.
        shadowOf(peer).setName("Terminal");

        spp.setName("Melody example");
        spp.setUuid(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        spp.start();
        // The peer dials into the listening service; the wait that follows holds until the service
        // reports the connection.
        BluetoothSocket link = Host.peerConnects(peer);
        Host.until(() -> heard.contains("spp connected to Terminal"));
        spp.send("hello peer".getBytes());
        System.out.println("peer received " + Host.peerReads(link, 10));
        Host.peerSendsAndLeaves(link, "bye");
        // When the peer leaves, the service listens again. STATE_LISTEN is therefore heard twice:
        // once from start and once after the loss.
        Host.until(() -> Collections.frequency(heard, "spp state STATE_LISTEN") == 2);

        // Now the service dials out to the same peer, which gives a second "spp connected to
        // Terminal".
        spp.connect(peer);
        Host.until(() -> Collections.frequency(heard, "spp connected to Terminal") == 2);
        spp.send("dialled".getBytes());
        System.out.println("peer received " + Host.peerReads(Host.link(), 7));
        spp.stop();
    }

    private static void say(List<String> heard, String line) {
        heard.add(line);
        System.out.println(line);
    }

    /** Runs an action, waits for the awaited event and prints every event it brought. */
    private void step(String what, Runnable action, String awaited) {
        // The mark makes hasSince ignore earlier events with the same text. For example, the
        // second "connected" would otherwise be satisfied at once by the first one.
        int from = recorder.events.size();
        action.run();
        Host.until(() -> recorder.hasSince(from, awaited));
        // After the awaited event, trailing events of the same action are let in before the slice
        // is printed.
        Host.idle();
        System.out.println(what + ": " + String.join(", ", recorder.events.subList(from, recorder.events.size())));
    }
}
