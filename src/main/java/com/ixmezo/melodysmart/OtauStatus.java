package com.ixmezo.melodysmart;

/**
 * Class to report the Otau update current status.
 */
public class OtauStatus {


    /**
     * Possible results of an OTAU update.
     * <ul>
     * <li>Completed successfully</li>
     * <li>Failed to complete</li>
     * </ul>
     */
    public enum Result {COMPLETED, FAILED}


    /**
     * Possible errors of an OTAU update.
     * An error code and an informative message is provided together.
     */
    public enum Error {
        /**
         * The OTAU image could not be downloaded.
         */
        DOWNLOAD_FAILED(-1, "could not download the OTAU image. Please check your connection is working.", false),

        /**
         * The provided OTAU image is not valid.
         */
        INVALID_OTAU_FILES(-2, "provided OTAU image is not correct. Please, download the list of OTAU images and restart OTAU.", false),

        /**
         * The device could not be read from or connected to. This might be caused by one of the next reasons:
         * <ul>
         * <li>The Melody Smart device is far or out of reach.</li>
         * <li>There is some temporary issue with the Bluetooth connection.</li>
         * <li>Pairing: the user has cancelled pairing, has not accepted a new pairing or it has
         * not been possible.</li>
         * </ul>
         */
        DEVICE_TIMEOUT(-3, "could not read from or connect to the Melody Smart device. Please reconnect and restart OTAU. If the error persist, try remove any bonding with your Melody Smart device, turn the bluetooth off and on again and reconnect.", true),

        /**
         * Something fatal occurred while trying to pair to the
         * Melody Smart Device.
         */
        PAIRING_FAILED(-4, "could not pair to the Melody Smart device. Please make sure to accept the incomming pairing request", true),

        /**
         * The device is already bonded but there was a problem with the link keys.
         */
        BONDING_FAILED(-5, "the Melody Smart device is bonded but there was a problem with the link keys. Please remove bonding, reconnect and restart OTAU", true),

        /**
         * There are no errors to report! :)
         */
        NO_ERROR(0, "No error", false);

        /**
         * Failures carry negative codes and NO_ERROR is 0, so a code below zero always means a
         * failure.
         */
        private int code;
        private String message;
        private boolean needsReconnection;


        private Error(int code, String msg, boolean needsReconnection) {
            this.code = code;
            this.message = msg;
            this.needsReconnection = needsReconnection;
        }


        /**
         * Returns the error message.
         *
         * @return error message.
         */
        public String getMessage() {
            return message;
        }


        /**
         * Returns the error code.
         *
         * @return error code.
         */
        public int getCode() {
            return code;
        }


        /**
         * Returns whether the DK needs reconnection in order to retry the OTAU.
         *
         * @return <code>true</code> if the DK needs reconnection, <code>false</code> otherwise
         */
        public boolean needsReconnection() {
            // Only DEVICE_TIMEOUT, PAIRING_FAILED and BONDING_FAILED set this to true; the other
            // errors can be retried without reconnecting.
            return needsReconnection;
        }
    }


    /**
     * Enumeration to represent the sequence of status in an OTAU update.
     */
    protected enum State {
        /**
         * didConnectInOtauMode checks each state by name, not by ordinal, so reordering these does
         * not change its result. A new state must be added to that check if it belongs to OTA
         * Update mode.
         */
        NONE, PREPARE_IMAGE, CHECKSUM, READ_CSKEYS, RECONNECTING, BONDING, BOOTLOADER_VERSION, PROGRESS, COMPLETED, FAILED;

        /**
         * Shows whether the DK has connected in OTA Update mode or not.
         * This depends on the current state.
         *
         * @return <code>true</code> if the DK is working in OTA Update mode, or <code>false</code> otherwise.
         */
        protected boolean didConnectInOtauMode() {
            // NONE through RECONNECTING return false. BONDING onward, including both end states,
            // return true.
            return this == State.BONDING || this == State.BOOTLOADER_VERSION || this == State.PROGRESS || this == State.COMPLETED || this == State.FAILED;
        }
    }

}
