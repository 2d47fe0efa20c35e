/*
 * Singleton that connects the app to one device, wires the GATT service wrappers to a shared
 * BluetoothLeService, and runs over-the-air updates. init must run first, because it creates the
 * OtauManager and BluetoothLeService, binds the Android service and opens the device database.
 * connect binds the OtauManager and five LEService subclasses before connecting. startOtau unbinds
 * those services and drives the update through internalOtauListener callbacks: keys are read
 * unless stored, then the image is prepared, then the device is rebooted into OTAU mode or its
 * bootloader version is read, then the update starts. Connection, bonding and OTAU events fan out
 * to registered listeners.
 */
package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MelodySmartDevice {
    private final static String TAG = MelodySmartDevice.class.getSimpleName();
    /**
     * Created on the first getInstance call and kept in this static field.
     */
    private static MelodySmartDevice instance = null;

    private OtauManager otauManager;
    private BluetoothLeService bluetoothLeService;
    /**
     * The register methods ignore null and duplicate listeners.
     */
    private ArrayList<MelodySmartListener> listeners = new ArrayList<>();
    private ArrayList<BondingListener> bondingListeners = new ArrayList<>();
    private Handler handler;
    private static final UUID MELODY_SERVICE_UUID = UUID.fromString("bc2f4cc6-aaef-4351-9034-d66268e328f0");
    private static final UUID CHAR_UUID_DATA = UUID.fromString("06d1e5e7-79ad-4a71-8faa-373789f7d93c");
    private byte[] fwData;
    private OtauRelease mOtauRelease;
    private boolean rebootedOtau;

    private DeviceDatabase mDeviceDatabase;

    private static final String DEVICE_DATABASE_FILENAME = "device.db";

    private DataService dataService = new DataService();
    private BatteryService batteryService = new BatteryService();
    private DeviceInfoService deviceInfoService = new DeviceInfoService();
    private I2CService i2cService = new I2CService();
    private RemoteCommandsService remoteCommandsService = new RemoteCommandsService();

    /**
     * True when startOtau found the device already in OTAU boot mode. In that case onImagePrepared
     * reads the bootloader version instead of rebooting the device.
     */
    private boolean isRecoverOta = false;
    /**
     * Set on BOND_BONDING, so a later BOND_NONE is reported as a failed bonding only after a
     * bonding round has started.
     */
    private boolean isBonding = false;

    private BLEListener bleListener = new BLEListener() {
        @Override
        protected void onDeviceConnected() {
            for (MelodySmartListener melodySmartListener : listeners) {
                melodySmartListener.onDeviceConnected();
            }
        }

        @Override
        protected void onDeviceDisconnected(BLEError error) {
            for (MelodySmartListener melodySmartListener : listeners) {
                melodySmartListener.onDeviceDisconnected(error);
            }
        }

        @Override
        protected void onServicesDiscovered(List<BluetoothGattService> services, int bondState, int status) {
            // Success is reported whenever discovery happens while bonded, even if no bonding
            // round was seen.
            if (bondState == BluetoothDevice.BOND_BONDED) {
                for (BondingListener bondingListener : bondingListeners) {
                    bondingListener.onBondingFinished(true);
                }
                isBonding = false;
            }


            // While an update runs, the service lookup is skipped and mGattService keeps its
            // earlier value.
            if (otauManager.otauInProgress()) {
                return;
            }

            // There is no break, so the last matching service is kept.
            for (BluetoothGattService service : services) {
                if (service.getUuid().equals(MELODY_SERVICE_UUID)) {
                    mGattService = service;
                }
            }
        }

        @Override
        protected void onBondStateChanged(int state) {
            // BOND_BONDED is not handled here; success is reported from onServicesDiscovered.
            switch (state) {
                case BluetoothDevice.BOND_BONDING:
                    isBonding = true;
                    for (BondingListener bondingListener : bondingListeners) {
                        bondingListener.onBondingStarted();
                    }
                    break;
                case BluetoothDevice.BOND_NONE:
                    if (isBonding) {
                        for (BondingListener bondingListener : bondingListeners) {
                            bondingListener.onBondingFinished(false);
                        }
                        isBonding = false;
                    }
                    break;
            }
        }

    };

    private InternalOtauListener internalOtauListener = new InternalOtauListener() {
        @Override
        public void onOtauServiceAvailable() {
            for (MelodySmartListener melodySmartListener : listeners) {
                melodySmartListener.onOtauAvailable();
            }
        }

        @Override
        public void onKeysRead() {
            // Caches the address and crystal trim read from the device under the connected
            // address, so a later startOtau can skip the key read. Then the image is prepared with
            // that entry.
            mDeviceDatabase.put(bluetoothLeService.getDeviceAddress(), new DeviceDatabase.DeviceData(otauManager.getBtAddress(), otauManager.getXtalTrim()));
            otauManager.prepareImage(mOtauRelease, getDeviceData());
        }

        @Override
        public void onImagePrepared() {

            // In app mode the device must first reboot into OTAU mode. A device already in OTAU
            // mode goes straight to the bootloader version read.
            if (!isRecoverOta) {
                otauManager.rebootToOtauMode();
            } else {
                otauManager.readBootloaderVersion();
            }
        }

        @Override
        public void onBootLoaderAvailable() {
            // If the bootloader appears while no update is running, listeners get a recovery
            // callback with stored or default device data. The version read, and with it the
            // update, follows in both cases.
            if (!otauManager.otauInProgress()) {
                for (MelodySmartListener listener : listeners) {
                    listener.onOtauRecovery(getDeviceData());
                }
            }
            otauManager.readBootloaderVersion();
        }

        @Override
        public void onBootloaderVersionRead(int version) {
            Log.d(TAG, "Got bootloader version " + version + ". Starting OTAU...");
            otauManager.startOtau();
        }
    };

    /**
     * Until onServiceConnected runs, bluetoothLeService is the instance created here, with
     * bleListener registered on it. Afterwards the field holds the instance returned by the bound
     * service's binder.
     */
    public void init(Context context) {
        // Bind to the service
        otauManager = new OtauManager();
        otauManager.registerListener(internalOtauListener);

        bluetoothLeService = new BluetoothLeService();
        bluetoothLeService.init(context);
        bluetoothLeService.registerListener(bleListener);

        handler = new Handler(context.getMainLooper());

        Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
        context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        mDeviceDatabase = DeviceDatabase.open(context, DEVICE_DATABASE_FILENAME);

        isRecoverOta = false;
    }

    public void registerListener(MelodySmartListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(MelodySmartListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void registerListener(BondingListener listener) {
        if (listener != null && !bondingListeners.contains(listener)) {
            bondingListeners.add(listener);
        }
    }

    public void unregisterListener(BondingListener listener) {
        if (listener != null && bondingListeners.contains(listener)) {
            bondingListeners.remove(listener);
        }
    }

    /**
     * Skipped without notice if init has not created otauManager yet.
     */
    public void registerListener(OtauListener listener) {
        if (listener != null && otauManager != null) {
            otauManager.registerListener(listener);
        }
    }

    public void unregisterListener(OtauListener listener) {
        if (listener != null) {
            otauManager.unregisterListener(listener);
        }
    }

    public static MelodySmartDevice getInstance() {
        if (instance == null) {
            instance = new MelodySmartDevice();
        }

        return instance;
    }
    private BluetoothGattService mGattService;
    /**
     * Binding every wrapper before connecting puts their listeners in place when service discovery
     * reports back.
     */
    public void connect(final String btAddress) {
        otauManager.bind(bluetoothLeService);
        dataService.bind(bluetoothLeService);
        i2cService.bind(bluetoothLeService);
        remoteCommandsService.bind(bluetoothLeService);
        batteryService.bind(bluetoothLeService);
        deviceInfoService.bind(bluetoothLeService);
        bluetoothLeService.connect(btAddress);
    }

    /**
     * The five wrappers drop their GATT references, but otauManager stays bound. The next step
     * depends on the device's current boot mode.
     */
    public void startOtau(OtauRelease release) {
        dataService.unbind();
        batteryService.unbind();
        deviceInfoService.unbind();
        i2cService.unbind();
        remoteCommandsService.unbind();
        mOtauRelease = release;

        switch (otauManager.getBootMode()) {
            case BOOT_MODE_APP:
                isRecoverOta = false;
                // In app mode, the keys are read from the device only when no entry is stored for
                // its address. onKeysRead then stores them and prepares the image.
                if (mDeviceDatabase.get(bluetoothLeService.getDeviceAddress()) == null) {
                    otauManager.readCsKeys();
                } else {
                    Log.d(TAG, "Found stored CsKeys for bluetooth address " + bluetoothLeService.getDeviceAddress());
                    otauManager.prepareImage(mOtauRelease, getDeviceData());
                }
                break;
            // Already in OTAU mode, no keys are read. getDeviceData supplies the stored entry or
            // defaults built from the address.
            case BOOT_MODE_OTAU:
                isRecoverOta = true;
                otauManager.prepareImage(mOtauRelease, getDeviceData());
                break;
            default:
                Log.e(TAG, String.format("Invalid boot mode %s", otauManager.getBootMode()));
                break;
        }
    }

    public boolean isOtauAvailable() {
        // True only for an OTAU-capable device whose address and version are both known.
        return otauManager.isOtauDevice() && otauManager.getBtAddress() != null && otauManager.getDeviceVersion() != null;
    }

    public void disconnect() {
        if (bluetoothLeService != null) {
            bluetoothLeService.disconnect();
        }
        if (otauManager != null) {
            otauManager.reset();
        }

        // A later startOtau sets this again from the boot mode.
        isRecoverOta = false;
    }

    public void close(Context context) {
        context.unbindService(mServiceConnection);
        bluetoothLeService.close();
    }

    /**
     * Falls back to OtauManager.DEFAULT_XTAL_TRIM when the trim has not been read.
     */
    public Integer getXtalTrim() {
        Integer xtalTrim = otauManager.getXtalTrim();
        if (xtalTrim == null) {
            xtalTrim = OtauManager.DEFAULT_XTAL_TRIM;
        }
        return xtalTrim;
    }

    public String getDeviceVersion() {
        return otauManager.getDeviceVersion();
    }

    /**
     * Set by startLeScan. stopLeScan calls the adapter only once a scan has been started through
     * this object.
     */
    private boolean scanning;
    public void startLeScan(BluetoothAdapter.LeScanCallback callback) {
        scanning = true;
        bluetoothLeService.getBluetoothAdapter().startLeScan(callback);
    }

    public void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
        if (scanning) {
            bluetoothLeService.getBluetoothAdapter().stopLeScan(callback);
        }
    }

    public DataService getDataService() {
        return dataService;
    }

    public I2CService getI2CService() {
        return i2cService;
    }

    public RemoteCommandsService getRemoteCommandsService() {
        return remoteCommandsService;
    }

    public BatteryService getBatteryService() { return batteryService; }

    public DeviceInfoService getDeviceInfoService() {
        return deviceInfoService;
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Replaces the instance created in init with the bound service's own instance.
            bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothLeService = null;
        }
    };

    /**
     * Returns the stored entry for the connected address. Otherwise it builds one from that
     * address and the default trim, and that entry is not stored. Example: "0A:1B:2C:3D:4E:5F"
     * gives {10, 27, 44, 61, 78, 95}.
     */
    protected DeviceDatabase.DeviceData getDeviceData() {
        String btAddress = bluetoothLeService.getDeviceAddress();
        DeviceDatabase.DeviceData deviceData = mDeviceDatabase.get(btAddress);

        if (deviceData == null) {
            deviceData = new DeviceDatabase.DeviceData(toArray(btAddress), OtauManager.DEFAULT_XTAL_TRIM);

            Log.w(TAG, String.format("No device data found for bluetooth address: %s. Using bluetooth address %s and xtalTrim %d",
                    btAddress,
                    toString(deviceData.getBluetoothAddress()),
                    deviceData.getXtaltrim()));
        }

        return deviceData;
    }

    /**
     * Expects at least six colon-separated hex fields and ignores any extra ones. Fewer fields
     * throw ArrayIndexOutOfBoundsException, and a non-hex field throws NumberFormatException.
     */
    public static int[] toArray(final String address) {
        String elements[] = address.split(":");

        int btAddress[] = new int[6];
        for (int i = 0; i < 6; ++i) {
            btAddress[i] = Integer.parseInt(elements[i], 16);
        }

        return btAddress;
    }

    /**
     * Inverse of toArray: {10, 255} gives "0A:FF". Values above 255 produce more than two digits,
     * and an empty array gives "".
     */
    public static String toString(final int[] address) {
        String str = "";
        for (int i = 0; i < address.length; i++) {
            str += String.format("%02x", address[i]);
            if (i < address.length - 1) {
                str += ":";
            }
        }
        return str.toUpperCase();
    }

    public boolean removeBond() {
        return bluetoothLeService.removeBond();
    }

    public boolean isBonded() {
        return bluetoothLeService.isBonded();
    }

    public void readDeviceVersion() {
        // The version is read only in app boot mode; in any other mode the call does nothing.
        if (otauManager.getBootMode() != BootMode.BOOT_MODE_APP) {
            return;
        }

        otauManager.readDeviceVersion();
    }

    public BootMode getBootMode() {
        return otauManager.getBootMode();
    }
}
