/*
 * Logs download progress from a Google API media downloader and reports completion with a fixed
 * message.
 */
package com.dorvavan.dailybhajans;

import android.util.Log;

import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;

public class FileDownloadProgressListener implements
        MediaHttpDownloaderProgressListener {
    @Override
    public void progressChanged(MediaHttpDownloader downloader) {
        switch (downloader.getDownloadState()) {
            case MEDIA_IN_PROGRESS:
                // getProgress gives the fraction done, from 0 to 1.
                Log.v("dlprogress", "dlprogress Download is in progress: "
                        + downloader.getProgress());
                break;
            case MEDIA_COMPLETE:
                View.header2("Download is Complete!");
        }
    }
}
