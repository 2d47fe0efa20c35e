package com.ixmezo.melodysmart;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.DataInputStream;
import java.io.EOFException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ImageManager {
	@SuppressWarnings("unused")
	private static final String TAG = ImageManager.class.getSimpleName();

	protected static final String baseUrlString = System.getProperty("melodysmart.otau.url", "https://firmware.example/melody_smart_otau/");
	protected static final String manifestSuffix = "manifest.json";

	private OtauListFile otauListFile;
	private ArrayList<ImageManagerListener> listeners = new ArrayList<ImageManagerListener>();

	@SuppressWarnings("unused")
	private byte[] fwData;

	public void registerListener(ImageManagerListener listener) {
		if (listener == null || listeners.contains(listener))
			return;

		listeners.add(listener);
	}

	public void unregisterListener(ImageManagerListener listener) {
		if (listener == null || !listeners.contains(listener))
			return;
		
		listeners.remove(listener);
	}

	public String getBaseURL() {
		return baseUrlString;
	}

	public String getManifestFileName() {
		return manifestSuffix;
	}

	/**
	 * Fetches and parses the manifest on a background thread. Listeners are notified afterwards
	 * through onPostExecute, only when the list was fetched and parsed.
	 */
	public void downloadList() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					Gson gson = new Gson();
					// Decodes with the platform default charset, which is UTF-8 on Android.
					String json = new String(
							downloadFile(baseUrlString + manifestSuffix));
					otauListFile = gson.fromJson(json, OtauListFile.class);

					// releases without their own keyfile use the default one
					for (OtauRelease release : otauListFile.getReleases())
					{
						// A null keyfile and an empty one are treated alike.
						if (release.getKeyfile()==null || release.getKeyfile().isEmpty())
						{
							release.setKeyfile(otauListFile.getDefaultKeyfile());
						}
					}

				} catch (Exception e) {
					// Any network or parse failure is printed, and no list is reported.
					e.printStackTrace();
					otauListFile = null;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// onPostExecute runs on the main thread, so listeners may update UI directly.
				if (otauListFile == null)
					return;
				for (ImageManagerListener listener : listeners)
					listener.onListDownloaded(otauListFile.getReleases());
			}
		}.execute();
	}

	@SuppressWarnings("resource")
	private byte[] downloadFile(final String urlString) throws Exception {
		List<Byte> data = new ArrayList<Byte>();
		DataInputStream in = null;
		Exception failure = null;
		try {
			URL url = new URL(urlString);

			in = new DataInputStream(url.openStream());

			// read until the end of the stream
			while (true) {
				data.add(in.readByte());
			}
		} catch (EOFException ex) {

		} catch (Exception e) {
			failure = e;
		}

		try {
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// a download that broke off is a failure, not a shorter file
		if (failure != null) {
			throw failure;
		}

		// Unboxes the collected List<Byte> into a plain array.
		byte[] array = new byte[data.size()];
		int i = 0;
		for (Byte b : data) {
			array[i++] = b;
		}

		return array;
	}

}
