package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.util.Log;

import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Simple queue to sequentially perform operations required with Bluetooth GATT.
 * Each action must be followed by a call to actionFinished to trigger the next
 * action.
 */
class GattActionQueue {
	private static final String TAG = GattActionQueue.class.getSimpleName();
	
	public static final UUID UUID_CLIENT_CHAR_CONFIG = getFullUuid("2902");
	
	/**
	 * Actions run on this handler's thread, so execute happens after add has returned.
	 */
	private Handler mHandler;
	/** Queue */
	private Queue<GattAction> queue = new ConcurrentLinkedQueue<GattAction>();

	/** Is there an action currently executing */
	private boolean actionInProgress;
	/** BluetoothGatt for queue */
	private final BluetoothGatt mGatt;

	public GattActionQueue(BluetoothGatt gatt, Handler handler) {
		mGatt = gatt;
		mHandler = handler;
	}

	/**
	 * Flush all queued actions
	 */
	public void flush() {
		// Drops pending actions and clears the busy flag. An action already posted to the handler
		// still runs. If its callback then calls actionFinished, the next action added after the
		// flush starts.
		queue.clear();
		actionInProgress = false;
	}
	
	/**
	 * Converts a 16-bit character UUID to 128-bit uuid
	 * @param shortUUID 16-bit character UUID
	 * @return 128-bit UUID
	 */
	public static UUID getFullUuid(final String shortUUID)
	{
		// Only 4-character inputs are accepted; any other length returns null. "2902" becomes
		// 00002902-0000-1000-8000-00805f9b34fb. Non-hex characters make UUID.fromString throw
		// IllegalArgumentException.
		if (shortUUID.length()!=4)
		{
			return null;
		}
		return UUID.fromString(String.format("0000%s-0000-1000-8000-00805f9b34fb", shortUUID));
	}

	/**
	 * Add action to the action queue
	 */
	public void add(GattAction action) {
		// if there is an action in progress, enqueue it, otherwise execute it 
		if (actionInProgress) {
			// Actions run one at a time. An add while idle runs at once and does not go through
			// the queue.
			queue.add(action);
		}
		else
		{
			executeAction(action);
		}
	}
	
	/**
	 * Execute a Gatt action
	 */
	private void executeAction(final GattAction action)
	{
		// Disconnect Action should work without a specified characteristic. 
		if (!(action instanceof DisconnectGattAction) && action.characteristic==null)
		{
			// for other actions without characteristics, just finish the action
			actionFinished();
			// A characteristic-less action is skipped by moving straight to the next one. This
			// recurses once for each skipped action in a row.
			return;
		}
		// Set before posting, so an add() that arrives before the handler runs is queued rather
		// than started alongside.
		actionInProgress = true;
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				action.execute(mGatt);
				// no descriptor write starts, so no callback will end this action
				if (action instanceof EnableIndicationGattAction && !isNotifiable(action.characteristic)) {
					actionFinished();
				}
			}
		});
	}
	
	/**
	 * An action has finished, dequeue the next action
	 */
	public void actionFinished()
	{
		// Must be called from the GATT callback of the finished operation, because BluetoothGatt
		// accepts only one outstanding operation. If no callback arrives, the flag stays set and
		// later actions wait until flush.
		actionInProgress = false;
	
		// dequeue and continue
		try
		{
			// remove() throws on an empty queue, which ends the chain and leaves the queue idle.
			executeAction(queue.remove());
		}
		catch (NoSuchElementException e)
		{
			Log.d(TAG, "Nothing to do...");
		}
	}

	/**
	 * Generic Gatt Action Item
	 */
	public abstract static class GattAction {

		/** Characteristic to execute operation on */
		protected final BluetoothGattCharacteristic characteristic;
		/** Value to write */
		protected final byte[] value;

		public GattAction(BluetoothGattCharacteristic characteristic,
				byte[] value) {
			super();
			this.characteristic = characteristic;
			this.value = value;
		}
		
		/** Execute the operation */
		abstract void execute(BluetoothGatt gatt);

	}

	/**
	 * Write to the characteristic
	 */
	public static class WriteGattAction extends GattAction {

		@Override
		void execute(BluetoothGatt gatt) {
			// writeCharacteristic sends the value stored on the characteristic, so it must be set
			// first.
			characteristic.setValue(value);
			gatt.writeCharacteristic(characteristic);
		}

		public WriteGattAction(BluetoothGattCharacteristic characteristic,
				byte[] value) {
			super(characteristic, value);
		}

		public WriteGattAction(
				BluetoothGattCharacteristic configurationWithSetValue) {
			// Uses the value already set on the characteristic at construction time.
			super(configurationWithSetValue, configurationWithSetValue.getValue());
		}
	}

	/**
	 * Read from the characteristic
	 */
	public static class ReadGattAction extends GattAction {

		@Override
		void execute(BluetoothGatt gatt) {
			gatt.readCharacteristic(characteristic);
		}

		public ReadGattAction(BluetoothGattCharacteristic characteristic) {
			super(characteristic, null);
		}
	}

	/**
	 * Enable BLE Notification for a given characteristic
	 */
	public static class EnableNotificationGattAction extends GattAction {

		@Override
		void execute(BluetoothGatt gatt) {
			// The local switch only routes notifications to the app. The remote device starts
			// sending only after its Client Characteristic Configuration descriptor (0x2902) is
			// written.
			gatt.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor descriptor = characteristic
					.getDescriptor(UUID_CLIENT_CHAR_CONFIG);
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}

		public EnableNotificationGattAction(
				BluetoothGattCharacteristic characteristic) {
			super(characteristic, null);
		}
	}

	/**
	 * Enable BLE Indication for a given characteristic
	 */
	public static class EnableIndicationGattAction extends GattAction {

		@Override
		void execute(BluetoothGatt gatt) {
			gatt.setCharacteristicNotification(characteristic, true);
			// Without the descriptor, only the local switch is set and no descriptor write is
			// issued.
			if (isNotifiable(characteristic)) {
				BluetoothGattDescriptor descriptor = characteristic
						.getDescriptor(UUID_CLIENT_CHAR_CONFIG);
				descriptor
						.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
				gatt.writeDescriptor(descriptor);
			}
		}

		public EnableIndicationGattAction(
				BluetoothGattCharacteristic characteristic) {
			super(characteristic, null);
		}
	}

	/**
	 * Helper function to check whether characteristic is notifiable
	 * 
	 * @param c
	 *            characteristic to check
	 * @return whether characteristic has a client configuration descriptor;
	 *         false if it is null
	 */
	private static boolean isNotifiable(final BluetoothGattCharacteristic c) {
		if (c==null)
		{
			return false;
		}
		return c.getDescriptor(UUID_CLIENT_CHAR_CONFIG) != null;
	}

	/**
	 * Disable BLE Notification
	 */
	public static class DisableNotificationGattAction extends GattAction {

		@Override
		void execute(BluetoothGatt gatt) {
			// Turns off local routing, then tells the remote device to stop through the
			// configuration descriptor.
			gatt.setCharacteristicNotification(characteristic, false);
			BluetoothGattDescriptor descriptor = characteristic
					.getDescriptor(UUID_CLIENT_CHAR_CONFIG);
			descriptor
					.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}

		public DisableNotificationGattAction(
				BluetoothGattCharacteristic characteristic) {
			super(characteristic, null);
		}
	}

	/**
	 * Disconnect Action
	 */
	public static class DisconnectGattAction extends GattAction {

		@Override
		void execute(BluetoothGatt gatt) {
			// The only action allowed with a null characteristic; executeAction checks for this.
			gatt.disconnect();
		}

		public DisconnectGattAction() {
			super(null, null);
		}

	}

}
