/*
 * Drives an over-the-air firmware update of a Bluetooth LE device through a bound
 * BluetoothLeService, reacting to the GATT callbacks it inherits from BLEListener. It first reads
 * configuration keys (device version, Bluetooth address, crystal trim) by writing requests to one
 * characteristic; the replies arrive as notifications on the data-transfer characteristic. It then
 * downloads a firmware image and a key file, patches the image with those values and fresh CRCs,
 * and streams it in 20-byte writes, where each write callback triggers the next. A state field and
 * a main-thread timeout task guard the long-running phases, and failures reach OtauListeners
 * either at once or after a forced disconnect. InternalOtauListeners are told when services, keys,
 * the bootloader version and the image become available, so the caller can sequence the steps.
 */
package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

class OtauManager extends BLEListener {
    public static int[] DEFAULT_BT_ADDR = new int[]{0x20, 0xfa, 0xbb, 0, 0, 0x01};
    public static int DEFAULT_XTAL_TRIM = 32;

    /**
     * Holds the same UUID string as uuidOTACurrentAppChar.
     */
    protected static final String BOOTLOADER_CHAR_UUID = "00001013-d102-11e1-9b23-00025b00a5a5";

    private static final String TAG = OtauManager.class.getSimpleName();

    /**
     * Controls how CsKeyReader encodes a key request: by index it sends one byte, by offset a
     * fixed four-byte array per key. It starts as CS_KEY_BY_INDEX and switches once to
     * CS_KEY_BY_OFFSET when the device rejects a request with GATT_INVALID_ATTRIBUTE_LENGTH.
     */
    public enum CsKeyAddressingType {
        CS_KEY_BY_INDEX,
        CS_KEY_BY_OFFSET,
    }

    /**
     * Records which key the next data-transfer notification answers. IDLE means nothing is
     * pending, and it is the only state in which readCsKeys or readDeviceVersion starts a read;
     * BT_ADDR moves on to XTAL by itself.
     */
    private enum CsKeyState {
        CS_KEY_STATE_IDLE,
        CS_KEY_STATE_VER,
        CS_KEY_STATE_BT_ADDR,
        CS_KEY_STATE_XTAL
    }

    /**
     * Changed through setState so timeouts follow the phase, except that onDeviceDisconnected
     * resets it to NONE directly.
     */
    private OtauStatus.State mState = OtauStatus.State.NONE;
    private OtauStatus.Error mError = OtauStatus.Error.NO_ERROR;
    /**
     * Set by rebootToOtauMode and cleared on completion or reset.
     */
    private boolean otauInProgress = false;
    /**
     * One-shot flag: when true, the next disconnect starts a scan for the device's own address,
     * and it is cleared as soon as that scan starts.
     */
    private boolean reconnectOtau;
    /**
     * Kept so the RECONNECTING timeout can stop the scan it belongs to.
     */
    private BluetoothAdapter.LeScanCallback mReconnectScanCallback;

    /**
     * A single reusable runnable that fails the update when mState is still the phase it was armed
     * for once the delay expires. Because the same instance is always posted, cancel removes any
     * pending post.
     */
    private class InvalidStateTimeoutTask implements Runnable {
        private int DEFAULT_TIMEOUT_MS = 25000;
        private OtauStatus.State mInvalidState;

        @Override
        public void run() {
            // The phase has already moved on, so this timeout is stale and does nothing.
            if (mState != mInvalidState)
                return;
            // READ_CSKEYS, BOOTLOADER_VERSION and BONDING fail with a disconnect, so their error
            // is reported from onDeviceDisconnected. PREPARE_IMAGE and RECONNECTING report at
            // once.
            switch (mState) {
                case READ_CSKEYS:
                    handleError(OtauStatus.Error.DEVICE_TIMEOUT, true);
                    break;
                case PREPARE_IMAGE:
                    handleError(OtauStatus.Error.DOWNLOAD_FAILED, false);
                    break;
                case BOOTLOADER_VERSION:
                    handleError(OtauStatus.Error.DEVICE_TIMEOUT, true);
                    break;
                case RECONNECTING:
                    // Stops the reconnect scan, so a device that appears later is not connected
                    // after the failure has been reported.
                    mBluetoothLeService.getBluetoothAdapter().stopLeScan(mReconnectScanCallback);
                    handleError(OtauStatus.Error.DEVICE_TIMEOUT, false);
                    break;
                case BONDING:
                    handleError(OtauStatus.Error.PAIRING_FAILED, true);
                    break;
                default:
                    break;
            }
        }

        /**
         * Overload used by setState; arms the task with the 25-second default.
         */
        public void start(OtauStatus.State state) {
            mInvalidState = state;
            handler.postDelayed(this, DEFAULT_TIMEOUT_MS);
        }

        public void start(OtauStatus.State state, int timeout) {
            mInvalidState = state;
            handler.postDelayed(this, timeout);
        }

        public void cancel() {
            handler.removeCallbacks(this);
        }
    }

    InvalidStateTimeoutTask  mInvalidStateTimeoutTask = new InvalidStateTimeoutTask();

    /**
     * Sends a key request and re-checks every 6 seconds, re-sending until the matching field is
     * non-null, for at most 10 re-sends. The reply is stored by onCharacteristicChanged; run only
     * checks whether it has arrived.
     */
    private class CsKeyReader implements Runnable {
        private static final int RETRY_INTERVAL_MS = 6000;
        private static final int MAX_CSKEY_RETRIES = 10;

        /**
         * Key selector: per the switch in run, 0 is the device version, 1 the Bluetooth address
         * and 2 the crystal trim.
         */
        private int mIndex = 0;
        private int mRetry = 0;

        /**
         * Resets the retry count so each key gets its own budget of re-sends.
         */
        public void readCsKey(int index) {
            mIndex = index;
            mRetry = 0;
            writeRequest();
        }

        private void writeRequest() {
            byte[] writeData = null;
            // An index outside 0 to 2 with offset addressing leaves writeData null.
            if (mCsKeyAddressingType == CsKeyAddressingType.CS_KEY_BY_INDEX) {
                writeData = new byte[] {(byte) mIndex};
            } else {
                switch (mIndex) {
                    case 0:
                        writeData =  new byte[]{0, 0, 4, 0};
                        break;
                    case 1:
                        writeData = new byte[]{1, 0, 6, 0};
                        break;
                    case 2:
                        writeData = new byte[]{4, 0, 1, 0};
                        break;
                    default:
                        break;
                }
            }
            mBluetoothLeService.writeCharacteristic(mCharReadCsKey, writeData);
            // Every request, first or repeated, schedules one check of this runnable.
            handler.postDelayed(this, RETRY_INTERVAL_MS);
        }

        @Override
        public void run() {
            boolean isCharEmpty;
            String propertyName = null;
            // Reads the target field under the lock that onCharacteristicChanged holds while it
            // stores the reply.
            synchronized (lock) {
                Object property = null;
                switch (mIndex) {
                    case 0:
                        property = mDeviceVersion;
                        propertyName = "device version";
                        break;
                    case 1:
                        property = btAddress;
                        propertyName = "bt address";
                        break;
                    case 2:
                        property = xtalTrim;
                        propertyName = "xtal trim";
                        break;
                    default:
                        break;
                }
                isCharEmpty = null == property;
            }
            // mRetry counts checks. Checks 1 through 10 re-send while the field is empty, and the
            // 11th stops, so a key that never answers costs 11 writes over about 66 seconds.
            if (++mRetry <= MAX_CSKEY_RETRIES && isCharEmpty) {
                Log.d(TAG, String.format("Retrying read on %s (%d/%d)", propertyName, mRetry, MAX_CSKEY_RETRIES));
                writeRequest();
            } else {
                // Also drops any other pending post of this runnable once the key is present or
                // the retries are used up.
                handler.removeCallbacks(this);
            }
        }
    }

    CsKeyReader mCsKeyReader = new CsKeyReader();

    private CsKeyState csKeyState = CsKeyState.CS_KEY_STATE_IDLE;
    private CsKeyAddressingType mCsKeyAddressingType = CsKeyAddressingType.CS_KEY_BY_INDEX;

    /**
     * Shared by CsKeyReader.run and the notification handler so a retry check never sees a field
     * half-written.
     */
    private volatile Object lock = new Object();
    /**
     * Six address bytes held as ints, filled from the device or from prepareImage. They are used
     * both to patch the image and as the reconnect target.
     */
    private volatile int[] btAddress;
    private volatile Integer xtalTrim;
    private volatile String mDeviceVersion = null;
    /**
     * Null when the version characteristic returned no byte.
     */
    private Integer mOtaVersion = null;

    /**
     * Filled from whichever service was discovered last (the app-mode upgrade service or the
     * bootloader service). The current-app and data-transfer fields are shared by both modes.
     */
    private BluetoothGattCharacteristic mCharCurrentApp;
    private BluetoothGattCharacteristic mCharDataTransfer;
    private BluetoothGattCharacteristic mCharReadCsKey;
    private BluetoothGattCharacteristic mCharDataTransferControl;
    private BluetoothGattCharacteristic mCharVersion;

    /**
     * Prepared image bytes. They are null until prepareImage succeeds, and both prepareImage and
     * handleError clear them.
     */
    private byte[] fwData;
    private BootMode bootMode = BootMode.BOOT_MODE_UNKNOWN;
    /**
     * Number of image bytes already sent. While it is 0, the next transfer-control write callback
     * starts sending; afterwards that callback resets the device.
     */
    private int imageIndex;

    public static final UUID uuidOTABootloaderService = UUID.fromString("00001010-d102-11e1-9b23-00025b00a5a5");
    private final static UUID uuidOTAVersionChar = UUID.fromString("00001011-d102-11e1-9b23-00025b00a5a5");
    private final static UUID uuidOTATransferControlChar = UUID.fromString("00001015-d102-11e1-9b23-00025b00a5a5");
    private final static UUID uuidOTADataTransferChar = UUID.fromString("00001014-d102-11e1-9b23-00025b00a5a5");
    private final static UUID uuidOTACurrentAppChar = UUID.fromString("00001013-d102-11e1-9b23-00025b00a5a5");

    public final static UUID uuidUpgradeService = UUID.fromString("9bc5d610-c57b-11e3-9c1a-0800200c9a66");
    private final static UUID uuidReadCsKeyChar = UUID.fromString("9bc5d611-c57b-11e3-9c1a-0800200c9a66");
    private final static UUID uuidCurrentAppChar = UUID.fromString("9bc5d612-c57b-11e3-9c1a-0800200c9a66");
    private final static UUID uuidDataTransferChar = UUID.fromString("9bc5d613-c57b-11e3-9c1a-0800200c9a66");

    protected BluetoothLeService mBluetoothLeService;
    /**
     * OtauListeners receive progress, device version and result; InternalOtauListeners receive the
     * step-availability events.
     */
    private ArrayList<OtauListener> otauListeners = new ArrayList<OtauListener>();
    private ArrayList<InternalOtauListener> internalOtauListeners = new ArrayList<InternalOtauListener>();
    private boolean mDataTransferControlEnabled = false;

    /**
     * Null and already-registered listeners are ignored, so each listener is called once per
     * event.
     */
    public void registerListener(OtauListener listener) {
        if (listener != null && !otauListeners.contains(listener))
            otauListeners.add(listener);
    }

    public void registerListener(InternalOtauListener listener) {
        if (listener != null && !internalOtauListeners.contains(listener))
            internalOtauListeners.add(listener);
    }

    public void unregisterListener(OtauListener listener) {
        if (listener != null && otauListeners.contains(listener))
            otauListeners.remove(listener);
    }

    public void unregisterListener(InternalOtauListener listener) {
        if (listener != null && internalOtauListeners.contains(listener))
            internalOtauListeners.remove(listener);
    }

    /**
     * All timeout and retry runnables post here, so they run on the main thread whichever thread
     * started them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * True when the connected GATT exposes the app-mode upgrade service.
     */
    public static boolean isOtaDevice(BluetoothLeService bluetoothLeService) {
        return null != bluetoothLeService.getGattService(uuidUpgradeService);
    }

    /**
     * Must be called before any other operation, since every read and write goes through
     * mBluetoothLeService; it also subscribes this object to GATT callbacks.
     */
    public void bind(BluetoothLeService bluetoothLeService) {
        mBluetoothLeService = bluetoothLeService;
        mBluetoothLeService.registerListener(this);
    }

    /**
     * Writes 1 to the current-app characteristic. In OTAU boot mode that write's callback resets
     * imageIndex and writes transfer status 2, and the status write's callback begins sending
     * fwData. PROGRESS has no timeout.
     */
    public void startOtau() {
        setState(OtauStatus.State.PROGRESS);
        setCurrentAppIndex(1);
    }

    public BootMode getBootMode() {
        return bootMode;
    }

    @Override
    protected void onDeviceConnected() {
        // The reconnect after rebooting has completed. BONDING arms its own timeout until services
        // are discovered.
        if (mState == OtauStatus.State.RECONNECTING)
            setState(OtauStatus.State.BONDING);
    }

    @Override
    protected void onDeviceDisconnected(BLEError error) {
        // Stops CS key retries, because no device is left to answer them.
        handler.removeCallbacks(mCsKeyReader);
        // handleError without a disconnect moves the state through FAILED to NONE and reports at
        // once, so the FAILED branch below is not taken.
        if (mState == OtauStatus.State.BONDING)
            handleError(OtauStatus.Error.PAIRING_FAILED, false);
        // FAILED here means handleError deferred its report until this disconnect. The report is
        // delivered once, and the state is reset without setState because NONE needs no timeout.
        if (mState == OtauStatus.State.FAILED) {
            OtauStatus.Error errorToReport = mError;
            // the error was deferred until the disconnect, so it is reported here
            mError = OtauStatus.Error.NO_ERROR;
            mState = OtauStatus.State.NONE;
            for (OtauListener listener : otauListeners)
                listener.onOtauFinished(OtauStatus.Result.FAILED, errorToReport);
        } else if (reconnectOtau) {
            // Rebooting into the bootloader drops the link, so the scan looks for the address read
            // from the device keys or set by prepareImage.
            final String reconnectAddress = MelodySmartDevice.toString(btAddress);
            Log.d(TAG, String.format("Trying to reconnect to address: %s", reconnectAddress));
            mBluetoothLeService.getBluetoothAdapter().startLeScan(mReconnectScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
                    // The address is compared ignoring case so that hex digit case does not
                    // matter.
                    if (bluetoothDevice.getAddress().equalsIgnoreCase(reconnectAddress)) {
                        mBluetoothLeService.getBluetoothAdapter().stopLeScan(this);
                        mBluetoothLeService.connect(reconnectAddress);
                        // Marks bootloader mode ahead of service discovery.
                        bootMode = BootMode.BOOT_MODE_OTAU;
                    }
                }
            });
            reconnectOtau = false;
        }
    }

    @Override
    protected void onServicesDiscovered(List<BluetoothGattService> services, int bondState, int status) {
        Log.d(TAG, "onServicesDiscovered bondState = " + bondState);
        // Clears any key read cut off by the reconnect, so a new one can start.
        csKeyState = CsKeyState.CS_KEY_STATE_IDLE;

        for (BluetoothGattService service : services) {
            if (service.getUuid().equals(OtauManager.uuidUpgradeService)) {
                csKeyState = CsKeyState.CS_KEY_STATE_IDLE;
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    if (c.getUuid().equals(OtauManager.uuidCurrentAppChar))
                        mCharCurrentApp = c;
                    else if (c.getUuid().equals(OtauManager.uuidDataTransferChar))
                        mCharDataTransfer = c;
                    else if (c.getUuid().equals(OtauManager.uuidReadCsKeyChar))
                        mCharReadCsKey = c;
                }
                // Notifications are enabled on data transfer because key replies arrive there in
                // app mode.
                bootMode = BootMode.BOOT_MODE_APP;
                mBluetoothLeService.setCharacteristicNotification(mCharDataTransfer, true);
                for (InternalOtauListener internalOtauListener : internalOtauListeners) {
                    internalOtauListener.onOtauServiceAvailable();
                }
            } else if (service.getUuid().equals(OtauManager.uuidOTABootloaderService)) {
                csKeyState = CsKeyState.CS_KEY_STATE_IDLE;
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    if (c.getUuid().equals(OtauManager.uuidOTACurrentAppChar))
                        mCharCurrentApp = c;
                    else if (c.getUuid().equals(OtauManager.uuidOTADataTransferChar))
                        mCharDataTransfer = c;
                    else if (c.getUuid().equals(OtauManager.uuidOTATransferControlChar))
                        mCharDataTransferControl = c;
                    else if (c.getUuid().equals(OtauManager.uuidOTAVersionChar))
                        mCharVersion = c;
                }
                bootMode = BootMode.BOOT_MODE_OTAU;
                // the bootloader is only usable once the device is bonded
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    // Transfer-control notifications are enabled before the bootloader is
                    // announced to internal listeners.
                    mBluetoothLeService.setCharacteristicNotification(mCharDataTransferControl, true);
                    for (InternalOtauListener internalOtauListener: internalOtauListeners) {
                        internalOtauListener.onBootLoaderAvailable();
                    }
                } else {
                    // Not yet bonded: the service is asked to bond, and onBootLoaderAvailable is
                    // not fired from this call.
                    mBluetoothLeService.checkOtauBonding();
                }
            }
        }
    }

    /**
     * nulls the characteristics and the state read from the device
     */
    public void reset() {
        // Leaves mState, fwData, the listeners and the addressing type untouched, so a switch to
        // offset addressing survives a reset.
        mCharCurrentApp = null;
        mCharDataTransfer = null;
        mCharReadCsKey = null;
        mCharDataTransferControl = null;
        mCharVersion = null;
        bootMode = BootMode.BOOT_MODE_UNKNOWN;
        imageIndex = 0;
        csKeyState = CsKeyState.CS_KEY_STATE_IDLE;
        btAddress = null;
        mDeviceVersion = null;
        xtalTrim = null;
        otauInProgress = false;
    }

    public boolean otauInProgress() {
        return otauInProgress;
    }

    /**
     * Makes the same write as startOtau without a state change. It runs after the final
     * transfer-control write.
     */
    public void resetDevice() {
        setCurrentAppIndex(1);
    }

    /**
     * Writes 0 to the current-app characteristic and arms reconnectOtau, so the disconnect that
     * follows starts a scan for btAddress. btAddress must already be known from readCsKeys or
     * prepareImage. The 25-second RECONNECTING timeout covers both the scan and the reconnect.
     */
    public void rebootToOtauMode() {
        setState(OtauStatus.State.RECONNECTING);
        otauInProgress = true;
        reconnectOtau = true;
        setCurrentAppIndex(0);
    }

    private void setCurrentAppIndex(int index) {
        mBluetoothLeService.writeCharacteristic(mCharCurrentApp, new byte[]{(byte) index});
    }

    private void readCsKey(int index) {
        mCsKeyReader.readCsKey(index);
    }

    @Override
    protected void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, "onCharacteristicWrite " + characteristic.getUuid().toString());

        // write might have been rejected because the addressing of csKeys changed
        if (characteristic == mCharReadCsKey && status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) {
            // Only the first rejection switches the encoding. clearError asks the service to drop
            // that error, and the request CsKeyReader re-sends 6 seconds later uses the offset
            // form.
            if (mCsKeyAddressingType == CsKeyAddressingType.CS_KEY_BY_INDEX) {
                Log.d(TAG, "Trying to Offset CsKey Addressing type");
                mCsKeyAddressingType = CsKeyAddressingType.CS_KEY_BY_OFFSET;
                mBluetoothLeService.clearError(status);
            } else {
                Log.e(TAG, "Already tried all CsKey addressing types!!!!");
            }
        } else if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e(TAG, String.format("Write error: %d for characteristic %s", status, characteristic.getUuid().toString()));
            if (characteristic != mCharCurrentApp)
                return;
        }

        if (characteristic == mCharCurrentApp) {
            // In bootloader mode a current-app write starts the transfer: imageIndex goes to 0 and
            // status 2 goes to transfer control. In app mode nothing more follows.
            if (bootMode == BootMode.BOOT_MODE_OTAU) {
                imageIndex = 0;
                setTransferStatus(2);
            }
        } else if (characteristic == mCharDataTransferControl) {
            // The status-2 write completes with imageIndex 0 and starts the chunks. The final
            // status-4 write completes with imageIndex equal to the image length and triggers
            // resetDevice.
            if (imageIndex > 0) { // not the first write
                Log.d(TAG, "Transfer finished!");
                resetDevice();
            } else if (fwData != null) {
                Log.d(TAG, "Starting OTAU transfer!");
                sendNextChunk();
            }
        } else if (characteristic == mCharDataTransfer) {
            // Progress is computed after the next chunk is queued. For a 1000-byte image, the
            // first callback sends bytes 20 to 39, giving 100*40/1000 = 4%. The last callback,
            // where nothing remains, gives 100%.
            boolean moreToSend = sendNextChunk();
            for (OtauListener otauListener : otauListeners)
                otauListener.onOtauProgressChanged(100 * imageIndex / fwData.length);
            if (!moreToSend) {
                // OTAU finished
                Log.d(TAG, "Otau finished!!!!!");
                // Completion path: the state becomes COMPLETED, status 4 is written, and that
                // write's callback resets the device.
                mBluetoothLeService.startNotificationsIssueWorkaround(true);
                setState(OtauStatus.State.COMPLETED);
                otauInProgress = false;
                setTransferStatus(4);
                for (OtauListener otauListener : otauListeners)
                    otauListener.onOtauFinished(OtauStatus.Result.COMPLETED, OtauStatus.Error.NO_ERROR);
            }
        } else if (characteristic == mCharReadCsKey) {
        }
    }

    /**
     * Queues at most 20 bytes and returns whether a write was made. A 45-byte image goes out as
     * 20, 20 and 5 bytes, and the fourth call returns false.
     */
    private boolean sendNextChunk() {
        int remaining = fwData.length - imageIndex;
        int txSize = remaining > 20 ? 20 : remaining;
        if (txSize == 0) { // no more data to send
            return false;
        }
        byte[] chunk = new byte[txSize];
        System.arraycopy(fwData, imageIndex, chunk, 0, txSize);
        mBluetoothLeService.writeCharacteristic(mCharDataTransfer, chunk);
        imageIndex += txSize;
        return true;
    }

    private void setTransferStatus(int status) {
        Log.d(TAG, String.format("Setting transfer status to: %d", status));
        mBluetoothLeService.writeCharacteristic(mCharDataTransferControl, new byte[]{(byte) status});
    }

    @Override
    protected void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic == mCharVersion) {
            // The first byte is read as unsigned; getIntValue gives null if the value holds no
            // byte.
            Integer otaVersion = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            if (otaVersion != null)
                Log.d(TAG, String.format("Got bootloader service, v%d", otaVersion));
            else
                Log.e(TAG, "Didn't get any bootloader version");
            mOtaVersion = otaVersion;
            for (InternalOtauListener internalOtauListener : internalOtauListeners) {
                internalOtauListener.onBootloaderVersionRead(mOtaVersion);
            }
        }
    }

    @Override
    protected void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status, boolean enabled) {
        // Only enabling writes are logged.
        if (!enabled)
            return;
        Log.d(TAG, String.format("onDescriptorWrite : %s %d", descriptor.getCharacteristic().getUuid(), status));
    }

    @Override
    protected void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        // Key replies come as data-transfer notifications, and csKeyState selects how each one is
        // decoded.
        if (characteristic == mCharDataTransfer) {
            String btAddressStr = "";
            switch(csKeyState) {
                case CS_KEY_STATE_VER: {
                    int major, minor, patch;
                    synchronized (lock) {
                        // Three unsigned bytes become major.minor.patch; for example, bytes 2, 1,
                        // 0 give "2.1.0".
                        major = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                        minor = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                        patch = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
                        mDeviceVersion = major + "." + minor + "." + patch;
                    }
                    Log.d(TAG, String.format("Got device version %s", mDeviceVersion));
                    for (OtauListener otauListener : otauListeners) {
                        otauListener.onDeviceVersionRead(major, minor, patch);
                    }
                    csKeyState = CsKeyState.CS_KEY_STATE_IDLE;
                    break;
                }
                case CS_KEY_STATE_BT_ADDR:
                    synchronized (lock) {
                        btAddress = new int[6];
                        // With index addressing the six bytes are kept in received order.
                        if (mCsKeyAddressingType == CsKeyAddressingType.CS_KEY_BY_INDEX) {
                            for (int i = 0; i < 6; ++i) {
                                btAddress[i] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, i);
                            }
                        } else {
                            // with offset addressing the bt address bytes come in reverse order
                            btAddress[0] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
                            btAddress[1] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
                            btAddress[2] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
                            btAddress[3] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
                            btAddress[4] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                            btAddress[5] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                        }
                        // Formats two lowercase hex digits per byte joined by colons, so bytes
                        // 0x0a and 0x1b start "0a:1b".
                        for (int i = 0; i < 6; ++i)
                            btAddressStr += String.format("%02x", btAddress[i]) + (i != 5 ? ":" : "");
                    }
                    Log.d(TAG, String.format("Got BT Address: %s", btAddressStr));
                    Log.d(TAG, String.format("Got BT Address: %s", Arrays.toString(btAddress)));
                    // The address read chains straight into the trim read, so one readCsKeys call
                    // fetches both.
                    csKeyState = CsKeyState.CS_KEY_STATE_XTAL;
                    readCsKey(2);
                    break;
                case CS_KEY_STATE_XTAL: {
                    synchronized (lock) {
                        // The trim is the first unsigned byte of the reply.
                        xtalTrim = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    }
                    Log.d(TAG, String.format("Got Xtal trim: %d", xtalTrim));
                    csKeyState = CsKeyState.CS_KEY_STATE_IDLE;
                    // onKeysRead fires only after the whole address-then-trim chain has finished.
                    for (InternalOtauListener internalOtauListener : internalOtauListeners) {
                        internalOtauListener.onKeysRead();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Takes the address and trim from deviceData, replacing any values read from the device, then
     * downloads the image and key file on a background task. The result is reported on the main
     * thread, with a 25-second PREPARE_IMAGE timeout.
     */
    public void prepareImage(OtauRelease release, DeviceDatabase.DeviceData deviceData) {
        this.btAddress = deviceData.getBluetoothAddress();
        this.xtalTrim = deviceData.getXtaltrim();

        // The system property can override the base URL, and both files share the same base.
        final String imageUrl = System.getProperty("melodysmart.otau.url", "https://otau.example/melody_smart_otau/") + release.getFileName();
        setState(OtauStatus.State.PREPARE_IMAGE);
        // Cleared so onPostExecute can tell success from failure.
        fwData = null;
        final String keyUrl = System.getProperty("melodysmart.otau.url", "https://otau.example/melody_smart_otau/") + release.getKeyfile();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try (BufferedReader imageReader = new BufferedReader(new InputStreamReader(new URL(imageUrl).openConnection().getInputStream()));
                     BufferedReader keysReader = new BufferedReader(new InputStreamReader(new URL(keyUrl).openConnection().getInputStream()))) {
                    ArrayList<Integer> fwValues = new ArrayList<Integer>();
                    String line;
                    try {
                        while((line = imageReader.readLine()) != null) {
                            // Comment and empty lines are skipped. Everything from character 10
                            // onward is parsed as one hex word, so a line ending in "1a2b" after
                            // its first ten characters yields 0x1A2B.
                            if(line.startsWith("//") || TextUtils.isEmpty(line))
                                continue;
                            fwValues.add(Integer.valueOf(line.substring(10), 16));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }

                    // number of headers in header section
                    int numHeaderBlocks = fwValues.get(1) >> 8;
                    // compute offset where application code starts
                    int dataBlockOffset = 3 + 4*numHeaderBlocks;

                    try {
                        while((line = keysReader.readLine()) != null) {
                            if (line.startsWith("//") || TextUtils.isEmpty(line))
                                continue;

                            Scanner s = new Scanner(line);
                            int lineNo = s.nextInt(10);
                            int value = s.nextInt(16);
                            fwValues.set(dataBlockOffset + lineNo, value);
                            Log.d(TAG, String.format("Overriding line %d with value %04X", lineNo, value));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                    // replace bt address
                    fwValues.set(dataBlockOffset+1, (btAddress[4] << 8) | btAddress[5]);
                    fwValues.set(dataBlockOffset+2, (btAddress[2] << 8) | btAddress[3]);
                    fwValues.set(dataBlockOffset+3, (btAddress[0] << 8) | btAddress[1]);

                    // replace xtal trim
                    fwValues.set(dataBlockOffset+4, xtalTrim);

                    // compute CRC for application code
                    int crcConfig = calculateConfigCrc(fwValues);
                    // set computed CRC in the item we didn't CRCify, which is located
                    // at offset 6 within the headers
                    fwValues.set(6, crcConfig);

                    // compute CRC for headers
                    int crcControlHeaders = calculateCrcControlHeaders(fwValues);
                    // replace the CRC at the very beginning of the fw
                    fwValues.set(0, crcControlHeaders);

                    // each 16-bit word is sent low byte first
                    fwData = new byte[fwValues.size() * 2];
                    // Each word is stored low byte first, so 0x1234 becomes 0x34, 0x12.
                    for (int i = 0; i < fwValues.size(); ++i) {
                        int val = fwValues.get(i);
                        fwData[2 * i] = (byte) (val & 0x00ff);
                        fwData[2 * i + 1] = (byte) ((val & 0xff00) >> 8);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void p) {
                // an image that could not be prepared is not sent; the failure is reported once,
                // here or by the PREPARE_IMAGE timeout
                if (fwData == null) {
                    // The report is made only while still in PREPARE_IMAGE. If the timeout has
                    // already fired, the state is NONE and nothing is reported a second time.
                    if (mState == OtauStatus.State.PREPARE_IMAGE)
                        handleError(OtauStatus.Error.DOWNLOAD_FAILED, false);
                    return;
                }
                // Runs on the main thread, where onPostExecute is delivered.
                for (InternalOtauListener internalOtauListener : internalOtauListeners) {
                    internalOtauListener.onImagePrepared();
                }
            }
        }.execute();
    }

    /**
     * The result arrives in onCharacteristicRead and is passed on through onBootloaderVersionRead.
     * The read is guarded by the 25-second BOOTLOADER_VERSION timeout.
     */
    public void readBootloaderVersion() {
        setState(OtauStatus.State.BOOTLOADER_VERSION);
        mBluetoothLeService.readCharacteristic(mCharVersion);
    }

    public String getDeviceVersion() {
        return mDeviceVersion;
    }

    /**
     * True once either update service has been discovered, until reset.
     */
    public boolean isOtauDevice() {
        return mCharCurrentApp != null;
    }

    public int[] getBtAddress() {
        return btAddress;
    }

    public Integer getXtalTrim() {
        return xtalTrim;
    }

    /**
     * Cancels the timeout of the old state if it had one and arms one for the new state. Timed
     * states are READ_CSKEYS, PREPARE_IMAGE, BOOTLOADER_VERSION, RECONNECTING and BONDING, and
     * setting the same timed state again restarts its timer.
     */
    private void setState(OtauStatus.State state) {
        Log.d(TAG, "setState: " + mState + " -> "+ state);
        Thread.dumpStack();

        switch(mState) {
            case READ_CSKEYS:
            case PREPARE_IMAGE:
            case BOOTLOADER_VERSION:
            case RECONNECTING:
            case BONDING:
                mInvalidStateTimeoutTask.cancel();
                break;
            default:
                break;
        }

        mState = state;

        switch(mState) {
            case READ_CSKEYS:
            case PREPARE_IMAGE:
            case BOOTLOADER_VERSION:
            case RECONNECTING:
            case BONDING:
                mInvalidStateTimeoutTask.start(mState);
                break;
            default:
                break;
        }
    }

    /**
     * The state and its timeout are set even when a key read is already running, in which case no
     * new read starts. The first request is posted so it and its retries run on the main thread.
     */
    public void readCsKeys() {
        setState(OtauStatus.State.READ_CSKEYS);
        if (csKeyState == CsKeyState.CS_KEY_STATE_IDLE) {
            Log.d(TAG, "Starting to read CsKeys");
            csKeyState = CsKeyState.CS_KEY_STATE_BT_ADDR;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    readCsKey(1);
                }
            });
        }
    }

    /**
     * Unlike readCsKeys it sets no state, so no phase timeout applies; only CsKeyReader's retry
     * limit bounds the read.
     */
    public void readDeviceVersion() {
        if (csKeyState == CsKeyState.CS_KEY_STATE_IDLE) {
            Log.d(TAG, "Starting to read CsKeys");
            csKeyState = CsKeyState.CS_KEY_STATE_VER;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    readCsKey(0);
                }
            });
        }
    }

    /**
     * Word 5 is halved to get the number of configuration words. For example, 0x0010 gives 8
     * words, which are read from the application start, serialised low byte first and passed to
     * Crc.of.
     */
    private static int calculateConfigCrc(ArrayList<Integer> fwValues) {
        // number of headers in header section
        int numHeaderBlocks = fwValues.get(1) >> 8;
        // number of configuration words
        int numCsWords = fwValues.get(5) / 2;
        // compute offset where application code starts
        int startInd = 3 + 4 * numHeaderBlocks;

        // compute CRC for application data
        // convert to short form
        byte[] crcBytes = new byte[numCsWords * 2];
        for (int i = 0; i < numCsWords; ++i) {
            int val = fwValues.get(startInd + i);
            crcBytes[2 * i] = (byte) (val & 0x00ff);
            crcBytes[2 * i + 1] = (byte) ((val & 0xff00) >> 8);
        }

        return Crc.of(crcBytes);
    }

    /**
     * Covers words 1 through 2 + 4n; for n = 2 that is 10 words, indices 1 to 10, or 20 bytes.
     */
    private static int calculateCrcControlHeaders(ArrayList<Integer> fwValues) {
        // number of headers in header section
        int numHeaderBlocks = fwValues.get(1) >> 8;
        // the CRC word at index 0 is not included
        byte[] crcBytes = new byte[2 * (2 + 4 * numHeaderBlocks)];
        int startInd = 1;
        for (int i = 0; i < (2 + 4 * numHeaderBlocks); ++i) {
            int val = fwValues.get(startInd + i);
            crcBytes[2 * i] = (byte) (val & 0x00ff);
            crcBytes[2 * i + 1] = (byte) ((val & 0xff00) >> 8);
        }

        return Crc.of(crcBytes);
    }

    /**
     * Drops the prepared image and the trim so neither is reused after a failure. Setting FAILED
     * also cancels the current phase's timeout.
     */
    private void handleError(OtauStatus.Error error, boolean needsDisconnection) {
        fwData = null;
        xtalTrim = null;

        if (mState.didConnectInOtauMode())
            mBluetoothLeService.startNotificationsIssueWorkaround(needsDisconnection);

        if (needsDisconnection) {
            // defer error processing until after disconnect
            setState(OtauStatus.State.FAILED);
            // Stored only after setState and read back in onDeviceDisconnected when the forced
            // disconnect arrives.
            mError = error;
            mBluetoothLeService.disconnect(true);
        } else {
            // disconnect will not be called, so we handle the error directly
            setState(OtauStatus.State.FAILED);
            // Passes through FAILED to NONE at once, so a later disconnect finds no deferred error
            // to report.
            setState(OtauStatus.State.NONE);
            mError = OtauStatus.Error.NO_ERROR;
            for (OtauListener listener : otauListeners)
                listener.onOtauFinished(OtauStatus.Result.FAILED, error);
        }
    }
}
