/*
 * Exercises MelodySmartDevice end to end under Robolectric against a module answering over shadow
 * GATT: scanning, connecting, each service's reads, writes and notifications, bonding, status
 * mapping and packet size limits. setUp starts the host, creates the module so that it takes the
 * GATT connection, runs init, then attaches the Recorder, whose event strings the tests wait for
 * or count.
 */
package com.ixmezo.melodysmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.ixmezo.stubs.MelodyModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MelodySmartDeviceTest {
    private static final String ADDRESS = "00:1A:7D:DA:71:13";
    private Application app;
    private MelodyModule module;
    private MelodySmartDevice device;
    private Recorder recorder;

    @Before
    public void setUp() {
        app = Host.start();
        // The module must exist before connect, because its constructor installs the interceptor
        // that answers GATT connections to ADDRESS.
        module = new MelodyModule(ADDRESS);
        device = MelodySmartDevice.getInstance();
        device.init(app);
        Host.idle();
        // The Recorder registers on each service, so init has to have run first.
        recorder = new Recorder().listenTo(device);
    }

    private void connect() {
        device.connect(ADDRESS);
        // until only waits for the event; the extra idle runs any callbacks posted after
        // "connected" in the same pass.
        Host.until(() -> recorder.has("connected"));
        Host.idle();
    }

    private void await(String event) {
        // On a timeout, the events heard so far become the failure message, showing what came
        // instead.
        try { Host.until(() -> recorder.has(event)); } catch (AssertionError e) { throw new AssertionError(recorder.events.toString()); }
    }

    @Test
    public void initBindsTheServiceAndScansUntilStopped() {
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        List<BluetoothDevice> found = new ArrayList<>();
        BluetoothAdapter.LeScanCallback callback = (d, rssi, record) -> found.add(d);
        device.startLeScan(callback);
        // Only the advertisement made while the scan runs is recorded, so found holds the device
        // once.
        module.advertise();
        device.stopLeScan(callback);
        module.advertise();
        assertEquals(Collections.singletonList(module.getDevice()), found);
    }

    @Test
    public void connectsThenEachServiceAndReportsTheDisconnection() {
        connect();
        // One "service connected true" for each of the five services the Recorder listens to.
        assertEquals(5, Collections.frequency(recorder.events, "service connected true"));
        // The module reports the drop with the status given, which the library maps to
        // TIMEOUT_ERROR with code 8.
        module.drop(BLEError.GATT_CONNECTION_TIMEOUT);
        assertTrue(recorder.has("disconnected TIMEOUT_ERROR 8"));
        connect();
        // A disconnect the app asks for reports NO_ERROR with code 0.
        device.disconnect();
        Host.idle();
        assertTrue(recorder.has("disconnected NO_ERROR 0"));
        device.close(app);
    }

    @Test
    public void sendsDataAndReceivesItsNotifications() {
        connect();
        // Without enabling notifications the echo would not arrive, as
        // notifiesNothingBeforeNotificationsAreEnabled shows.
        device.getDataService().enableNotifications(true);
        assertTrue(device.getDataService().send("hello".getBytes()));
        await("received hello");
        assertEquals("hello", new String(module.written(MelodyModule.DATA).get(0)));
    }

    @Test
    public void readsAndFollowsTheBatteryLevel() {
        connect();
        device.getBatteryService().read();
        await("battery 100");
        device.getBatteryService().enableNotifications(true);
        Host.idle();
        // The new level comes as a notification, which the enableNotifications call above allowed.
        module.setBatteryLevel(80);
        await("battery 80");
        // a failed read reports no level
        module.failReads(MelodyModule.BATTERY_LEVEL);
        device.getBatteryService().read();
        Host.idle();
        // The characteristic still holds 80, so a second "battery 80" would mean the failed read
        // had been reported as a level.
        assertEquals(1, Collections.frequency(recorder.events, "battery 80"));
    }

    @Test
    public void readsDeviceInfoAndReportsAFailedRead() {
        module.setInfo(MelodyModule.MANUFACTURER_NAME, "Ixmezo");
        // Set before connect, so the first read of MODEL_NUMBER already fails with
        // GATT_READ_NOT_PERMITTED, status 2.
        module.failReads(MelodyModule.MODEL_NUMBER);
        connect();
        DeviceInfoService info = device.getDeviceInfoService();
        info.read(DeviceInfoService.INFO_TYPE.MANUFACTURER_NAME);
        await("MANUFACTURER_NAME Ixmezo");
        assertEquals("Ixmezo", info.getInfo().get(DeviceInfoService.INFO_TYPE.MANUFACTURER_NAME));
        info.read(DeviceInfoService.INFO_TYPE.MODEL_NUMBER);
        await("read error 2");
        // the failure was handled, so the disconnection that follows reports no error
        device.disconnect();
        await("disconnected NO_ERROR 0");
    }

    @Test
    public void writesAndReadsI2C() {
        connect();
        I2CService i2c = device.getI2CService();
        i2c.enableNotifications(true);
        assertTrue(i2c.writeData(new byte[] {1, 2, 3}, (byte) 0x50));
        await("i2c true");
        assertTrue(i2c.readData(new byte[] {7}, (byte) 0x50, (byte) 3));
        // The module answers a read with a leading byte followed by the 3 stored bytes, and the
        // event carries those 3 as hex.
        await("i2c true 01 02 03");
        List<byte[]> wire = module.written(MelodyModule.I2C);
        // A write frame is the device address followed by the data: 0x50, 1, 2, 3.
        assertArrayEquals(new byte[] {0x50, 1, 2, 3}, wire.get(0));
        // A read frame sets the address's low bit, then gives the length to read, then the data:
        // 0x51, 3, 7.
        assertArrayEquals(new byte[] {0x51, 3, 7}, wire.get(1));
    }

    @Test
    public void sendsRemoteCommandsAndHearsTheReplies() {
        connect();
        device.getRemoteCommandsService().enableNotifications(true);
        assertTrue(device.getRemoteCommandsService().send("VER"));
        await("reply OK VER");
        // The command goes out with a trailing carriage return; the module trims it from the echo
        // and prefixes OK.
        assertEquals("VER\r", new String(module.written(MelodyModule.REMOTE_COMMANDS).get(0)));
    }

    @Test
    public void reportsBondingAndRemovesTheBond() {
        connect();
        // Clearing the events makes the two bond events the first entries.
        recorder.events.clear();
        Host.bondStateChanged(module.getDevice(), BluetoothDevice.BOND_BONDING);
        Host.bondStateChanged(module.getDevice(), BluetoothDevice.BOND_BONDED);
        assertEquals(List.of("bonding started", "bonding finished true"), recorder.events.subList(0, 2));
        assertTrue(device.isBonded());
        assertTrue(device.removeBond());
        assertFalse(device.isBonded());
    }

    @Test
    public void mapsTheStatusOfADroppedLink() {
        assertEquals(BLEError.Type.NO_ERROR, BLEError.get(0).getType());
        assertEquals(BLEError.Type.TIMEOUT_ERROR, BLEError.get(8).getType());
        // Statuses 14, 15 and 22 all map to AUTHENTICATION_ERROR, and an unmapped status such as
        // 133 keeps its number as the code.
        for (int status : new int[] {14, 15, 22}) {
            assertEquals(BLEError.Type.AUTHENTICATION_ERROR, BLEError.get(status).getType());
        }
        assertEquals(BLEError.Type.REMOTE_DISCONNECTION, BLEError.get(19).getType());
        BLEError unknown = BLEError.get(133);
        assertEquals(BLEError.Type.UNKNOWN_ERROR, unknown.getType());
        assertEquals(133, unknown.getCode());
    }

    @Test
    public void refusesOversizePacketsAndWritesNothing() {
        connect();
        // Each refused write would put 21 bytes on the wire: 21 data bytes; the address plus 20
        // data bytes; the address, the length and 19 data bytes; a 20-character command plus its
        // carriage return. The read of 20 bytes with no data is refused too, though its frame
        // would be only 2 bytes.
        assertFalse(device.getDataService().send(new byte[21]));
        assertFalse(device.getI2CService().writeData(new byte[20], (byte) 0x50));
        assertFalse(device.getI2CService().readData(new byte[19], (byte) 0x50, (byte) 1));
        assertFalse(device.getI2CService().readData(new byte[0], (byte) 0x50, (byte) 20));
        assertFalse(device.getRemoteCommandsService().send("01234567890123456789"));
        Host.idle();
        assertTrue(module.written(MelodyModule.DATA).isEmpty());
        assertTrue(module.written(MelodyModule.I2C).isEmpty());
        assertTrue(module.written(MelodyModule.REMOTE_COMMANDS).isEmpty());
    }

    @Test
    public void reportsAFailedBondOnlyAfterBondingStarted() {
        connect();
        // A BOND_NONE with no BOND_BONDING before it must not count as a failed bond.
        Host.bondStateChanged(module.getDevice(), BluetoothDevice.BOND_NONE);
        assertFalse(recorder.has("bonding finished false"));
        Host.bondStateChanged(module.getDevice(), BluetoothDevice.BOND_BONDING);
        Host.bondStateChanged(module.getDevice(), BluetoothDevice.BOND_NONE);
        assertTrue(recorder.has("bonding finished false"));
    }

    @Test
    public void notifiesNothingBeforeNotificationsAreEnabled() {
        connect();
        // The module still records the write, but its notify delivers only to characteristics
        // whose descriptor was enabled, so no echo is heard.
        device.getDataService().send("quiet".getBytes());
        Host.idle();
        assertEquals(1, module.written(MelodyModule.DATA).size());
        assertFalse(recorder.has("received quiet"));
    }
}
