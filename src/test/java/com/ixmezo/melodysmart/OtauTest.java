/*
 * Runs over-the-air updates against the module and a local firmware server. setUp fetches the
 * release list once; each test connects, may read the device version, and calls startOtau, waiting
 * on Recorder events. Each wait checks only the events after the index taken before the action, so
 * events from an earlier connection or update can't satisfy it. The image the module received is
 * then inspected word by word.
 */
package com.ixmezo.melodysmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.ixmezo.stubs.FirmwareServer;
import com.ixmezo.stubs.MelodyModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OtauTest {
    private static final String ADDRESS = "00:1A:7D:DA:71:13";
    private Application app;
    private MelodySmartDevice device;
    private Recorder recorder;
    private List<OtauRelease> releases;

    @Before
    public void setUp() throws Exception {
        // start sets the system property holding the base URL, so it has to run before the library
        // fetches anything.
        FirmwareServer.start();
        // unavailable is static and outlives each test, so it is reset before any fetch.
        FirmwareServer.unavailable = false;
        app = Host.start();
        device = MelodySmartDevice.getInstance();
        device.init(app);
        Host.idle();
        recorder = new Recorder().listenTo(device);
        ImageManager images = new ImageManager();
        images.registerListener(recorder);
        images.downloadList();
        // The download finishes asynchronously, so the main looper is driven until the Recorder
        // holds the list.
        Host.until(() -> recorder.releases != null);
        releases = recorder.releases;
    }

    private MelodyModule connect(MelodyModule module) {
        int from = recorder.events.size();
        device.connect(ADDRESS);
        Host.until(() -> recorder.hasSince(from, "connected"));
        Host.idle();
        return module;
    }

    private void update(int release) {
        int from = recorder.events.size();
        device.startOtau(releases.get(release));
        Host.until(() -> recorder.hasSince(from, "otau COMPLETED NO_ERROR"));
        Host.idle();
    }

    private static int word(byte[] image, int index) {
        // A little-endian 16-bit word at a word index: if bytes 16 and 17 hold 0x13 and 0x71,
        // word(image, 8) is 0x7113.
        return (image[2 * index] & 0xff) | (image[2 * index + 1] & 0xff) << 8;
    }

    @Test
    public void readsTheDeviceVersion() {
        connect(new MelodyModule(ADDRESS));
        // The version comes from the module's CS keys, 2, 5 and 17.
        device.readDeviceVersion();
        Host.until(() -> recorder.has("version 2.5.17"));
        assertEquals("2.5.17", device.getDeviceVersion());
    }

    @Test
    public void downloadsTheListGivingTheDefaultKeyfile() {
        assertEquals(2, releases.size());
        assertEquals("melody_1_1.keys", releases.get(0).getKeyfile());
        assertEquals("default.keys", releases.get(1).getKeyfile());
        assertEquals("1.2 @ 2026-11-20", releases.get(1).toItemString());
    }

    @Test
    public void aListThatCannotBeFetchedIsNotReported() {
        ImageManager images = new ImageManager();
        images.registerListener(recorder);
        // With AsyncTask work run on the calling thread, each downloadList completes before the
        // idle after it returns, so the three fetches happen in order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The fetches fail, succeed, then fail, and only the middle one adds a "list 2" event.
        FirmwareServer.unavailable = true;
        images.downloadList();
        Host.idle();
        FirmwareServer.unavailable = false;
        images.downloadList();
        Host.idle();
        FirmwareServer.unavailable = true;
        images.downloadList();
        Host.idle();
        // the list of setUp and the one fetched here, neither failure
        assertEquals(2, Collections.frequency(recorder.events, "list 2"));
    }

    @Test
    public void updatesAModuleInItsApp() {
        MelodyModule module = connect(new MelodyModule(ADDRESS));
        assertTrue(recorder.has("otau available"));
        assertEquals(BootMode.BOOT_MODE_APP, device.getBootMode());
        device.readDeviceVersion();
        Host.until(() -> recorder.has("version 2.5.17"));
        update(0);
        // Right after completion the boot mode reads OTAU, and the xtal trim the library holds is
        // the module's own.
        assertEquals(BootMode.BOOT_MODE_OTAU, device.getBootMode());
        assertTrue(device.isOtauAvailable());
        assertEquals(MelodyModule.XTAL_TRIM, (int) device.getXtalTrim());
        assertTrue(recorder.events.contains("progress 100"));
        assertEquals(62, module.image().length);
        Host.until(() -> !module.isInBootloader());
    }

    @Test
    public void theImageCarriesTheModuleKeysTheKeyfileAndBothCrcs() {
        MelodyModule module = connect(new MelodyModule(ADDRESS));
        update(0);
        byte[] image = module.image();
        // Bytes 16 to 21 hold ADDRESS from its last byte to its first (0x13, 0x71, 0xDA, 0x7D,
        // 0x1A, 0x00), read as the words 0x7113, 0x7DDA and 0x001A; word 11 holds the crystal
        // trim.
        assertEquals(0x7113, word(image, 8));
        assertEquals(0x7DDA, word(image, 9));
        assertEquals(0x001A, word(image, 10));
        assertEquals(MelodyModule.XTAL_TRIM, word(image, 11));
        assertEquals(0x0002, word(image, 12));
        assertEquals(0x1F40, word(image, 14));
        // The CRC in word 6 covers bytes 14 to 29. The one in word 0 covers bytes 2 to 13, word 6
        // included, so word 6 has to be set before word 0.
        assertEquals(Crc.of(Arrays.copyOfRange(image, 14, 30)), word(image, 6));
        assertEquals(Crc.of(Arrays.copyOfRange(image, 2, 14)), word(image, 0));
    }

    @Test
    public void keysAreReadOnceAndKeptInTheDatabase() {
        MelodyModule module = connect(new MelodyModule(ADDRESS));
        update(1);
        int keyReads = module.written(MelodyModule.CS_KEY).size();
        // The first update makes two CS key requests.
        assertEquals(2, keyReads);
        connect(module);
        update(1);
        // The second update sends no key requests, so its keys come from the database the first
        // update filled.
        assertEquals(keyReads, module.written(MelodyModule.CS_KEY).size());

        DeviceDatabase database = DeviceDatabase.open(app, "device.db");
        // The stored address is the byte array toArray makes from the address string.
        assertArrayEquals(MelodySmartDevice.toArray(ADDRESS), database.get(ADDRESS).getBluetoothAddress());
        assertEquals(MelodyModule.XTAL_TRIM, database.get(ADDRESS).getXtaltrim());
        // clear empties the stored data, so a database opened afresh has no entry.
        database.clear();
        assertNull(DeviceDatabase.open(app, "device.db").get(ADDRESS));
    }

    @Test
    public void aModuleThatTakesKeysOnlyByOffsetIsAskedAgainThatWay() {
        MelodyModule module = connect(new MelodyModule(ADDRESS).keysByOffsetOnly());
        device.readDeviceVersion();
        Host.idle();
        // The module refuses the index request with status 13; moving the looper clock 6 seconds
        // ahead lets any delayed step of the library run before the version is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Host.until(() -> recorder.has("version 2.5.17"));
        // The second key write is an offset request, 0, 0, 4, 0, which the module maps to key 0,
        // the version.
        assertArrayEquals(new byte[] {0, 0, 4, 0}, module.written(MelodyModule.CS_KEY).get(1));
        update(0);
        assertEquals(0x7113, word(module.image(), 8));
        assertEquals(0x001A, word(module.image(), 10));
        // The refused request must not end the link with status 13.
        assertFalse(recorder.events.contains("disconnected UNKNOWN_ERROR 13"));
    }

    @Test
    public void anImageThatCannotBeDownloadedFailsTheUpdateAtOnce() {
        MelodyModule module = connect(new MelodyModule(ADDRESS));
        FirmwareServer.unavailable = true;
        device.startOtau(releases.get(0));
        Host.until(() -> recorder.has("otau FAILED DOWNLOAD_FAILED"));
        // The failed download leaves the module in its app, never rebooted into the bootloader.
        assertFalse(module.isInBootloader());
    }

    @Test
    public void aModuleThatStopsAnsweringFailsWithATimeout() {
        MelodyModule module = connect(new MelodyModule(ADDRESS));
        // With every answer held, the update stalls; moving the looper clock 25 seconds ahead lets
        // the library's timeout fire.
        module.hold(true);
        device.startOtau(releases.get(0));
        Host.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        Host.until(() -> recorder.has("otau FAILED DEVICE_TIMEOUT"));
    }

    @Test
    public void recoversAModuleLeftInItsBootloader() {
        MelodyModule module = connect(new MelodyModule(ADDRESS).inBootloader());
        // Connecting to a module already in its bootloader reports recovery straight away, with
        // the address and OtauManager.DEFAULT_XTAL_TRIM as its data.
        assertTrue(recorder.has("otau recovery"));
        assertArrayEquals(MelodySmartDevice.toArray(ADDRESS), recorder.recoveryData.getBluetoothAddress());
        assertEquals(OtauManager.DEFAULT_XTAL_TRIM, recorder.recoveryData.getXtaltrim());
        update(0);
        // The update then writes the default trim, not the module's XTAL_TRIM, into word 11.
        assertEquals(OtauManager.DEFAULT_XTAL_TRIM, word(module.image(), 11));
    }

    @Test
    public void anUnbondedBootloaderIsBondedBeforeTheUpdateGoesOn() {
        MelodyModule module = connect(new MelodyModule(ADDRESS).inBootloader().unbonded());
        assertFalse(recorder.has("otau recovery"));
        // By now the library has asked for a bond and the device reads BONDED, yet recovery is
        // reported only once the bond broadcast arrives.
        assertEquals(BluetoothDevice.BOND_BONDED, module.getDevice().getBondState());
        Host.bondStateChanged(module.getDevice(), BluetoothDevice.BOND_BONDED);
        assertTrue(recorder.has("otau recovery"));
    }

    @Test
    public void theFirstConnectionAfterAnUpdateIsMadeTwice() {
        MelodyModule module = connect(new MelodyModule(ADDRESS));
        update(0);
        Host.until(() -> !module.isInBootloader());
        // Counted after the update and the reboot, so only the GATTs of the coming connection add
        // to it.
        int gatts = shadowOf(module.getDevice()).getBluetoothGatts().size();
        int from = recorder.events.size();
        device.connect(ADDRESS);
        Host.until(() -> recorder.hasSince(from, "connected"));
        // Two GATT connections are opened, yet the app hears "connected" only once.
        assertEquals(gatts + 2, shadowOf(module.getDevice()).getBluetoothGatts().size());
        assertEquals(1, Collections.frequency(recorder.events.subList(from, recorder.events.size()), "connected"));
    }

    @Test
    public void aFailedSecondConnectionAfterAnUpdateIsReported() {
        MelodyModule module = connect(new MelodyModule(ADDRESS));
        update(0);
        Host.until(() -> !module.isInBootloader());
        int from = recorder.events.size();
        // device.connect has already opened the first connection through the module. The
        // interceptor set below replaces the module's and takes the second connection, posting a
        // disconnection with status 133 on the main looper.
        device.connect(ADDRESS);
        // the module is out of reach when the second connection is made
        shadowOf(module.getDevice()).setGattConnectionInterceptor(gatt -> new Handler(Looper.getMainLooper()).post(
                () -> shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)));
        Host.until(() -> recorder.hasSince(from, "disconnected UNKNOWN_ERROR 133"));
    }
}
