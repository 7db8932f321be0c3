/*
 * Runs one track download in the background: fetches track.linkPlay over HTTP with OkHttp, streams
 * the body into track.getLocalPath() and publishes {bytes downloaded, total bytes} pairs along the
 * way. The result is true only when the byte count written equals the response's content length.
 * An empty link, a status other than 200 or 201, a null body or any exception yields false.
 * Progress and result are handed on the main thread to the listener together with the track
 * captured in doInBackground.
 */
package com.gartadex.app.djmix.vip.download;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.gartadex.app.djmix.vip.models.Track;
import com.crashlytics.android.Crashlytics;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

public class DownloadTask extends AsyncTask<Track, Long, Boolean> {

    private DownloadListener listener;
    /**
     * Assigned in doInBackground and read in the main-thread callbacks; AsyncTask runs those only
     * after doInBackground has started, so it is set by then.
     */
    private Track track;

    DownloadTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Track... params) {
        boolean result = false;
        try {
            track = params[0];

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Connect, read and write each time out after 60 seconds.
            builder.connectTimeout(60L, TimeUnit.SECONDS);
            builder.readTimeout(60L, TimeUnit.SECONDS);
            builder.writeTimeout(60L, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();

            String linkPlay = track.linkPlay;
            // An empty link returns false without sending any request.
            if (!TextUtils.isEmpty(linkPlay)) {
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(linkPlay);
                requestBuilder.get();

                Request request = requestBuilder.build();
                Response response = client.newCall(request).execute();
                // Only 200 and 201 count as success; any other response is closed and the task
                // returns false.
                if (response.code() == HttpURLConnection.HTTP_OK || response.code() == HttpURLConnection.HTTP_CREATED) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        InputStream inputStream = null;
                        OutputStream outputStream = null;
                        try {
                            inputStream = body.byteStream();
                            byte[] buffer = new byte[4096];
                            // OkHttp reports -1 when the length is unknown, and the byte count
                            // never equals -1, so such downloads end as false.
                            long totalBytes = body.contentLength();

                            File file = new File(track.getLocalPath());
                            outputStream = new FileOutputStream(file);

                            // Lets the listener show a determinate bar at zero before any bytes
                            // arrive.
                            publishProgress(new Long[]{0L, totalBytes});

                            long byteDownloaded = 0;
                            int count = 0;
                            long progress = 0;
                            while ((count = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, count);
                                byteDownloaded += count;

                                // Integer percent, published only when it lands on a multiple of
                                // 10. Example with total 10000: after 4096 bytes progress is 40
                                // and is published; after 8192 it is 81 and is skipped. Several
                                // chunks can share one multiple, so the same step may be published
                                // more than once.
                                progress = byteDownloaded * 100 / totalBytes;
                                if (progress % 10 == 0) {
                                    publishProgress(new Long[]{byteDownloaded, totalBytes});
                                }

                                // Checked after each chunk; once cancelled, AsyncTask calls
                                // onCancelled instead of onPostExecute, so the listener never gets
                                // onDownloadComplete and the partial file remains.
                                if (isCancelled()) {
                                    return false;
                                }
                            }
                            outputStream.flush();
                            outputStream.close();

                            // A stream that ends early leaves byteDownloaded short of totalBytes
                            // and gives false.
                            result = byteDownloaded == totalBytes;
                        } catch (Exception ex) {
                            // Write errors are logged and leave result false; the finally block
                            // still closes both streams.
                            Crashlytics.logException(ex);
                        } finally {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        }
                    }
                } else {
                    response.close();
                }
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            result = false;
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // Runs on the main thread and passes the captured track with the published pair.
        listener.onDownloadProgress(track, values);
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread once doInBackground returns, but not after a cancel.
        listener.onDownloadComplete(track, result);
        super.onPostExecute(result);
    }
}
