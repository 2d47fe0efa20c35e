package com.ixmezo.melodysmart;

public interface OtauListener {
    /**
     * Called whenever the OTA progress is changing.
     */
    void onOtauProgressChanged(int progress);

    /**
     * Called whenever the OTA has finished. The parameters will indicate
     * whether it finished with success or error.
     */
    void onOtauFinished(OtauStatus.Result result, OtauStatus.Error error);

    /**
     * Called with the version parts after the device version is read.
     */
    void onDeviceVersionRead(int major, int minor, int build);
}
