/*
 * Reports the battery level from the standard Bluetooth Battery Service to registered Listeners.
 * bind registers an internal BLEListener with BluetoothLeService. From then on, a change
 * notification or a successful read of the level characteristic is decoded from its first byte and
 * passed to every Listener in registration order. read() only sends the request, and the level
 * arrives later through that same callback, so a read needs bind first.
 */
package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BatteryService extends LEService {
	private static final UUID SERVICE_UUID = LEService.getFullUuid("180f");
	private final static UUID CHAR_UUID_BATTERY_LEVEL = LEService.getFullUuid("2a19");
	/**
	 * Nulls and duplicates are kept out by registerListener, so each Listener is called once per
	 * level event.
	 */
	protected List<Listener> listeners = new ArrayList<Listener>();
	private BLEListener batteryBleListener = new BLEListener() {
		@Override
		protected void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
			// Events for every other characteristic are ignored.
			if (characteristic.getUuid().equals(CHAR_UUID_BATTERY_LEVEL)) {
				// The level is the unsigned byte at offset 0, so a raw byte 0x64 gives 100 and
				// 0xFF gives 255, never a negative value.
				int level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				for(Listener listener : listeners) {
					listener.onBatteryLevelChanged(level);
				}
			}
		}

		// Reads and notifications are handled identically, so listeners cannot tell which one
		// produced a level. A failed read reports none.
		@Override
		protected void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(CHAR_UUID_BATTERY_LEVEL)) {
				int level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				for(Listener listener : listeners) {
					listener.onBatteryLevelChanged(level);
				}
			}
		}
	};

	@Override
	protected void bind(BluetoothLeService bluetoothLeService) {
		super.bind(bluetoothLeService);
		bluetoothLeService.registerListener(batteryBleListener);
	}

	@Override
	protected void unbind() {
		// If nothing is bound, unbind does nothing, and super.unbind is skipped as well.
		if (mBluetoothLeService != null) {
			mBluetoothLeService.unregisterListener(batteryBleListener);
			super.unbind();
		}
	}

	@Override
	protected UUID getUUID() {
		return SERVICE_UUID;
	}

	@Override
	protected UUID getNotificationsCharacteristic() {
		return CHAR_UUID_BATTERY_LEVEL;
	}

	@Override
	protected List<? extends ServiceListener> getListeners() {
		return listeners;
	}

	public void registerListener(Listener listener) {
		if ((listener != null) && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unregisterListener(Listener listener) {
		if ((listener != null) && listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	public void read() {
		
		// If there is no GATT service, or it lacks the level characteristic, read returns quietly
		// and no Listener is ever called.
		if (mGattService == null)
			return;
		
		BluetoothGattCharacteristic batteryLevel = mGattService
				.getCharacteristic(CHAR_UUID_BATTERY_LEVEL);

		if (batteryLevel != null) {
			// The result comes back through batteryBleListener.onCharacteristicRead, which only
			// receives it if bind has registered that listener.
			mBluetoothLeService.readCharacteristic(batteryLevel);
		}
	}

	/**
	 * Extends ServiceListener so that getListeners can hand these to the base class as generic
	 * service listeners.
	 */
	public interface Listener extends ServiceListener {
		void onBatteryLevelChanged(int level);
	}
}
