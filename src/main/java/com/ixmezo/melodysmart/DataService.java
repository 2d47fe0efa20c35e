/*
 * Wraps the data characteristic of the Melody service. bind hooks a private BLEListener into
 * BluetoothLeService that forwards changes of that characteristic to this class's listeners. send
 * writes through the service's action queue, and unbind removes the hook. The overrides give
 * LEService the service UUID, the characteristic that notifies and the listener list.
 */
package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Free-format data both ways over one characteristic in the Melody service: writes go to it, and
 * its notifications come back through Listener#onReceived.
 */
public class DataService extends LEService {

	protected final static UUID CHAR_UUID_DATA = UUID
			.fromString("06d1e5e7-79ad-4a71-8faa-373789f7d93c");

	protected List<Listener> listeners = new ArrayList<Listener>();

	private BLEListener dataBleListener = new BLEListener() {
		@Override
		protected void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
			// The BLEListener sees the changes of every characteristic, so all but the data
			// characteristic are ignored here.
			if (characteristic.getUuid().equals(CHAR_UUID_DATA)) {
				for (Listener listener : listeners) {
					listener.onReceived(characteristic.getValue());
				}
			}
		}
	};

	@Override
	protected void bind(BluetoothLeService bluetoothLeService) {
		super.bind(bluetoothLeService);
		bluetoothLeService.registerListener(dataBleListener);
	}

	@Override
	protected void unbind() {
		// Calling unbind before bind does nothing.
		if (mBluetoothLeService != null) {
			mBluetoothLeService.unregisterListener(dataBleListener);
			super.unbind();
		}
	}

	/**
	 * Writes at most 20 bytes; a longer packet, or one sent before the data characteristic is
	 * found, is refused and nothing is written.
	 */
	public boolean send(byte[] data) {
		// 20 bytes are sent; 21 return false without writing anything.
		if (data.length > 20 || mGattService == null) {
			return false;
		}

		BluetoothGattCharacteristic c = mGattService.getCharacteristic(CHAR_UUID_DATA);
		if (c == null) {
			return false;
		}
		// The write is only queued, so true means it was accepted and not that it was delivered.
		mBluetoothLeService.writeCharacteristic(c, data);
		return true;
	}

	public interface Listener extends ServiceListener {
		void onReceived(byte[] data);
	}

	@Override
	protected UUID getUUID() {
		return MELODY_SERVICE_UUID;
	}

	@Override
	protected UUID getNotificationsCharacteristic() {
		return CHAR_UUID_DATA;
	}

	@Override
	protected List<? extends ServiceListener> getListeners() {
		return listeners;
	}

	public void registerListener(Listener listener) {
		// Null listeners and duplicates are ignored.
		if (listener == null || listeners.contains(listener))
			return;

		listeners.add(listener);
	}

	public void unregisterListener(Listener listener) {
		if (listener == null || !listeners.contains(listener))
			return;

		listeners.remove(listener);
	}
}
