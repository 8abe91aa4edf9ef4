/*
 * Checks the remaining modules: IntentModule's activity starts and its sync method; UpdateModule's
 * download and install path; UtilModule's settings screen, exit, QR decoding, notch check, status
 * bar, Base64 and signatures; and the time picker. started takes the activity starts one at a time
 * from the shadow application, and callbacks append their arguments to answers. The download
 * helper does the download service's part: it checks where the request saves the APK, creates that
 * file, sets the request's status and sends the completion broadcast.
 */
package com.brarovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.JavaModuleWrapper;
import com.facebook.react.bridge.ModuleHolder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import strongdog.qiang.timepicker.TimePicker;

/**
 * Native graphics mode gives real Bitmap pixels and PNG encoding, which the QR test needs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilTest extends Host {
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Object[]> answers = new ArrayList<>();

  private Intent started() {
    // Takes the next started activity, or null when none is left.
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void intentModuleOpensActivities() throws Exception {
    IntentModule intents = module("IntentModule");
    intents.startActivityFromJS(MainActivity.class.getName(), "mark", "by class");
    Intent intent = started();
    assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals("by class", intent.getStringExtra("mark"));
    // Same extra key, but this intent is built from an action instead of a class.
    intents.startActivityFromJSByAction("com.brarovik.SOME_ACTION", "mark", "by action");
    intent = started();
    assertEquals("com.brarovik.SOME_ACTION", intent.getAction());
    assertEquals("by action", intent.getStringExtra("mark"));
    // As the bridge sees it: only a sync method's return value reaches JS.
    Object desc = new JavaModuleWrapper(null, IntentModule.class.getName(), new ModuleHolder(intents))
        .getMethodDescriptors().stream()
        .filter(d -> "isSupportPermissionDesc".equals(ReflectionHelpers.getField(d, "name"))).findFirst().get();
    // JavaModuleWrapper builds the method descriptors the bridge sends to JS. This method must be
    // typed "sync", and calling it returns true here.
    assertEquals("sync", ReflectionHelpers.getField(desc, "type"));
    assertEquals(true, ((Method) ReflectionHelpers.getField(desc, "method")).invoke(intents));
  }

  /** updateApk to Downloads/app.apk, the download service's part, and two completion broadcasts. */
  private File download(int status) throws Exception {
    // On a device the public Downloads folder lies in external storage; Robolectric keeps them apart.
    ShadowEnvironment.setExternalStorageDirectory(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
    // FileProvider caches each authority's roots for the life of the process, which a test is.
    ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    // With this package installed, updateApk goes through DownloadManager; the failure test
    // disables it and gets a browser intent instead.
    PackageInfo provider = new PackageInfo();
    provider.packageName = "com.android.providers.downloads";
    shadowOf(app.getPackageManager()).installPackage(provider);
    ((UpdateModule) module("UpdateModule")).updateApk("http://127.0.0.1/app.apk", "app.apk",
        a -> answers.add(new Object[] {"ok"}), a -> answers.add(new Object[] {"failed"}));
    // The request checked here is the first one the shadow download manager received.
    ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE));
    DownloadManager.Request request = dm.getRequest(0);
    File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "app.apk");
    // The destination must be app.apk in the public Downloads folder.
    assertEquals(apk.getPath(), ((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).getDestination().getPath());
    apk.getParentFile().mkdirs();
    // An empty file is put where the download would land, so the install step has something to
    // point at.
    new FileOutputStream(apk).close();
    ((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).setStatus(status);
    // The broadcast is sent twice, and the looper is idled after each so the receiver runs.
    for (int i = 0; i < 2; i++) {
      app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
      shadowOf(Looper.getMainLooper()).idle();
    }
    return apk;
  }

  private static void assertInstalls(Intent intent) {
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("application/vnd.android.package-archive", intent.getType());
    // The content URI is built by FileProvider under the authority com.brarovik.provider, with the
    // download root and the file name.
    assertEquals("content://com.brarovik.provider/download/app.apk", intent.getData().toString());
  }

  @Test
  public void updateInstallsAtOnceWhenAllowed() throws Exception {
    // When installs are allowed, the install intent is the next activity started after a
    // successful download.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    download(DownloadManager.STATUS_SUCCESSFUL);
    assertEquals("ok", answers.get(0)[0]);
    assertInstalls(started());
  }

  @Test
  public void updateInstallsAfterThePermissionAnswer() throws Exception {
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    download(DownloadManager.STATUS_SUCCESSFUL);
    // When they are not, a permission request with code 10001 starts first, and MainActivity
    // begins the install when that request is answered.
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started().getAction()); // no install yet
    assertEquals(10001, shadowOf(activity).getLastRequestedPermission().requestCode);
    activity.onRequestPermissionsResult(10001, new String[] {"android.permission.REQUEST_INSTALL_PACKAGES"},
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertInstalls(started());
  }

  @Test
  public void failedDownloadAndBrowserWithoutDownloadManager() throws Exception {
    // A failed status reaches the failure callback and starts nothing.
    download(DownloadManager.STATUS_FAILED);
    assertEquals("failed", answers.get(0)[0]);
    assertNull(started());

    // With the downloads provider disabled, updateApk opens the URL in a view intent instead, and
    // the null callbacks are accepted on that path.
    app.getPackageManager().setApplicationEnabledSetting("com.android.providers.downloads",
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    ((UpdateModule) module("UpdateModule")).updateApk("http://127.0.0.1/new.apk", "new.apk", null, null);
    Intent browser = started();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("http://127.0.0.1/new.apk", browser.getDataString());
  }

  @Test
  public void settingsScreenAndExit() {
    UtilModule util = module("UtilModule");
    util.goToMySettings();
    Intent intent = started();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
    // The data is "package:" followed by the app's package name.
    assertEquals("package:com.brarovik", intent.getDataString());
    util.exitApp();
    // exitApp kills the app's own process.
    assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
  }

  @Test
  public void decodeQrCodeImage() throws Exception {
    // A 200×200 QR matrix for "bind:12345" is painted pixel by pixel, black where set and white
    // elsewhere, beside an all-white image.
    BitMatrix matrix = new QRCodeWriter().encode("bind:12345", BarcodeFormat.QR_CODE, 200, 200);
    Bitmap qr = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
    Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
    for (int x = 0; x < 200; x++)
      for (int y = 0; y < 200; y++) {
        qr.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        blank.setPixel(x, y, 0xFFFFFFFF);
      }
    File qrFile = new File(app.getCacheDir(), "qr.png");
    File blankFile = new File(app.getCacheDir(), "blank.png");
    qr.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(qrFile));
    blank.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(blankFile));

    UtilModule util = module("UtilModule");
    util.decodeQRCodeFromImageFile("file://" + qrFile.getPath(), 200, answers::add);
    util.decodeQRCodeFromImageFile(blankFile.getPath(), 200, answers::add);
    util.decodeQRCodeFromImageFile("/no/such.png", 200, answers::add);
    // Each answer is a success flag followed by the decoded text or an error message.
    assertEquals("true bind:12345", answers.get(0)[0] + " " + answers.get(0)[1]);
    assertEquals(false, answers.get(1)[0]);
    assertTrue(((String) answers.get(1)[1]).startsWith("在图片中没有检测到二维码"));
    assertTrue(((String) answers.get(2)[1]).startsWith("图片加载失败"));
  }

  /**
   * Sets the brand and returns the first argument of the latest hasNotch answer.
   */
  private Object notch(String brand) {
    ShadowBuild.setBrand(brand);
    ((UtilModule) module("UtilModule")).hasNotch(answers::add);
    return answers.get(answers.size() - 1)[0];
  }

  @Test
  public void notchByBrand() {
    // The OPPO feature and the MIUI notch property are both set. With these, OPPO and Xiaomi
    // answer true, HUAWEI and vivo answer false, and samsung answers "unknown".
    shadowOf(app.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
    ShadowSystemProperties.override("ro.miui.notch", "1");
    assertEquals(true, notch("OPPO"));
    assertEquals(true, notch("Xiaomi"));
    assertEquals(false, notch("HUAWEI"));
    assertEquals(false, notch("vivo"));
    assertEquals("unknown", notch("samsung"));
  }

  @Test
  public void darkStatusBarIcons() {
    UtilModule util = module("UtilModule");
    View decor = activity.getWindow().getDecorView();
    util.setStatusBarDarkIcon(true);
    // The change is applied on the main looper, so the looper is idled before the decor view's
    // flags are read.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    util.setStatusBarDarkIcon(false);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
  }

  /**
   * Upper-case hex MD5 of the UTF-8 bytes, two digits per byte, the form the signatures are
   * compared in.
   */
  private static String md5Hex(String s) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
      hex.append(String.format("%02X", b));
    return hex.toString();
  }

  @Test
  public void base64AndRequestSignatures() throws Exception {
    UtilModule util = module("UtilModule");
    util.encodeBase64("风筝 kite", answers::add);
    assertEquals(Base64.getEncoder().encodeToString("风筝 kite".getBytes("UTF-8")), answers.get(0)[0]);

    // The expected help signature sorts the key=value pairs (amount before uid), drops the part
    // without "=", joins them with "&", appends "&HELP_REQUEST_SIGN_KEY", Base64-encodes the
    // result and takes its MD5 hex. An empty share input leaves only "&SHARE_SIGN_KEY".
    util.getSignForHelpRequest("uid=7&amount=3&bad", answers::add);
    util.getSignForShare("", answers::add);
    Base64.Encoder b64 = Base64.getEncoder();
    assertEquals(md5Hex(b64.encodeToString("amount=3&uid=7&HELP_REQUEST_SIGN_KEY".getBytes("UTF-8"))), answers.get(1)[0]);
    assertEquals(md5Hex(b64.encodeToString("&SHARE_SIGN_KEY".getBytes("UTF-8"))), answers.get(2)[0]);
  }

  @Test
  public void timePickerCallsBackWithThePickedTime() {
    ((TimepickerModule) module("TimepickerModule")).showTimepicker(9, 30, answers::add);
    // The picker is the first child of the dialog's custom area, and it opens at 9:30.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    TimePicker picker = (TimePicker) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    assertEquals(9, picker.getHour());
    assertEquals(30, picker.getMinute());
    picker.setTime(18, 45);
    // Pressing the positive button calls back, after a looper idle, with the hour and the minute
    // as two arguments.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("18:45", answers.get(0)[0] + ":" + answers.get(0)[1]);
  }
}
