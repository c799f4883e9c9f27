/*
 * Static helpers and shared state used across the app. It builds a user-agent string once and
 * reuses it, drawing on package info, build properties and a UUID hashed from device identifiers.
 * It derives the content provider authority and base URI from the package name, and uses them to
 * resolve a mensa's menu URI. It also holds notification ids, a bitmap cache and database date
 * formats. It checks the current build against a fixed device list, and loads activity classes
 * named in string resources.
 */
package de.zalvovo.app.miratec;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import de.zalvovo.app.miratec.storage.Tables;
import de.zalvovo.app.miratec.utils.Cache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Pattern;

public class MiraTec {

	public static final String LOG_TAG = "MiraTec";

	public static final int NOTIFICATION_UPLOAD_SUCCESSFULL = 1000000;
	public static final int NOTIFICATION_UPLOAD_NOT_SUCCESSFULL = 2000000;
	public static final int NOTIFICATION_SERVER_ERROR_REPORT_PHOTO = 3000000;

	/**
	 * Null until the first getUserAgent call builds it, then returned unchanged on every later
	 * call.
	 */
	private static String userAgent = null;
	
	public static String getUserAgent(Context context) {
		if (userAgent == null) {
			//Get the Telephony Managers available 
			final TelephonyManager tm = (TelephonyManager) context.
				getSystemService(Context.TELEPHONY_SERVICE);
			final WifiManager wm = (WifiManager) context.
				getSystemService(Context.WIFI_SERVICE);
	
			// Get the MAC-Adress
			final String mac = wm.getConnectionInfo().
					getMacAddress();
			// Get the Device-ID
			final String tmDevice = tm.getDeviceId();
			// Get the SIM serial number
			final String tmSerial = tm.getSimSerialNumber();
			// String concatenation turns a null setting into the text "null", and the same happens
			// to a null mac, device id or serial in the UUID input below.
			final String androidId = "" + android.provider.Settings.Secure.getString(
					context.getContentResolver(), 
					android.provider.Settings.Secure.ANDROID_ID); 
	
			// Create a name based UUID from the collected identifiers
			final UUID deviceUuid = UUID.nameUUIDFromBytes(
					(androidId + mac + tmDevice + tmSerial).getBytes());
	
			//Generate consumer key
			String consumerKey = deviceUuid.toString();
	
			String androidKey = Settings.System.getString(context.getContentResolver(),
			    android.provider.Settings.Secure.ANDROID_ID);
			
			// build custom user agent string
			PackageManager manager = context.getPackageManager();
			// These stay null if the package lookup fails, and the agent then holds the text
			// "null" in their places.
			String userAgentAppName = null;
			String userAgentAppPackageName = null;
			String userAgentAppVersionName = null;
			String userAgentAppVersionCode = null;
			
			try {
				PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
	
				userAgentAppName = context.getResources().
					getString(info.applicationInfo.labelRes);
				userAgentAppPackageName = info.packageName;
				userAgentAppVersionCode = Integer.toString(info.versionCode);
				userAgentAppVersionName = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(LOG_TAG, "Could not find package info for package " + 
					context.getPackageName(), e);
			}
			
			// The result has the shape "App/versionName/versionCode (package; uuid; tags;
			// androidId; Android release; brand; model/buildId)".
			userAgent = userAgentAppName + "/" + userAgentAppVersionName + 
				"/" + userAgentAppVersionCode + " (" + userAgentAppPackageName + 
				"; " + consumerKey + "; " + Build.TAGS + "; " + androidKey + 
				"; " + "Android " + Build.VERSION.RELEASE + "; " + Build.BRAND + 
				"; " + Build.MODEL + "/" + Build.ID + ")";			
		}
		
		return userAgent;
	}
	
	/**
	 * A single cache keyed by string, shared by all code in the process.
	 */
	public static final Cache<String, Bitmap> IMAGE_CACHE = new Cache<String, Bitmap>();
	
	public static final SimpleDateFormat DB_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Matches text shaped like DB_DATE_FORMAT output, capturing year, month and day as groups 1 to
	 * 3; \d+ accepts any number of digits.
	 */
	public static final Pattern DB_DATE_PATTERN = Pattern.compile("(\\d+)\\-(\\d+)\\-(\\d+)");
	public static final SimpleDateFormat DB_DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Created with each MiraTec instance and bound to the Looper of the thread that constructs it.
	 */
	final Handler mHandler = new Handler();
	
	public static String getContentProviderAuthority(Context context) {
		// The authority follows the package name, so it changes whenever the application id
		// changes.
		return context.getPackageName() + ".MiraTecContentProvider";
	}
	
	public static Uri getContentProviderUri(Context context) {
		return Uri.parse("content://" + getContentProviderAuthority(context) + "/");
	}
	
	public static Uri getMenuUriForMensa(Context context, Uri mensaUri) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(mensaUri, 
				new String[] {Tables.MENSA_TABLE.getReferenceColumn(Tables.MENU_TABLE).getName()}, 
				null, null, null);
			if (!c.moveToFirst()) {
				return null;
			}
			long menuId = c.getLong(0);
			return getContentProviderUri(context).buildUpon().appendPath("menus").appendPath(
				Long.toString(menuId)).build();
		} finally {
			// The cursor is closed on every path, including the early null return.
			if (c != null) {
				c.close();
			}
		}
	}
	
	public static boolean hasImageCaptureBug() {
		// list of known devices that have the bug
		ArrayList<String> devices = new ArrayList<String>();
		devices.add("android-devphone1/dream_devphone/dream");
		devices.add("generic/sdk/generic");
		devices.add("vodafone/vfpioneer/sapphire");
		devices.add("tmobile/kila/dream");
		devices.add("verizon/voles/sholes");
		devices.add("google_ion/google_ion/sapphire");

		// The key is "BRAND/PRODUCT/DEVICE", which must equal a list entry exactly, case included;
		// the list is rebuilt on each call.
		return devices.contains(android.os.Build.BRAND + "/" +
			android.os.Build.PRODUCT + "/"
			+ android.os.Build.DEVICE);
	}
	
	/**
	 * The class name comes from the string resource with id key, and the method returns null when
	 * no class of that name can be loaded.
	 */
	public static Class<? extends Activity> getActivityClass(Context ctx, int key) {
		String className = ctx.getResources().getString(key);
		Class c = null;
		try {
			c = Class.forName(className);
		} catch (ClassNotFoundException e) {
		}
		return c;
	}
	
}
