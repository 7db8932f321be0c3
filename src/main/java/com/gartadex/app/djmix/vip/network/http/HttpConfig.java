/*
 * Holds the media type used when building request bodies for the JSON sync calls.
 */
package com.gartadex.app.djmix.vip.network.http;

import okhttp3.MediaType;

public class HttpConfig {
    /**
     * Sync request bodies are JSON text.
     */
    public static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
}
