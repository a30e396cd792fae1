package com.mivelor.manager;

/**
 * Interface of listener to the events from {@link ComManager}
 */
public
interface EventListener{
    /**
     * Handle events from {@link ComManager}.
     * @param message event type
     * @param matchName match camera name
     * @param lastFrame image data (can be null)
     */
    void handleCommEvents(int message, String matchName, byte[] lastFrame);
}
