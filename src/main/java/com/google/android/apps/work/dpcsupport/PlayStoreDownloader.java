/*
 * Fetches the Play Store APK through DownloadManager and reports progress, completion or failure
 * to one DownloadCompleteListener. downloadPlayStore checks the signature of the installed Play
 * Store to pick a download URI, enqueues the download into the app's external files directory, and
 * posts both a one-second progress poll and a ten-hour timeout to the background handler. The
 * completion broadcast is also moved onto that handler, so the result check, the poll, the timeout
 * and the final callback all run on it. The downloadFinished flag lets only the first of success,
 * failure or timeout reach the listener and trigger cleanup.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Downloads Play Store if needed.
 */
class PlayStoreDownloader extends BroadcastReceiver {

  /**
   * Appended to the external files directory path, so the APK lands in a subfolder that
   * downloadPlayStore creates with mkdirs before enqueueing.
   */
  static final String PLAY_STORE_LOCAL_DOWNLOAD_PATH =
      "/dpcsupport_download_cache/play-store.apk";

  static final Uri PLAY_STORE_PROD_URI =
      Uri.parse(
          "https://play.google.com/managed/downloadManagingApp?identifier=o1u2mkmd6taq");

  static final Uri PLAY_STORE_DEBUG_URI =
      Uri.parse(
          "https://play.google.com/managed/downloadManagingApp?identifier=ljhflno0k3nm");

  private static final IntentFilter DOWNLOAD_COMPLETE_INTENT_FILTER =
      new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

  /**
   * Ten hours, which is 36,000,000 ms, counted from just before the download is enqueued.
   */
  static final long PLAY_STORE_DOWNLOAD_TIMEOUT_MS =
      TimeUnit.MILLISECONDS.convert(10, TimeUnit.HOURS);

  private final DownloadManager downloadManager;
  private final Context context;
  private final Handler backgroundHandler;
  private final PackageManager packageManager;

  /**
   * Set by the first call to success or fail; it ends the progress loop and turns every later
   * result into a no-op.
   */
  private boolean downloadFinished;
  /**
   * Boxed so it can be null before enqueueing and again after cleanup; while it is null,
   * processCompletedDownload ignores every broadcast.
   */
  private Long downloadId;
  private File downloadedFile;
  private DownloadCompleteListener listener;

  PlayStoreDownloader(Context context, Handler backgroundHandler) {
    this.context = context;
    this.backgroundHandler = backgroundHandler;
    downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    packageManager = context.getPackageManager();
  }

  void downloadPlayStore(final DownloadCompleteListener listener) {
    this.listener = listener;
    // Registered before the URI check because a failure there goes through fail, whose cleanup
    // unregisters this receiver.
    context.registerReceiver(this, DOWNLOAD_COMPLETE_INTENT_FILTER);

    Uri downloadUrl = getPlayStoreDownloadUri();
    if (downloadUrl == null) {
      return;
    }

    activateTimeout();

    String externalFilesDir = String.valueOf(context.getApplicationContext().getExternalFilesDir(null));
    String localDownloadPath = externalFilesDir + PLAY_STORE_LOCAL_DOWNLOAD_PATH;
    downloadedFile = new File(localDownloadPath);
    // DownloadManager requires the destination directory to exist before it can write the file.
    downloadedFile.getParentFile().mkdirs();

    DownloadManager.Request request =
        new DownloadManager.Request(downloadUrl)
            .setDestinationUri(Uri.fromFile(downloadedFile))
            .setVisibleInDownloadsUi(false)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
    downloadId = downloadManager.enqueue(request);
    // Each run reschedules itself one second later, so the poll ends only when downloadFinished is
    // set.
    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {

        if (downloadFinished) {
          return;
        }

        float progress = getDownloadProgress();
        listener.onProgressChange(progress);
        backgroundHandler.postDelayed(this, 1000 /* one second */);
      }
    });
  }

  /**
   * Verifies that the containing package is the Play Store, and there is a valid provisioning uri
   * for this signing certificate. If so, returns the uri.
   */
  private Uri getPlayStoreDownloadUri() {
    Signature[] signatures;
    try {
      signatures = packageManager.getPackageInfo(
          "com.android.vending", PackageManager.GET_SIGNATURES).signatures;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("dpcsupport", "Play Store was not installed", e);
      fail(WorkingEnvironmentCallback.Error.PLAY_STORE_NOT_FOUND);
      return null;
    }

    // Returns on the first signature that matches either key, checking the release key before the
    // debug key; if no signature matches, the mismatch error is reported and the null return stops
    // downloadPlayStore.
    for (Signature sig : signatures) {
      if (sig.equals(Constants.PLAY_STORE_RELEASE_KEY)) {
        return PLAY_STORE_PROD_URI;
      } else if (sig.equals(Constants.PLAY_STORE_DEBUG_KEY)) {
        return PLAY_STORE_DEBUG_URI;
      }
    }

    Log.e("dpcsupport", "No matching Play Store signature found.");
    fail(WorkingEnvironmentCallback.Error.PLAY_STORE_SIGNATURE_MISMATCH);
    return null;
  }

  private void processCompletedDownload(Long id) {
    // The broadcast fires for every DownloadManager download, and the id is -1 when the extra is
    // missing, so only this instance's download gets through; after cleanup downloadId is null and
    // no id matches.
    if (!id.equals(downloadId)) {
      return;
    }

    Cursor c = null;
    int status;
    int reason;
    try {
      c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
      // Only the first row is read, since filtering by a single id gives at most one.
      c.moveToFirst();

      status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
      reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
    } finally {
      if (c != null) {
        c.close();
      }
    }

    // Any other status, including pending or paused, is reported as a download failure, and the
    // reason code is logged.
    if (status != DownloadManager.STATUS_SUCCESSFUL) {
      Log.e("dpcsupport", "Download failed with reason " + reason + ".");
      fail(WorkingEnvironmentCallback.Error.PLAY_STORE_DOWNLOAD_FAILED);
      return;
    }

    InputStream inputStream = null;
    try {
      inputStream = new FileInputStream(downloadedFile);
      Log.i("dpcsupport", "Completed Play Store download.");
    } catch (IOException e) {
      Log.e("dpcsupport", "Failed to open play store apk", e);
      fail(WorkingEnvironmentCallback.Error.PLAY_STORE_DOWNLOAD_FAILED);
      return;
    }

    // The stream is handed over open, and closing it is left to whoever handles onComplete.
    success(inputStream);
  }

  /**
   * Sets a timeout on the entire download which, if reached, will trigger a failure.
   */
  private void activateTimeout() {
    // Fires once after the timeout; if the download has already finished, fail returns without
    // effect.
    backgroundHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        fail(WorkingEnvironmentCallback.Error.PLAY_STORE_DOWNLOAD_TIMEOUT);
      }
    }, PLAY_STORE_DOWNLOAD_TIMEOUT_MS);
  }

  private void cleanup() {
    Log.i("dpcsupport", "Cleanup Play Store download");
    context.unregisterReceiver(this);

    if (downloadId != null) {
      // Runs after the listener callback, so the listener already has its stream when the
      // DownloadManager entry is removed.
      downloadManager.remove(downloadId);
      downloadId = null;
    }
  }

  private void success(InputStream inputStream) {
    if (downloadFinished) {
      return;
    }
    downloadFinished = true;
    listener.onComplete(inputStream);
    cleanup();
  }

  private void fail(WorkingEnvironmentCallback.Error error) {
    if (downloadFinished) {
      return;
    }
    downloadFinished = true;
    listener.onFailure(error);
    cleanup();
  }

  @Override
  public void onReceive(Context context, final Intent intent) {
    // Moves result handling onto the background handler so it shares a thread with the poll and
    // the timeout, which also read and set downloadFinished.
    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        processCompletedDownload(
            intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
      }
    });
  }

  interface DownloadCompleteListener {

    void onProgressChange(float progress);

    void onComplete(InputStream playstoreApk);

    void onFailure(WorkingEnvironmentCallback.Error error);
  }

  private float getDownloadProgress() {
    DownloadManager.Query q = new DownloadManager.Query();
    q.setFilterById(downloadId);
    Cursor c = null;
    float progress;
    try {
      c = downloadManager.query(q);
      c.moveToFirst();

      int bytesDownloaded = c.getInt(c.getColumnIndex(
          DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
      int bytesTotal = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
      // The total size may be unknown at first and reported as -1, which gives 0 here; for
      // example, 25 of 100 bytes gives 0.25.
      progress = (bytesTotal > 0)
        ? (float) bytesDownloaded / bytesTotal
        : 0;

    } finally {
      if (c != null) {
        c.close();
      }
    }
    // Clamps a negative ratio to 0.
    return progress < 0 ? 0 : progress;
  }
}
