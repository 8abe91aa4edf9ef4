/*
 * Hosts the React component "brarovik", passes status-bar icon switches to MyHandler as message 1
 * for true or 0 for false, and begins the APK install once request 10001 is answered.
 */
package com.brarovik;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
  private MyHandler mHandler = new MyHandler(this);

  @Override
  protected String getMainComponentName() {
    return "brarovik";
  }

  public void setStatusBarDarkIcon(Boolean enable) {
    mHandler.sendEmptyMessage(enable ? 1 : 0);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 10001)
      DownloadApk.beginInstall();
  }
}
