package com.ixmezo.melodysmart;

/**
 * Internal listener for over-the-air update events.
 */
interface InternalOtauListener {
	/**
	 * Keys have been read from the device.
	 */
	public void onKeysRead();

	/**
	 * Bootloader version has been read from the device.
	 * 
	 * @param version
	 *            bootloader version.
	 */
	public void onBootloaderVersionRead(int version);

	/**
	 * Bootloader is available.
	 */
	public void onBootLoaderAvailable();

	/**
	 * OTAU service is available.
	 */
	public void onOtauServiceAvailable();

	/**
	 * Firmware image has been prepared.
	 */
	public void onImagePrepared();
}
