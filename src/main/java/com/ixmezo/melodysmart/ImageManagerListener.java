package com.ixmezo.melodysmart;

import java.util.List;

/**
 * Listener to be notified when the firmware image list has been downloaded.
 */
public interface ImageManagerListener {
	/**
	 * The image list has been downloaded from the server.
	 * 
	 * @param releases
	 *            the available releases
	 */
	public void onListDownloaded(List<OtauRelease> releases);
}
