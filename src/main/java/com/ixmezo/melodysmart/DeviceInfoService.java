/*
 * Reads the standard Bluetooth Device Information characteristics of a connected peripheral and
 * caches their values by kind. read starts an asynchronous read of one characteristic through the
 * bound BluetoothLeService. The result comes back through infoBleListener, whose read and change
 * callbacks both go to handleResponse, which decodes the value, tells each registered Listener and
 * then stores it in info. bind must run first, because read returns at once while the LE service
 * or GATT service is null.
 */
package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class DeviceInfoService extends LEService {

	public enum INFO_TYPE {
		MANUFACTURER_NAME, MODEL_NUMBER, SERIAL_NUMBER, HARDWARE_REV, FIRMWARE_REV, SOFTWARE_REV, SYSTEM_ID, PNP_ID, NONE
	};

	/**
	 * Short forms become full 128-bit UUIDs through getFullUuid; 180a is the Device Information
	 * service and the 2axx values are its characteristics.
	 */
	protected final static UUID SERVICE_UUID = getFullUuid("180a");
	protected final static UUID CHAR_UUID_MANUF_NAME = getFullUuid("2a29");
	protected final static UUID CHAR_UUID_MODEL_NUMBER = getFullUuid("2a24");
	protected final static UUID CHAR_UUID_SERIAL_NUMBER = getFullUuid("2a25");
	protected final static UUID CHAR_UUID_HW_REV = getFullUuid("2a26");
	protected final static UUID CHAR_UUID_FW_REV = getFullUuid("2a27");
	protected final static UUID CHAR_UUID_SW_REV = getFullUuid("2a28");
	protected final static UUID CHAR_UUID_SYSTEM_ID = getFullUuid("2a23");
	protected final static UUID CHAR_UUID_PNP_ID = getFullUuid("2a50");

	/**
	 * Holds the last decoded value for each kind. It is filled only after listeners have been
	 * told, so getInfo called inside onInfoRead doesn't yet show the new value.
	 */
	protected HashMap<INFO_TYPE, String> info = new HashMap<INFO_TYPE, String>();

	protected List<Listener> listeners = new ArrayList<DeviceInfoService.Listener>();

	public interface Listener extends ServiceListener {
		void onInfoRead(INFO_TYPE type, String value);

		void onReadError(int status);
	}

	public HashMap<INFO_TYPE, String> getInfo() {
		return info;
	}

	/**
	 * Nothing happens for NONE, or when the device lacks the requested characteristic; no error
	 * callback is sent in those cases.
	 */
	public void read(final INFO_TYPE type) {
		if (mBluetoothLeService == null || mGattService == null) {
			return;
		}

		switch (type) {
		case MANUFACTURER_NAME:
			if (mGattService.getCharacteristic(CHAR_UUID_MANUF_NAME) != null) {
				mBluetoothLeService.readCharacteristic(mGattService
						.getCharacteristic(CHAR_UUID_MANUF_NAME));
			}
			break;
		case MODEL_NUMBER:
			if (mGattService.getCharacteristic(CHAR_UUID_MODEL_NUMBER) != null) {
				mBluetoothLeService.readCharacteristic(mGattService
						.getCharacteristic(CHAR_UUID_MODEL_NUMBER));
			}
			break;
		case SERIAL_NUMBER:
			if (mGattService.getCharacteristic(CHAR_UUID_SERIAL_NUMBER) != null) {
				mBluetoothLeService.readCharacteristic(mGattService
						.getCharacteristic(CHAR_UUID_SERIAL_NUMBER));
			}
			break;
		case HARDWARE_REV:
			if (mGattService.getCharacteristic(CHAR_UUID_HW_REV) != null) {
				mBluetoothLeService.readCharacteristic(mGattService
						.getCharacteristic(CHAR_UUID_HW_REV));
			}
			break;
		case FIRMWARE_REV:
			if (mGattService.getCharacteristic(CHAR_UUID_FW_REV) != null) {
				mBluetoothLeService.readCharacteristic(mGattService
						.getCharacteristic(CHAR_UUID_FW_REV));
			}
			break;
		case SOFTWARE_REV:
			if (mGattService.getCharacteristic(CHAR_UUID_SW_REV) != null) {
				mBluetoothLeService.readCharacteristic(mGattService
						.getCharacteristic(CHAR_UUID_SW_REV));
			}
			break;
		case SYSTEM_ID:
			if (mGattService.getCharacteristic(CHAR_UUID_SYSTEM_ID) != null) {
				mBluetoothLeService.readCharacteristic(mGattService
						.getCharacteristic(CHAR_UUID_SYSTEM_ID));
			}
			break;
		case PNP_ID:
			if (mGattService.getCharacteristic(CHAR_UUID_PNP_ID) != null) {
				mBluetoothLeService.readCharacteristic(mGattService
						.getCharacteristic(CHAR_UUID_PNP_ID));
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Text characteristics are decoded as strings from offset 0, while the binary system ID and
	 * PnP ID are turned into hex with bytesToHex. A UUID outside these eight leaves type at NONE,
	 * so callbacks for other characteristics are ignored.
	 */
	private void handleResponse(final BluetoothGattCharacteristic characteristic) {
		INFO_TYPE type = INFO_TYPE.NONE;
		String value = null;

		UUID c = characteristic.getUuid();
		if (c.equals(CHAR_UUID_MANUF_NAME)) {
			type = INFO_TYPE.MANUFACTURER_NAME;
			value = characteristic.getStringValue(0);
		} else if (c.equals(CHAR_UUID_MODEL_NUMBER)) {
			type = INFO_TYPE.MODEL_NUMBER;
			value = characteristic.getStringValue(0);
		} else if (c.equals(CHAR_UUID_SERIAL_NUMBER)) {
			type = INFO_TYPE.SERIAL_NUMBER;
			value = characteristic.getStringValue(0);
		} else if (c.equals(CHAR_UUID_HW_REV)) {
			type = INFO_TYPE.HARDWARE_REV;
			value = characteristic.getStringValue(0);
		} else if (c.equals(CHAR_UUID_FW_REV)) {
			type = INFO_TYPE.FIRMWARE_REV;
			value = characteristic.getStringValue(0);
		} else if (c.equals(CHAR_UUID_SW_REV)) {
			type = INFO_TYPE.SOFTWARE_REV;
			value = characteristic.getStringValue(0);
		} else if (c.equals(CHAR_UUID_SYSTEM_ID)) {
			type = INFO_TYPE.SYSTEM_ID;
			value = bytesToHex(characteristic.getValue());
		} else if (c.equals(CHAR_UUID_PNP_ID)) {
			type = INFO_TYPE.PNP_ID;
			value = bytesToHex(characteristic.getValue());
		}

		if (type != INFO_TYPE.NONE) {
			for (final Listener listener : listeners) {
				listener.onInfoRead(type, value);
			}
			info.put(type, value);
		}
	}

	protected BLEListener infoBleListener = new BLEListener() {

		@Override
		protected void onCharacteristicRead(
				BluetoothGattCharacteristic characteristic, int status) {
			// On failure the status goes to clearError before listeners hear of it, and nothing is
			// cached.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				handleResponse(characteristic);
			} else {
				mBluetoothLeService.clearError(status);
				for (Listener listener : listeners) {
					listener.onReadError(status);
				}
			}
		}

		@Override
		protected void onCharacteristicChanged(final BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(characteristic);

			handleResponse(characteristic);
		}
	};

	@Override
	protected void bind(final BluetoothLeService bluetoothLeService) {
		super.bind(bluetoothLeService);
		bluetoothLeService.registerListener(this.infoBleListener);
	}

	@Override
	protected void unbind() {
		// Skips the work when unbind runs twice or before bind, as the BLE listener is registered
		// only in bind.
		if (mBluetoothLeService != null) {
			mBluetoothLeService.unregisterListener(this.infoBleListener);
			super.unbind();
		}

	}

	@Override
	protected List<? extends ServiceListener> getListeners() {
		return listeners;
	}

	/**
	 * Null and duplicate listeners are ignored, so each listener is notified once per value.
	 */
	public void registerListener(Listener listener) {
		if (listener == null || listeners.contains(listener))
			return;

		listeners.add(listener);
	}

	public void unregisterListener(Listener listener) {
		if (listener == null || !listeners.contains(listener))
			return;

		listeners.remove(listener);
	}

	@Override
	protected UUID getUUID() {
		return SERVICE_UUID;
	}

	@Override
	protected UUID getNotificationsCharacteristic() {
		// This service names no notifications characteristic; its values come from explicit reads.
		return null;
	}

}
