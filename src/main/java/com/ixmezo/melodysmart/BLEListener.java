/*
 * Base class for connection callbacks whose methods default to empty bodies, so a subclass
 * overrides only the events it needs. BatteryService subclasses it and registers the instance with
 * BluetoothLeService.
 */
package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.List;

abstract class BLEListener {
	private static final String TAG = BLEListener.class.getSimpleName();

	protected void onDeviceConnected() {
	}

	/**
	 * Only this default has behaviour: it logs non-NO_ERROR errors, such as code 19 logged as the
	 * remote disconnection message followed by [19]. An override that skips super loses this log.
	 */
	protected void onDeviceDisconnected(BLEError err) {
		if (err.getType() != BLEError.Type.NO_ERROR) {
			Log.d(TAG,"Error on disconnection: " + err.getMessage() + "[" + err.getCode() + "]");
		}
	}

	protected void onServicesDiscovered(List<BluetoothGattService> gattServices, int bondState, int status) {
	}

	protected void onCharacteristicRead(
			BluetoothGattCharacteristic characteristic, int status) {
	}

	protected void onCharacteristicChanged(
			BluetoothGattCharacteristic characteristic) {
	}

	protected void onCharacteristicWrite(
			BluetoothGattCharacteristic characteristic, int status) {
	}
	
	protected void onDescriptorWrite(BluetoothGattDescriptor descriptor,
			int status) {
	}

	/**
	 * The two onDescriptorWrite overloads are separate methods, so overriding one leaves calls to
	 * the other on the empty default.
	 */
	protected void onDescriptorWrite(BluetoothGattDescriptor descriptor,
			int status, boolean enabled) {
	}

	protected void onDescriptorRead(BluetoothGattDescriptor descriptor,
			int status) {
	}

	protected void onBondStateChanged(int state) {
	}
}
