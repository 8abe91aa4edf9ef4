/*
 * Downloads an APK into the public Downloads folder with the system DownloadManager and then
 * launches the package installer for it. All state is static and shared. downloadAPK stores the
 * context, file name, callbacks and task id. A broadcast receiver reacts to download completion by
 * querying that task's status, and a successful download flows into installAPK and then
 * beginInstall. When the download provider is disabled, the URL is opened in an external viewer
 * instead and neither callback is invoked. A second downloadAPK call overwrites the stored
 * callbacks and task id.
 */
package com.brarovik;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;

import java.io.File;

public class DownloadApk {
  private static DownloadManager mDownloadManager;
  private static Long mTaskId;
  private static Callback mCbSuccess;
  private static Callback mCbFailure;
  private static String mApkName = "";
  private static ReactContext mContext;

  /**
   * Fires for any finished download; checkDownloadStatus narrows the check to mTaskId.
   */
  private static BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      checkDownloadStatus();
    }
  };

  /**
   * Reports false when the system download provider is disabled in any listed way or its state
   * can't be read, which makes downloadAPK fall back to opening the URL.
   */
  private static boolean isDownloadManagerAvailable(Context context) {
    try {
      int state = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");

      // DISABLED_UNTIL_USED is also checked from API 18 (JELLY_BEAN_MR2) onward.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        return !(state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
          || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
          || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED);
      }

      return !(state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER);
    } catch (Exception e) {
      return false;
    }
  }

  public static void downloadAPK(ReactContext context, String url, String destFileName, Callback cbSuccess, Callback cbFailure) {
    mApkName = destFileName;
    mContext = context;
    mCbSuccess = cbSuccess;
    mCbFailure = cbFailure;

    String destinationPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
      + File.separator + destFileName;
    File file = new File(destinationPath);

    // Deletes any earlier file of the same name so the download lands at exactly destFileName, the
    // path checkDownloadStatus rebuilds to find it.
    if (file.exists())
      file.delete();

    if (!isDownloadManagerAvailable(mContext)) {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setData(Uri.parse(url));
      mContext.startActivity(intent);

      return;
    }

    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
    request.setAllowedOverRoaming(true);
    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
    // The MIME type is looked up from the file extension in the URL.
    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
    request.setMimeType(mimeType);
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
    request.setVisibleInDownloadsUi(true);
    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, destFileName);

    mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    mTaskId = mDownloadManager.enqueue(request);

    // Registered after enqueue and unregistered only when the task reaches success or failure.
    context.registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
  }

  private static void checkDownloadStatus() {
    DownloadManager.Query query = new DownloadManager.Query();
    query.setFilterById(mTaskId);

    Cursor c = mDownloadManager.query(query);

    if (c.moveToFirst()) {
      int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

      switch (status) {
        // Unfinished states leave the receiver registered to wait for the next broadcast.
        case DownloadManager.STATUS_PAUSED:
        case DownloadManager.STATUS_RUNNING:
        case DownloadManager.STATUS_PENDING:
          break;
        case DownloadManager.STATUS_SUCCESSFUL:
          mContext.unregisterReceiver(mReceiver);
          // Success is reported before installation starts, so it fires even if installAPK then
          // returns early because the file is missing.
          mCbSuccess.invoke();

          String destinationPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
            + File.separator + mApkName;

          installAPK(new File(destinationPath));

          break;
        case DownloadManager.STATUS_FAILED:
          mContext.unregisterReceiver(mReceiver);
          mCbFailure.invoke();
          break;
        default:
          break;
      }
    }
    c.close();
  }


  private static Uri mUri;

  private static void installAPK(File file) {
    if (!file.exists())
      return;

    // Stays true below Android 8.0, where no install-permission check is made.
    boolean isAllGranted = true;

    //Android 7.0以上要使用FileProvider
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      String packageName = mContext.getPackageName();
      // On Android 7.0 and above the file is shared through a FileProvider whose authority is the
      // package name plus ".provider", which must match the provider declared in the app manifest.
      mUri = FileProvider.getUriForFile(mContext, packageName + ".provider", file);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        isAllGranted = mContext.getPackageManager().canRequestPackageInstalls();
        if (!isAllGranted) {
          // When install permission is missing, mUri stays set so that beginInstall, which is
          // public, can be called later to continue once permission is granted.
          ActivityCompat.requestPermissions(mContext.getCurrentActivity(), new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 10001);
        }
      }
    } else {
      mUri = Uri.fromFile(file);
    }

    if (isAllGranted)
      beginInstall();
  }

  /**
   * Starts the installer for the stored URI once, then clears it; with no pending URI it does
   * nothing.
   */
  public static void beginInstall() {
    if (mUri == null)
      return;

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(mUri, "application/vnd.android.package-archive");
    // Read permission lets the installer open the FileProvider URI; NEW_TASK is needed because the
    // start comes from a non-activity context.
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
    mContext.startActivity(intent);
    mUri = null;
  }
}
