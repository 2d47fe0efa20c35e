/*
 * Keeps per-device data keyed by an address string, held in a Hashtable and mirrored by Java
 * serialization to a file in the app's private files directory. open loads the file through
 * createDatabase, or writes an empty table to a new file when none exists. put changes the table
 * and then rewrites the whole file, while get reads only the in-memory table. clear deletes the
 * file and starts over from an empty table.
 */
package com.ixmezo.melodysmart;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

public class DeviceDatabase {
	/**
	 * Serializable so the whole Hashtable, values included, can be written with
	 * ObjectOutputStream; both fields are of serializable types.
	 */
	public static class DeviceData implements Serializable {
		private int[] mBluetoothAddress;
		private Integer mXtalTrim;

		public DeviceData(final int[] bluetoothAddress,
				final Integer xtalTrim) {
			this.mBluetoothAddress = bluetoothAddress;
			this.mXtalTrim = xtalTrim;
		}

		public int[] getBluetoothAddress() {
			return mBluetoothAddress;
		}

		/**
		 * Unboxes the stored Integer, so data saved with a null trim throws NullPointerException
		 * here.
		 */
		public int getXtaltrim() {
			return mXtalTrim;
		}
	}

	private static final String TAG = DeviceDatabase.class.getSimpleName();

	private Hashtable<String, DeviceData> mDatabase;

	private Context mContext;
	private String mFilename;

	private DeviceDatabase(final Context context, final String filename,
			final Hashtable<String, DeviceData> database) {
		this.mFilename = filename;
		this.mContext = context;
		this.mDatabase = database;

	}

	/**
	 * Returns the table read from the file when it exists, or else writes the given table to a new
	 * file and returns it. A read, write or class-loading error is logged and the given, normally
	 * empty, table comes back instead.
	 */
	private static Hashtable<String, DeviceData> createDatabase(
			final Context context,
			final String filename, final Hashtable<String, DeviceData> hashtable) {
		try {
			final File file = new File(context.getFilesDir(), filename);

			if (file.exists()) {
				final FileInputStream in = new FileInputStream(file);
				try {
					final ObjectInputStream ois = new ObjectInputStream(in);

					@SuppressWarnings("unchecked")
					final Hashtable<String, DeviceData> database = (Hashtable<String, DeviceData>) ois
							.readObject();
					ois.close();
					return database;
				} finally {
					in.close();
				}
			} else {

				// Writing the table at once means the next open finds a readable file rather than
				// creating it again.
				file.createNewFile();
				final ObjectOutputStream oos = new ObjectOutputStream(
						new FileOutputStream(file));
				oos.writeObject(hashtable);
				oos.close();
			}
		} catch (final IOException e) {
			Log.e(TAG,
					"[DeviceDB#createDatabase] Couldn't read/write from the device database: "
							+ e.getMessage());
		} catch (final ClassNotFoundException e) {
			Log.e(TAG,
					"[DeviceDB#createDatabase] Couldn't load device database :"
							+ e.getMessage());
		}
		return hashtable;
	}

	public static DeviceDatabase open(final Context context,
			final String filename) {
		return new DeviceDatabase(context, filename, createDatabase(context,
				filename, new Hashtable<String, DeviceData>()));
	}

	/**
	 * Replaces the file's contents with the full current table; nothing is appended.
	 */
	private void write() throws FileNotFoundException, IOException {
		final ObjectOutputStream oos = new ObjectOutputStream(
				new FileOutputStream(new File(this.mContext.getFilesDir(),
						this.mFilename)));
		oos.writeObject(this.mDatabase);
		oos.close();
	}

	/**
	 * Returns true only when the file was rewritten; on false the table holds what it held before
	 * the call.
	 */
	public boolean put(final String btAddress, final DeviceData deviceData) {
		boolean success = false;

		// The entry is added before writing so that the serialized file includes it. If the write
		// fails, the finally block puts back the entry it replaced, or removes it if there was none.
		final DeviceData previous = mDatabase.put(btAddress, deviceData);
		try {
			write();
			success = true;
		} catch (final FileNotFoundException e) {
			Log.w(TAG,
					"[DeviceDB#put] Device database file not found : "
							+ e.getMessage()
							+ ". Try to open the database again.");
			mDatabase.remove(btAddress);
		} catch (final IOException e) {
			Log.w(TAG,
					"[DeviceDB#put] Could not write to the database : "
							+ e.getMessage());
		} finally {
			if (!success)
			{
				mDatabase.remove(btAddress);
				if (previous != null) mDatabase.put(btAddress, previous);
			}
		}
		Log.d(TAG,
				String.format("Saved device data for bluetooth address: %s",
						btAddress));
		return success;
	}

	public DeviceData get(final String btAddress) {
		return mDatabase.get(btAddress);
	}

	/**
	 * With the file gone, createDatabase takes its create branch, writing an empty table to a
	 * fresh file and returning it as the new table.
	 */
	public void clear() {
		final File file = new File(this.mContext.getFilesDir(), this.mFilename);
		file.delete();
		this.mDatabase = createDatabase(this.mContext, this.mFilename,
				new Hashtable<String, DeviceData>());
	}
}
