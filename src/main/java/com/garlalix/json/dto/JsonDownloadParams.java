/*
 * Settings for one caching run, fixed at construction. The main screen builds it either as
 * background with no progress bar or as the reverse, with 15000 and 30000 ms timeouts.
 */
package com.garlalix.json.dto;

/**
 * How one JsonDataCacher run downloads: in the background or with the progress bar, and its
 * connect and read timeouts in ms.
 */
public class JsonDownloadParams {

    private final boolean backgroundImageCaching;
    /**
     * Independent of the background flag; nothing here keeps the two flags from both being true or
     * both false.
     */
    private final boolean displayProgressBar;
    private final int connectTimeout;
    private final int readTimeOut;

    public JsonDownloadParams(boolean backgroundImageCaching, boolean displayProgressBar, int connectTimeout, int readTimeOut) {
        this.backgroundImageCaching = backgroundImageCaching;
        this.displayProgressBar = displayProgressBar;
        this.connectTimeout = connectTimeout;
        this.readTimeOut = readTimeOut;
    }

    public boolean isBackgroundImageCaching() {
        return backgroundImageCaching;
    }

    public boolean isDisplayProgressBar() {
        return displayProgressBar;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeOut() {
        return readTimeOut;
    }
}
