/*
 * Reads phone and device identifiers through the TelephonyManager system service and the
 * ANDROID_ID secure setting, using the application instance BaseApp.sInst as context.
 * getDeviceInfo joins many telephony fields into one text block, one "Name = value" line each.
 * getUuid builds its result from getDeviceId and getAndroidId, and getDeviceBrand reads
 * Build.MODEL.
 */
package milo.android.app.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import milo.android.app.base.BaseApp;

/**
 * <p>
 * <strong>DeviceUtils</strong> 这个类用于存放关于设备的工具方法
 * </p>
 */
public class DeviceUtils {
	/** The Constant TAG. */
	public static final String TAG = "DeviceUtils";

	/**
	 * 获取设备的各项信息，每项一行，返回一个字符串
	 * 
	 * @return the device info
	 */
	public static String getDeviceInfo() {
		// Each value is joined into the string as it is read, so a null result from the service
		// shows up as the text "null" on its line.
		TelephonyManager tm = (TelephonyManager) BaseApp.sInst.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceInfo = "";

		deviceInfo += "DeviceId(IMEI) = " + tm.getDeviceId() + "\n";
		deviceInfo += "DeviceSoftwareVersion = " + tm.getDeviceSoftwareVersion() + "\n";
		deviceInfo += "Line1Number = " + tm.getLine1Number() + "\n";
		deviceInfo += "NetworkCountryIso = " + tm.getNetworkCountryIso() + "\n";
		deviceInfo += "NetworkOperator = " + tm.getNetworkOperator() + "\n";
		deviceInfo += "NetworkOperatorName = " + tm.getNetworkOperatorName() + "\n";
		deviceInfo += "NetworkType = " + tm.getNetworkType() + "\n";
		deviceInfo += "PhoneType = " + tm.getPhoneType() + "\n";
		deviceInfo += "SimCountryIso = " + tm.getSimCountryIso() + "\n";
		deviceInfo += "SimOperator = " + tm.getSimOperator() + "\n";
		deviceInfo += "SimOperatorName = " + tm.getSimOperatorName() + "\n";
		deviceInfo += "SimSerialNumber = " + tm.getSimSerialNumber() + "\n";
		deviceInfo += "SimState = " + tm.getSimState() + "\n";
		deviceInfo += "SubscriberId(IMSI) = " + tm.getSubscriberId() + "\n";
		deviceInfo += "VoiceMailNumber = " + tm.getVoiceMailNumber() + "\n";
		// ANDROID_ID comes from secure settings, not telephony, so this last line can be filled in
		// even when the telephony lines are null.
		String androidId = Secure.getString(BaseApp.sInst.getContentResolver(), Secure.ANDROID_ID);
		deviceInfo += "Android_id = " + androidId + "\n";

		return deviceInfo;
	}
	
	
	/**
	 * 获取设备的deviceId
	 *
	 * @return the device id
	 */
	public static String getDeviceId() {
	    TelephonyManager tm = (TelephonyManager) BaseApp.sInst.getSystemService(Context.TELEPHONY_SERVICE);
	    return tm.getDeviceId();
	}
	
	/**
	 * 获取设备的androidId
	 *
	 * @return the android id
	 */
	public static String getAndroidId() {
	    return Secure.getString(BaseApp.sInst.getContentResolver(), Secure.ANDROID_ID);
	}
	
	/**
     * 获取设备的deviceId和androidId，直接拼接成一个字符串返回
     */
    public static String getUuid() {
        // The two ids are joined with no separator; a null device id shows up as the text "null",
        // so null plus "abc" gives "nullabc".
        return getDeviceId() + getAndroidId();
    }
    
    /**
     * 获取设备的型号
     */
    public static String getDeviceBrand() {
        // Returns the model string from Build.MODEL, not Build.BRAND.
        String brand = Build.MODEL;   
        return brand;
    }

}
