/*
 * Carries I2C transfers through one characteristic of the Melody service. writeData and readData
 * build a short packet and hand it to send, which writes it through the bound BluetoothLeService.
 * Replies arrive as changes on the same characteristic, and bleListener passes them to
 * handleReply, which splits off a status byte and gives the data to each Listener.
 */
package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class I2CService extends LEService {

	protected final static UUID I2C_UUID_DATA = UUID
			.fromString("eb718970-adca-11e3-aca6-425861b86ab6");

	private static String TAG = I2CService.class.getSimpleName();

	/**
	 * Set in the address byte to mark a read; writeData sends the address unchanged.
	 */
	private static byte I2C_READ_BIT = 0x01;

	@Override
	protected void bind(final BluetoothLeService bluetoothLeService) {
		super.bind(bluetoothLeService);
		bluetoothLeService.registerListener(this.bleListener);
	}

	@Override
	protected void unbind() {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.unregisterListener(this.bleListener);
			super.unbind();
		}
	}

	private BLEListener bleListener = new BLEListener() {

		@Override
		protected void onCharacteristicChanged(
				final BluetoothGattCharacteristic characteristic) {
			if (characteristic.getUuid().equals(I2C_UUID_DATA)) {
				handleReply(characteristic.getValue());
			}
		}

	};

	/**
	 * The packet is the address byte followed by the data, so 19 data bytes make a 20-byte packet.
	 * True means only that the packet was handed to send, which still drops it silently when the
	 * service isn't bound.
	 */
	public boolean writeData(final byte[] data, final byte deviceAddress) {
		if (data.length > 19) {
			return false;
		}

		byte[] packet = new byte[data.length + 1];
		packet[0] = deviceAddress;
		System.arraycopy(data, 0, packet, 1, data.length);

		send(packet);

		return true;
	}

	/**
	 * Read from I2C Device
	 * 
	 * @param writePortion
	 *            bytes written before reading
	 * @param deviceAddress
	 *            I2C device address
	 * @param length
	 *            number of bytes to read
	 * @return whether the request was sent
	 */
	public boolean readData(final byte[] writePortion,
			final byte deviceAddress, final byte length) {
		// The limits keep the packet within 20 bytes. Example: address 0x50, length 4 and write
		// portion {0x00} give the packet {0x51, 0x04, 0x00}.
		if (length > 19 || writePortion.length > 18) {
			return false;
		}

		byte[] packet = new byte[2 + writePortion.length];
		packet[0] = (byte) (deviceAddress | I2C_READ_BIT);
		packet[1] = length;
		System.arraycopy(writePortion, 0, packet, 2, writePortion.length);

		send(packet);
		
		return true;
	}

	private void handleReply(final byte[] packet) {
		String message = "";
		for (byte c : packet) {
			message += String.format("%02x", c);
		}
		Log.d(TAG, "Received I2C packet: " + message);

		// A first byte of 0x00 means success and the rest is data, so a 1-byte reply gives empty
		// data and an empty packet throws at packet[0].
		final boolean success = packet[0] == 0x00;
		byte[] data = new byte[packet.length - 1];

		System.arraycopy(packet, 1, data, 0, data.length);

		for (Listener listener : listeners) {
			listener.handleReply(success, data);
		}
	}

	public void send(byte[] data) {
		// This guard and the one below drop the packet without any error or callback.
		if (mGattService == null) {
			return;
		}
		String message = "";
		for (byte c : data) {
			message += String.format("%02x", c);
		}
		Log.d(TAG, "Sending I2C packet : " + message);

		BluetoothGattCharacteristic c = mGattService
				.getCharacteristic(I2C_UUID_DATA);
		if (c == null) {
			return;
		}
		mBluetoothLeService.writeCharacteristic(c, data);
	}

	public interface Listener extends ServiceListener {
		public void handleReply(boolean success, byte[] data);
	}

	protected List<Listener> listeners = new ArrayList<I2CService.Listener>();

	@Override
	protected UUID getUUID() {
		return MELODY_SERVICE_UUID;
	}

	@Override
	protected UUID getNotificationsCharacteristic() {
		return I2C_UUID_DATA;
	}

	@Override
	protected List<? extends ServiceListener> getListeners() {
		return listeners;
	}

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
}
