package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This service contains a special characteristic to allow free-format raw data transfer
 * both ways. This can be used as a terminal service.
 */
public class RemoteCommandsService extends LEService {

	/**
	 * The UUID of the remote commands characteristic.
	 *
	 * @see Listener#handleReply(byte[])
	 */
	protected static final UUID CHAR_UUID_REMOTE_COMMANDS = UUID.fromString("818ae306-9c5b-448d-b51a-7add6a5d314d");
	protected List<Listener> listeners = new ArrayList<>();

	/**
	 * Send a command by using the command characteristic.
	 * The replies are received in {@link Listener#handleReply(byte[])}
	 *
	 * @param command the command to run
	 * @return <code>true</code> if command was successfully transferred to the DK, or <code>false</code> otherwise.
	 */
	public boolean send(String command) {
		BluetoothGattCharacteristic remoteCommandCharacteristic = mGattService == null ? null : mGattService.getCharacteristic(CHAR_UUID_REMOTE_COMMANDS);

		// Up to 19 characters plus the carriage return sent below, 20 in all. A null command
		// throws here, and a longer one is refused without writing.
		if (command.length() <= 19 && remoteCommandCharacteristic != null) {

			// add terminal character
			command += '\r';

			// A true result only means the write was handed to mBluetoothLeService. Any answer
			// comes later through Listener#handleReply.
			mBluetoothLeService.writeCharacteristic(remoteCommandCharacteristic, command.getBytes());
			return true;
		} else {
			return false;
		}
	}


	/**
	 * @return the {@link UUID} of the remote commands service.
	 */
	@Override
	protected UUID getUUID() {
		// Remote commands share the Melody service UUID. Only the characteristic UUID tells them
		// apart.
		return MELODY_SERVICE_UUID;
	}


	/**
	 * @return the UUID of the characteristic which ask for enabling notifications.
	 */
	@Override
	protected UUID getNotificationsCharacteristic() {
		return CHAR_UUID_REMOTE_COMMANDS;
	}


	/**
	 * Returns the listeners.
	 *
	 * @return the list of registered listeners.
	 */
	@Override
	protected List<? extends ServiceListener> getListeners() {
		return listeners;
	}


	/**
	 * Register a listener for remote commands related events.
	 *
	 * @param listener the listener to add.
	 */
	public void registerListener(Listener listener) {
		// Null and already registered listeners are ignored, so each listener gets each reply
		// once.
		if (listener != null)
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
	}


	/**
	 * Removes a registered listener for remote commands.
	 *
	 * @param listener the listener to remove.
	 */
	public void unregisterListener(Listener listener) {
		if (listener != null)
			if (listeners.contains(listener)) {
				listeners.remove(listener);
			}
	}


	/**
	 * Binds the {@link RemoteCommandsService} to the given {@link BluetoothLeService}.
	 * It automatically attaches the {@link BLEListener} to the {@link BluetoothLeService}.
	 *
	 * @param service the {@link BluetoothLeService} where the service is provided from.
	 */
	@Override
	protected void bind(BluetoothLeService service) {
		// super.bind runs first, then bleListener starts receiving characteristic changes.
		super.bind(service);
		service.registerListener(bleListener);
	}


	/**
	 * Unbinds the {@link RemoteCommandsService} from its {@link BluetoothLeService}, if any.
	 * It automatically detaches the {@link BLEListener} from the {@link BluetoothLeService}.
	 */
	@Override
	protected void unbind() {
		// Does nothing when no BluetoothLeService is bound. bleListener is detached before
		// super.unbind runs.
		if (mBluetoothLeService != null) {
			mBluetoothLeService.unregisterListener(bleListener);
			super.unbind();
		}
	}


	/**
	 * Interface definition for a callback to be invoked when remote commands are
	 * received.
	 */
	public interface Listener extends ServiceListener {

		/**
		 * A reply from the command line has arrived.
		 * This method is called when notifications have arrived to the Central.
		 *
		 * @param reply the reply as an array of bytes.
		 */
		void handleReply(byte[] reply);
	}

	private BLEListener bleListener = new BLEListener() {

		/**
		 * Detect when data has changed in the remote commands characteristic.
		 */
		@Override
		protected void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {

			// Changes on any other characteristic are ignored.
			if (characteristic.getUuid().equals(CHAR_UUID_REMOTE_COMMANDS)) {

				// The list is walked directly, so a listener must not register or unregister
				// listeners from inside handleReply.
				for (Listener listener : listeners) {
					listener.handleReply(characteristic.getValue());
				}
			}
		}
	};


}
