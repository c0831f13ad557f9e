/*
 * Static helpers shared across the app: a device label, APK install through the system installer,
 * hex and MD5 strings (used by ImageUtils for cache file names), soft keyboard control, date and
 * time strings, dp/px conversion, and one shared styled Toast. Most helpers reach the application
 * through BaseApp.sInst, so they need that instance set before they are called.
 */
package milo.android.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.TimeZone;

import milo.android.app.base.BaseApp;
import milo.android.app.base.Global;
import milo.android.app.bshi.R;

/** The Class Utils. */
public class Utils {
  /**
   * Gets the device id.
   *
   * @return the device id
   */
  public static String getDeviceId() {
    // Builds a "manufacturer-model" label, using "Unknown" for either part when the build field is
    // null.
    String manufacturer = (Build.MANUFACTURER == null) ? "Unknown" : Build.MANUFACTURER;
    String model = (Build.MODEL == null) ? "Unknown" : Build.MODEL;
    return String.format("%s-%s", manufacturer, model);
  }

  /**
   * Returns false when the file does not exist or the activity cannot be started, because
   * exceptions are swallowed. Success only means the installer screen was launched, not that
   * installation finished.
   */
  public static boolean sysInstall(String dstFile) {
    boolean ret = false;
    File file = new File(dstFile);
    if (file.exists()) {
      try {
        Intent intent = new Intent();

        // 加载APK文件
        intent.setDataAndType(
            Uri.fromFile(new File(dstFile)), "application/vnd.android.package-archive");
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        BaseApp.sInst.startActivity(intent);
        ret = true;
      } catch (Exception e) {
      }
    }
    return ret;
  }

  /**
   * Each byte becomes two lowercase hex digits, with a leading zero below 0x10: 0x0A gives "0a"
   * and -1 gives "ff". A null array gives the empty string.
   */
  public static String bytesToHexString(byte[] bytes) {
    if (null != bytes) {
      StringBuffer sb = new StringBuffer();
      for (byte b : bytes) {
        int val = (b & 0xFF);
        if (val < 0x10) {
          sb.append("0");
        }
        sb.append(Integer.toHexString(val));
      }
      return sb.toString();
    }

    return "";
  }

  /**
   * Returns the 32-character hex MD5 of the string, or null for null input. str.getBytes() uses
   * the platform default charset, so non-ASCII input hashes by that encoding. If MD5 is
   * unavailable, the empty buffer is returned as "".
   */
  public static String md5(String str) {
    if (null == str) {
      return null;
    }
    StringBuffer sb = new StringBuffer();
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      byte[] digest = md5.digest(str.getBytes());
      sb.append(bytesToHexString(digest));
    } catch (NoSuchAlgorithmException ignore) {
    }

    return sb.toString();
  }

  /** 隐藏软键盘 */
  public static void hideIME(Activity ctx) {
    // Without a focused view there is no window token to hide the keyboard from, so nothing
    // happens.
    View v = ctx.getCurrentFocus();
    if (null != v) {
      final InputMethodManager imm =
          (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
  }

  /** 隐藏软键盘 */
  public static void hideIME(final Activity act, View v) {
    final InputMethodManager imm =
        (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
  }

  /** 显示软键盘 */
  public static void showIME(final View vv, final Activity ctx) {
    // A null view falls back to the Activity's focused view; if nothing has focus, the keyboard is
    // not shown.
    View v = vv;
    if (null == v) {
      v = ctx.getCurrentFocus();
      if (null == v) {
        return;
      }
    }

    InputMethodManager imm =
        (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
  }

  /**
   * 时间显示格式。
   *
   * @param time 时间戳，单位毫秒。
   */
  public static String getDisplayTime3(long time) {
    Calendar c = Calendar.getInstance();
    c.setTimeZone(TimeZone.getDefault());
    c.setTimeInMillis(time);
    return String.format(
        "%4d-%02d-%02d %02d:%02d:%02d",
        c.get(Calendar.YEAR),
        c.get(Calendar.MONTH) + 1,
        c.get(Calendar.DAY_OF_MONTH),
        c.get(Calendar.HOUR_OF_DAY),
        c.get(Calendar.MINUTE),
        c.get(Calendar.SECOND));
  }

  /**
   * 日期显示格式。
   *
   * @param time 时间戳，单位毫秒。
   */
  public static String getDisplayTime(long time) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(time);
    return String.format(
        "%4d-%02d-%02d",
        c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
  }

  /**
   * 时间显示格式。
   *
   * @param time 时间戳，单位毫秒。
   */
  public static String getDisplayTime2(long time) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(time);
    // The hour is padded with a space, not a zero, so 9:05 prints as " 9:05".
    return String.format("%2d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
  }

  /**
   * is Release version.
   *
   * @return : true : release version , false : beta version or alpha version
   */
  public static boolean isRelease() {
    return BaseApp.sInst.getResources().getBoolean(R.bool.release);
  }

  /**
   * Checks if is simulator.
   *
   * @return true, if is simulator
   */
  public static boolean isSimulator() {
    TelephonyManager telmgr =
        (TelephonyManager) BaseApp.sInst.getSystemService(Context.TELEPHONY_SERVICE);
    String deviceID = telmgr.getDeviceId();

    // A match on the fixed device id, or an operator name equal to "Android" ignoring case, counts
    // as a simulator.
    boolean isEmulator = "000000000000000".equalsIgnoreCase(deviceID);
    if (!isEmulator) {
      String op = telmgr.getNetworkOperatorName();
      if (null != op && op.equalsIgnoreCase("Android")) {
        isEmulator = true;
      } else {
        isEmulator = false;
      }
    }

    return isEmulator;
  }

  public static int dip2px(float dpValue) {
    // Multiplies by the screen density and rounds: at density 1.5, 10dp gives 15px. px2dip divides
    // instead.
    return Math.round(Global.sDensity * dpValue);
  }

  public static int px2dip(float pxValue) {
    return Math.round(pxValue / Global.sDensity);
  }

  public static boolean emptyString(String s) {
    return null == s || 0 == s.length();
  }

  // ///////////////////////////////////////////////////////////////////
  // UI 相关操作
  // ///////////////////////////////////////////////////////////////////

  static Toast toast;

  public static void toast(final int id) {
    toast(BaseApp.sInst.getString(id));
  }

  public static void toast(final int id, final int duration) {
    toast(BaseApp.sInst.getString(id), duration);
  }

  public static void toast(final String msg) {
    toast(msg, Toast.LENGTH_SHORT);
  }

  public static void toast(final String msg, final int duration) {
    // All Toast work runs later on BaseApp.gHandler's thread, not on the caller's thread.
    BaseApp.gHandler.post(
        new Runnable() {
          public void run() {
            if (Utils.toast == null) {
              Utils.toast = new Toast(BaseApp.sInst);
            }
            Utils.toast.setDuration(duration);
            TextView tv = new TextView(BaseApp.sInst);
            tv.setText(msg);
            tv.setTextColor(Color.WHITE);
            tv.setPadding(20, 16, 20, 16);
            // A fresh TextView with the app's toast background is set as the view each time, and
            // the toast is shown centred, 100px below the middle.
            tv.setBackgroundResource(R.drawable.xml_bg_toast);
            tv.setGravity(Gravity.CENTER);
            Utils.toast.setView(tv);
            Utils.toast.setGravity(Gravity.CENTER, 0, 100);
            Utils.toast.show();
          }
        });
  }

  /**
   * 键盘显示
   *
   * @param view
   */
  public static void showSoftBoard(View view) {
    InputMethodManager imm =
        (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
  }

  /**
   * 键盘隐藏
   *
   * @param view
   */
  public static void hideSoftBoard(View view) {
    InputMethodManager imm =
        (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }
}
