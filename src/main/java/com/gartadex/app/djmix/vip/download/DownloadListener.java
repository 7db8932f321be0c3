/*
 * Callbacks a download reports through: byte progress, then its outcome.
 */
package com.gartadex.app.djmix.vip.download;

import com.gartadex.app.djmix.vip.models.Track;

public interface DownloadListener {
    void onDownloadProgress(Track track, Long... progress);

    void onDownloadComplete(Track track, Boolean result);
}
