/*
 * Keeps its GATT services as plain objects and attaches them to each new connection through the
 * device's connection interceptor, putting itself in place of the library's callback and
 * forwarding to it. Every read, write and descriptor answer goes through answer, which queues it
 * while holding; drop clears that queue. Notifications are posted to the main looper and reach the
 * library only for characteristics enabled on the current connection, since attach empties that
 * set. A write of the right first byte to either current-app characteristic reboots it instead of
 * answering, which changes the service set the next connection is offered.
 */
package com.ixmezo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for a Melody Smart Bluetooth module, the device the library talks to (a device is not
 * rebuilt). Under Robolectric it takes each GATT connection opened to its address, offers the
 * module's services on discovery and sits between Robolectric's ShadowBluetoothGatt, which carries
 * reads, writes and descriptor writes, and the library's callback, answering as the module would:
 * data echoed, I2C kept per device address, remote commands replied to, battery and device
 * information, CS keys, a reboot into its bootloader and the image written to it.
 */
public class MelodyModule extends BluetoothGattCallback {
    public static final UUID MELODY_SERVICE = UUID.fromString("bc2f4cc6-aaef-4351-9034-d66268e328f0");
    public static final UUID DATA = UUID.fromString("06d1e5e7-79ad-4a71-8faa-373789f7d93c");
    public static final UUID I2C = UUID.fromString("eb718970-adca-11e3-aca6-425861b86ab6");
    public static final UUID REMOTE_COMMANDS = UUID.fromString("818ae306-9c5b-448d-b51a-7add6a5d314d");
    public static final UUID BATTERY_SERVICE = full("180f");
    public static final UUID BATTERY_LEVEL = full("2a19");
    public static final UUID DEVICE_INFO = full("180a");
    public static final UUID MANUFACTURER_NAME = full("2a29");
    public static final UUID MODEL_NUMBER = full("2a24");
    public static final UUID FIRMWARE_REV = full("2a27");
    public static final UUID UPGRADE_SERVICE = UUID.fromString("9bc5d610-c57b-11e3-9c1a-0800200c9a66");
    public static final UUID CS_KEY = UUID.fromString("9bc5d611-c57b-11e3-9c1a-0800200c9a66");
    public static final UUID CURRENT_APP = UUID.fromString("9bc5d612-c57b-11e3-9c1a-0800200c9a66");
    public static final UUID DATA_TRANSFER = UUID.fromString("9bc5d613-c57b-11e3-9c1a-0800200c9a66");
    public static final UUID BOOTLOADER_SERVICE = UUID.fromString("00001010-d102-11e1-9b23-00025b00a5a5");
    public static final UUID BOOTLOADER_VERSION = UUID.fromString("00001011-d102-11e1-9b23-00025b00a5a5");
    public static final UUID BOOTLOADER_CURRENT_APP = UUID.fromString("00001013-d102-11e1-9b23-00025b00a5a5");
    public static final UUID BOOTLOADER_DATA = UUID.fromString("00001014-d102-11e1-9b23-00025b00a5a5");
    public static final UUID TRANSFER_CONTROL = UUID.fromString("00001015-d102-11e1-9b23-00025b00a5a5");
    private static final UUID CLIENT_CONFIG = full("2902");

    /** The module's CS keys: its firmware version and crystal trim; its BT address is its address. */
    public static final int[] VERSION = {2, 5, 17};
    public static final int XTAL_TRIM = 0x1c;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String address;
    private final BluetoothDevice device;
    private final List<BluetoothGattService> app = new ArrayList<>();
    private final List<BluetoothGattService> bootloader = new ArrayList<>();
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final Map<UUID, List<byte[]>> written = new HashMap<>();
    private final Set<BluetoothGattCharacteristic> notifying = new HashSet<>();
    private final Set<UUID> failingReads = new HashSet<>();
    private final Map<Integer, byte[]> i2cMemory = new HashMap<>();
    private final List<Runnable> held = new ArrayList<>();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback library;
    private boolean inBootloader;
    private boolean holding;
    private boolean transferDone;
    private boolean keysByOffsetOnly;
    private int dropStatus;

    public MelodyModule(String address) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        BluetoothGattService melody = service(app, MELODY_SERVICE);
        add(melody, DATA, write | notify);
        add(melody, I2C, write | notify);
        add(melody, REMOTE_COMMANDS, write | notify);
        add(service(app, BATTERY_SERVICE), BATTERY_LEVEL, read | notify);
        BluetoothGattService info = service(app, DEVICE_INFO);
        add(info, MANUFACTURER_NAME, read);
        add(info, MODEL_NUMBER, read);
        add(info, FIRMWARE_REV, read);
        BluetoothGattService upgrade = service(app, UPGRADE_SERVICE);
        add(upgrade, CS_KEY, write);
        add(upgrade, CURRENT_APP, write);
        add(upgrade, DATA_TRANSFER, notify);
        BluetoothGattService boot = service(bootloader, BOOTLOADER_SERVICE);
        add(boot, BOOTLOADER_VERSION, read).setValue(new byte[] {6});
        add(boot, BOOTLOADER_CURRENT_APP, write);
        add(boot, BOOTLOADER_DATA, write);
        add(boot, TRANSFER_CONTROL, write | notify);
        setBatteryLevel(100);
        // bonded with the phone, which can remove the bond and make it again
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setCreatedBond(true);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Starts in its bootloader, as a module left there by an update that did not finish. */
    public MelodyModule inBootloader() {
        inBootloader = true;
        return this;
    }

    /** Unbonded until the library asks for a bond; the host then reports it bonded. */
    public MelodyModule unbonded() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        return this;
    }

    /** Takes CS key requests by offset only: an index request is refused with status 13. */
    public MelodyModule keysByOffsetOnly() {
        keysByOffsetOnly = true;
        return this;
    }

    /** While holding, the module answers no read or write until release(). */
    public void hold(boolean holding) {
        this.holding = holding;
    }

    public void release() {
        List<Runnable> answers = new ArrayList<>(held);
        held.clear();
        for (Runnable answer : answers) {
            answer.run();
        }
    }

    public void setBatteryLevel(int level) {
        BluetoothGattCharacteristic c = characteristics.get(BATTERY_LEVEL);
        c.setValue(new byte[] {(byte) level});
        notify(c, c.getValue());
    }

    public void setInfo(UUID characteristic, String value) {
        characteristics.get(characteristic).setValue(value);
    }

    /** Reads of this characteristic are answered with an error status. */
    public void failReads(UUID characteristic) {
        failingReads.add(characteristic);
    }

    /** Every value written to the characteristic, in order. */
    public List<byte[]> written(UUID characteristic) {
        return written.computeIfAbsent(characteristic, k -> new ArrayList<>());
    }

    /** The bytes written to the bootloader since the transfer started. */
    public byte[] image() {
        return image.toByteArray();
    }

    public boolean isInBootloader() {
        return inBootloader;
    }

    /** The link drops with the given status. */
    public void drop(int status) {
        dropStatus = status;
        held.clear();
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** One advertisement, seen by every LE scan running. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    private void attach(BluetoothGatt newGatt) {
        gatt = newGatt;
        library = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(this);
        for (BluetoothGattService service : inBootloader ? bootloader : app) {
            shadowOf(newGatt).addDiscoverableService(service);
        }
        notifying.clear();
        handler.post(() -> shadowOf(newGatt).notifyConnection(address));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        int drop = dropStatus;
        dropStatus = 0;
        library.onConnectionStateChange(g, newState == BluetoothProfile.STATE_DISCONNECTED ? drop : status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        library.onServicesDiscovered(g, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
        int answer = failingReads.contains(c.getUuid()) ? BluetoothGatt.GATT_READ_NOT_PERMITTED : status;
        answer(() -> library.onCharacteristicRead(g, c, value, answer));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        byte[] value = d.getValue();
        if (Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
            notifying.remove(d.getCharacteristic());
        } else {
            notifying.add(d.getCharacteristic());
        }
        answer(() -> library.onDescriptorWrite(g, d, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        byte[] value = c.getValue();
        UUID uuid = c.getUuid();
        written(uuid).add(value);
        if (uuid.equals(CURRENT_APP) && value[0] == 0 || uuid.equals(BOOTLOADER_CURRENT_APP) && value[0] == 1 && transferDone) {
            // the module reboots before it answers: into its bootloader, or back into its app
            answer(() -> reboot(uuid.equals(CURRENT_APP)));
            return;
        }
        if (uuid.equals(CS_KEY) && keysByOffsetOnly && value.length == 1) {
            answer(() -> library.onCharacteristicWrite(g, c, BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH));
            return;
        }
        answer(() -> {
            library.onCharacteristicWrite(g, c, status);
            if (uuid.equals(DATA)) {
                notify(c, value);
            } else if (uuid.equals(I2C)) {
                notify(c, i2c(value));
            } else if (uuid.equals(REMOTE_COMMANDS)) {
                notify(c, ("OK " + new String(value).trim()).getBytes());
            } else if (uuid.equals(CS_KEY)) {
                notify(characteristics.get(DATA_TRANSFER), csKey(value));
            } else if (uuid.equals(BOOTLOADER_DATA)) {
                image.write(value, 0, value.length);
            } else if (uuid.equals(TRANSFER_CONTROL)) {
                if (value[0] == 2) {
                    image.reset();
                }
                transferDone = value[0] == 4;
            }
        });
    }

    private void answer(Runnable answer) {
        if (holding) {
            held.add(answer);
        } else {
            answer.run();
        }
    }

    private void reboot(boolean intoBootloader) {
        inBootloader = intoBootloader;
        transferDone = false;
        drop(0);
        if (intoBootloader) {
            // the bootloader advertises, and the library scans for it to reconnect
            handler.post(this::advertise);
        }
    }

    private void notify(BluetoothGattCharacteristic c, byte[] value) {
        handler.post(() -> {
            if (notifying.contains(c) && gatt != null) {
                c.setValue(value);
                library.onCharacteristicChanged(gatt, c, value);
            }
        });
    }

    /** A write [address, data...] stores data; a read [address | 1, length, ...] returns it. */
    private byte[] i2c(byte[] request) {
        int deviceAddress = request[0] & 0xfe;
        if ((request[0] & 1) == 0) {
            i2cMemory.put(deviceAddress, Arrays.copyOfRange(request, 1, request.length));
            return new byte[] {0};
        }
        byte[] stored = i2cMemory.getOrDefault(deviceAddress, new byte[0]);
        byte[] reply = new byte[1 + request[1]];
        System.arraycopy(stored, 0, reply, 1, Math.min(stored.length, request[1]));
        return reply;
    }

    /** A key asked for by index [i], or by offset [offset, 0, length, 0] (address reversed). */
    private byte[] csKey(byte[] request) {
        boolean byOffset = request.length == 4;
        int key = byOffset ? Arrays.asList(0, 1, 4).indexOf((int) request[0]) : request[0];
        switch (key) {
            case 0:
                return new byte[] {(byte) VERSION[0], (byte) VERSION[1], (byte) VERSION[2]};
            case 1:
                String[] parts = address.split(":");
                byte[] btAddress = new byte[6];
                for (int i = 0; i < 6; i++) {
                    btAddress[byOffset ? 5 - i : i] = (byte) Integer.parseInt(parts[i], 16);
                }
                return btAddress;
            default:
                return new byte[] {(byte) XTAL_TRIM};
        }
    }

    private static BluetoothGattService service(List<BluetoothGattService> services, UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private BluetoothGattCharacteristic add(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        c.setValue(new byte[0]);
        service.addCharacteristic(c);
        characteristics.put(uuid, c);
        return c;
    }

    private static UUID full(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }
}
