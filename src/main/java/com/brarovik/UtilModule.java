/*
 * Helpers exposed to JavaScript: opening this app's system settings page, reading a QR code from
 * an image file, detecting a display notch per device brand, switching the status bar icon colour,
 * Base64 encoding, computing request signatures and killing the process. Results go back through
 * callbacks. Both signature methods share getSign, which builds a sorted query string, appends a
 * key name, Base64-encodes the result and hashes it with getMD5.
 */
package com.brarovik;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Pair;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class UtilModule extends MyReactJavaModule {
    private ReactApplicationContext mReactContext;
    /**
     * Holds the last value applied to MainActivity, so repeated calls with the same value can be
     * skipped.
     */
    private Boolean mPrevDarkIcon = false;

    UtilModule(ReactApplicationContext reactContext) {
        super(reactContext);

        mReactContext = reactContext;
    }

    @ReactMethod
    public void goToMySettings() {
        Activity act = mReactContext.getCurrentActivity();

        if (act != null) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + mReactContext.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            act.startActivity(intent);
        }
    }

    @ReactMethod
    public void decodeQRCodeFromImageFile(String file, int width, Callback callback) {
        try {
            String path = file.replaceFirst("file\\:\\/\\/", "");
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The sample size comes from the width hint: ratio = width/200, at least 1. Above 2 it
            // is rounded down to a power of two. For example, width 1000 gives ratio 5; the loop
            // grows v to 8 and halving gives 4. Width 500 gives ratio 2, used as is, and width 100
            // gives 1.
            int ratio = Math.max((int)(width / 200.0), 1);

            if (ratio > 2) {
                int v = 1;

                while (v <= ratio) {
                    v *= 2;
                }

                v /= 2;
                options.inSampleSize = v;
            } else {
                options.inSampleSize = ratio;
            }
            Bitmap bmp = BitmapFactory.decodeFile(path, options);

            if (bmp != null) {
                int w = bmp.getWidth();
                int h = bmp.getHeight();
                // All pixels of the downsampled bitmap are copied as ARGB ints for ZXing's
                // luminance source.
                int[] pixels = new int[w * h];
                String qrcode = "";

                bmp.getPixels(pixels, 0, w, 0, 0, w, h);

                RGBLuminanceSource source = new RGBLuminanceSource(w, h, pixels);
                HybridBinarizer binarizer = new HybridBinarizer(source);
                BinaryBitmap binaryBitmap = new BinaryBitmap(binarizer);

                List<BarcodeFormat> decodeFormats = new ArrayList<>(1);
                decodeFormats.add(BarcodeFormat.QR_CODE);

                // The hints restrict decoding to QR codes and read the payload as UTF-8.
                Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
                hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
                hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

                QRCodeReader reader = new QRCodeReader();

                try {
                    Result result = reader.decode (binaryBitmap, hints);
                    qrcode = result.getText();

                    // Success passes true with the decoded text. Every failure passes false with a
                    // user-facing message: one per ZXing exception, one for an image that cannot
                    // be decoded, and a catch-all for anything else thrown, such as a null file
                    // argument.
                    callback.invoke(true, qrcode);
                } catch (NotFoundException e) {
                    callback.invoke(false, "在图片中没有检测到二维码，" +
                                           "请确认选择的是需要绑定的小米手机的亲情守护功能导出的二维码图片。");
                } catch (ChecksumException e) {
                    callback.invoke(false, "二维码校验错误，" +
                                           "请确认选择的是需要绑定的小米手机的亲情守护功能导出的二维码图片。");
                } catch (FormatException e) {
                    callback.invoke(false, "二维码格式错误，" +
                                           "请确认选择的是需要绑定的小米手机的亲情守护功能导出的二维码图片。");
                }
            } else {
                callback.invoke(false, "图片加载失败，" +
                                       "请确认选择的是需要绑定的小米手机的亲情守护功能导出的二维码图片。");
            }
        } catch (Exception e) {
            callback.invoke(false, "处理失败，" +
                                   "请确认选择的是需要绑定的小米手机的亲情守护功能导出的二维码图片。");
        }
    }

    @ReactMethod
    public void hasNotch(Callback callback) {
        // Only the brand string is checked, ignoring case. Three brands are probed through
        // reflection on vendor classes and one through a system feature flag. Any other brand gets
        // the string "unknown" instead of a boolean, so JavaScript must handle both types.
        String manufacturer = Build.BRAND;
        ClassLoader cls = mReactContext.getClassLoader();

        if (manufacturer.equalsIgnoreCase("HUAWEI") ||
            manufacturer.equalsIgnoreCase("HONOR")) {
            boolean res;
            try {
                Class HwNotchSizeUtil = cls.loadClass("com.huawei.android.util.HwNotchSizeUtil");
                Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");

                // hasNotchInScreen is called as a static method, so the receiver argument is
                // ignored.
                res = (Boolean)get.invoke(HwNotchSizeUtil);
            } catch (Exception e) {
                callback.invoke(false);
                return;
            } catch (Throwable e) {
                callback.invoke(false);
                throw e;
            }
            callback.invoke(res);
        } else if (manufacturer.equalsIgnoreCase("Xiaomi")) {
            boolean res;
            try {
                Class SystemProperties = cls.loadClass("android.os.SystemProperties");
                Method get = SystemProperties.getMethod("getInt", String.class, int.class);

                // Reads the property through SystemProperties.getInt with a default of 0; a value
                // of 1 means a notch.
                res = ((Integer)get.invoke(null, "ro.miui.notch", 0)) == 1;
            } catch (Exception e) {
                callback.invoke(false);
                return;
            } catch (Throwable e) {
                callback.invoke(false);
                throw e;
            }
            callback.invoke(res);
        } else if (manufacturer.equalsIgnoreCase("vivo")) {
            boolean res;
            try {
                Class Ft = cls.loadClass("android.util.FtFeature");
                Method get = Ft.getMethod("isFeatureSupport", int.class);

                res = ((Boolean)get.invoke(null, 0x20));
            } catch (Exception e) {
                callback.invoke(false);
                return;
            } catch (Throwable e) {
                callback.invoke(false);
                throw e;
            }
            callback.invoke(res);
        } else if (manufacturer.equalsIgnoreCase("OPPO")) {
            PackageManager pm = mReactContext.getPackageManager();
            boolean res = pm.hasSystemFeature("com.oppo.feature.screen.heteromorphism");
            callback.invoke(res);
        } else {
            callback.invoke("unknown");
        }
    }

    @ReactMethod
    public void setStatusBarDarkIcon(Boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Calls with an unchanged value return early. mPrevDarkIcon updates only after
            // MainActivity has applied the value, so a call made while no activity exists is tried
            // again on the next call.
            if (enable != mPrevDarkIcon) {
                Activity act = mReactContext.getCurrentActivity();

                if (act != null) {
                    ((MainActivity)act).setStatusBarDarkIcon(enable);
                    mPrevDarkIcon = enable;
                }
            }
        }
    }

    @ReactMethod
    public void encodeBase64(String str, Callback callback) {
        // NO_WRAP keeps the output on one line, with no inserted newlines.
        byte[] bytes = Base64.encode(getBytes(str), Base64.NO_WRAP);

        try {
            callback.invoke(new String(bytes, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            callback.invoke("");
        }
    }

    @ReactMethod
    public void getSignForHelpRequest(String str, Callback callback) {
        getSign(str, "HELP_REQUEST_SIGN_KEY", callback);
    }

    @ReactMethod
    public void getSignForShare(String str, Callback callback) {
        getSign(str, "SHARE_SIGN_KEY", callback);
    }

    /**
     * Builds the signature input from the key=value pairs in str, sorted by key and joined with &,
     * then adds "&" and the token name. For example, "b=2&a=1" with SHARE_SIGN_KEY becomes
     * "a=1&b=2&SHARE_SIGN_KEY", which is Base64-encoded without wrapping and hashed by getMD5.
     */
    private void getSign(String str, String token, Callback callback) {
        StringBuilder sb = new StringBuilder();
        boolean firstOne = true;

        // An empty str yields just "&" followed by the token.
        if (!str.isEmpty()) {
            List<Pair> req = new ArrayList<>();
            String[] es = str.split("&");

            for (String e : es) {
                String[] kv = e.split("=");

                // Entries without a value, such as "k" or "k=", are dropped. For "a=b=c", only "b"
                // is kept as the value.
                if (kv.length > 1) {
                    req.add(Pair.create(kv[0], kv[1]));
                }
            }

            if (req.size() > 1) {
                // Keys compare with String.compareTo, so uppercase sorts before lowercase.
                // Collections.sort is stable, so duplicate keys keep their input order.
                Collections.sort(req, new Comparator<Pair>() {
                    @Override
                    public int compare(Pair o1, Pair o2) {
                        String s1 = (String)o1.first;
                        String s2 = (String)o2.first;

                        return s1.compareTo(s2);
                    }
                });
            }

            for (Pair p : req) {
                if (!firstOne) {
                    sb.append("&");
                }

                sb.append(p.first.toString());
                sb.append("=");
                sb.append(p.second.toString());

                firstOne = false;
            }
        }

        sb.append("&");
        sb.append(token);

        byte[] base64 = Base64.encode(getBytes(sb.toString()), Base64.NO_WRAP);
        String md5 = getMD5(base64);

        callback.invoke(md5);
    }

    public static byte[] getBytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Falls back to the platform default charset only if UTF-8 is unsupported.
            return text.getBytes();
        }
    }

    /**
     * The digest is read as a positive BigInteger and formatted as 32 uppercase hex digits with
     * leading zeros kept, so a digest starting with byte 0x0A yields "0A…" rather than "A…". Any
     * exception returns null.
     */
    public static String getMD5(byte[] data) {
        try {
            //Create Digest for give text using MD5 Algo:
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] md5Bytes = md.digest(data);

            //Convert Digest to a BigNumber:
            BigInteger hashNumber = new BigInteger(1, md5Bytes);

            // Convert message digest into hex value:
            return String.format("%1$032X", hashNumber);
        }
        catch (Exception ex) {
            return null;
        }
    }

    @ReactMethod
    public void exitApp() {
        // Kills this app's own process at once; no activity lifecycle callbacks run first.
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

    @Override
    public String getName() {
        return "UtilModule";
    }
}
