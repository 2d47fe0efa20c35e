package com.ixmezo.melodysmart;

/**
 * Common interface for Services Listeners.
 */
public interface ServiceListener {


    /**
     * Called when connected state has changed.
     */
    void onConnected(boolean connected);

}
