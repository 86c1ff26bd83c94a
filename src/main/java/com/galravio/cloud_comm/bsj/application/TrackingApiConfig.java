/*
 * Holds the tracking server's base URL, read once when the class loads; it is null if the property
 * is unset.
 */
package com.galravio.cloud_comm.bsj.application;

public class TrackingApiConfig {

    // The tracking server's base URL comes from the setting tracking.http.url.
    public static final String TRACKING_HTTP_URL = System.getProperty("tracking.http.url");
}
