/*
 * Static helpers that read values about the installed package, the OS build, the default locale
 * and the device's phone type and screen, each for a caller holding an Activity.
 * getCompleteDeviceInfo calls every getter once and joins the results into one JSON string. The
 * version getters catch their own failures and return the exception message in place of a version,
 * so the JSON step receives a value rather than an exception.
 */
package com.pelmelix.unitytools;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeAppInfo
{
	/**
	 * Looks up this app's own package with no extra flags; on NameNotFoundException it prints the
	 * trace and returns null, which callers must expect.
	 */
	private static PackageInfo getPackageInfo(Activity activity)
	{
		PackageInfo pi = null;
		try
		{
			pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return pi;
	}

	public static String getAndroidId(Activity activity)
	{
		return Settings.Secure.getString(activity.getContentResolver(),Settings.Secure.ANDROID_ID); 
	}
	
	public static String getPackageName(Activity activity)
	{
		return activity.getPackageName();
	}
	
	public static String getVersionName(Activity activity)
	{
		String result = null;
		try {
			// A null PackageInfo makes this field access throw, and the catch then returns the
			// exception's message rather than a version name.
			result = getPackageInfo(activity).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			result = e.getMessage();
		}
		return result;
	}
	
	public static String getVersionCode(Activity activity)
	{
		String result = null;
		try {
			result = Integer.toString(getPackageInfo(activity).versionCode);
		} catch (Exception e) {
			e.printStackTrace();
			result = e.getMessage();
		}
		return result;
	}
	
	public static String getOsVersionRelease()
	{
		return Build.VERSION.RELEASE;
	}
	
	public static int getOsVersionNumber()
	{
		return Build.VERSION.SDK_INT;
	}
	
	public static String getDeviceModel()
	{
		return Build.MODEL;
	}
	
	public static String getDeviceBrand()
	{
		return Build.BRAND;
	}
	
	public static String getDeviceManufacturer()
	{
		return Build.MANUFACTURER;
	}
	
	public static String getLocaleCountry()
	{
		return Locale.getDefault().getCountry();
	}
	
	public static String getLocaleLanguage()
	{
		// getISO3Language gives a three-letter code such as "eng", unlike the two-letter country
		// code above, which can be empty when the default locale names no country.
		return Locale.getDefault().getISO3Language();
	}
	
	public static String getDeviceFamily(Activity activity)
	{
		String result = null;
		TelephonyManager tm = (TelephonyManager)activity.getSystemService(Activity.TELEPHONY_SERVICE);
		// A device with no phone radio type counts as a tablet without any screen measurement.
		if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			result = "tablet";
		}
		else
		{
			Display display = activity.getWindowManager().getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			// Inches per axis are pixels over physical dots per inch; for example 1080 x 1920
			// pixels at 420 dpi give 2.57 x 4.57 inches, a diagonal of about 5.24, so "phone"; 7
			// inches or more gives "tablet".
			float widthInches = dm.widthPixels / dm.xdpi;
			float heightInches = dm.heightPixels / dm.ydpi;
			double actualDiagonal = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
			if (actualDiagonal >= 7)
				result = "tablet";
			else
				result = "phone";
		}
		return result;
	}
	
	public static String getCompleteDeviceInfo(Activity activity)
	{
		JSONObject deviceInfo = new JSONObject();
		// Returned when any put throws JSONException; the partly filled object is then dropped.
		String result = "Error retrieving device info";
		try
		{
			deviceInfo.put("androidId",getAndroidId(activity));
			deviceInfo.put("packageName",getPackageName(activity));
			deviceInfo.put("versionName",getVersionName(activity));
			deviceInfo.put("versionCode",getVersionCode(activity));
			deviceInfo.put("osVersionRelease",getOsVersionRelease());
			deviceInfo.put("osVersionNumber",getOsVersionNumber());
			deviceInfo.put("deviceModel",getDeviceModel());
			deviceInfo.put("deviceBrand",getDeviceBrand());
			deviceInfo.put("deviceManufacturer",getDeviceManufacturer());
			deviceInfo.put("localeCountry",getLocaleCountry());
			deviceInfo.put("localeLanguage",getLocaleLanguage());
			deviceInfo.put("deviceFamily",getDeviceFamily(activity));
			result = deviceInfo.toString();
		}
		catch(JSONException e) {}
		
		return result;
	}
}
