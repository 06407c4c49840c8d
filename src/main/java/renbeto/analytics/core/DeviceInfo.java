/*
 * Collects app and device facts into static fields that other code reads: package version and
 * install time, keys and market from manifest meta-data, screen size, density, country, operator
 * and a root flag. init must run before those fields are read, and it does its work only until one
 * call completes successfully. The storage and battery helpers are not cached; they query the
 * system on each call.
 */
package renbeto.analytics.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

public class DeviceInfo {

    private static final String DEV_KEY_META = "ua__dev_key";
    private static final String APP_KEY_META = "ua__app_key";
    private static final String MARKET_META = "ua__market";
    /**
     * Values stored in rooted by detectRoot.
     */
    protected static final String YES_FLAG = "Y";
    protected static final String NO_FLAG = "N";
    /**
     * Set only at the very end of init, so a call that throws before then leaves the whole of init
     * to be retried on the next call.
     */
    protected static boolean initialized;

    /**
     * Filled from manifest meta-data by init, which throws if either is empty, so after a
     * successful init both are non-empty.
     */
    public static String devKey;
    public static String appKey;

    protected static String versionCode;
    protected static String versionName;
    protected static long firstInstallTime;
    protected static String screenSize;
    protected static String densityDpi;
    protected static String rooted;
    protected static String market;
    protected static String countryCode;
    protected static String operatorName;

    /**
     * These Build values are read once, when the class loads.
     */
    protected static final String buildDisplay = Build.DISPLAY;
    protected static final String osName = "android";
    protected static final String deviceModel = Build.MODEL;
    protected static final String manufacturer = Build.MANUFACTURER;
    protected static final String sdkVersion = "0.9.1";
    protected static final String sdkInt = Integer.toString(Build.VERSION.SDK_INT);
    protected static final String osRelease = Build.VERSION.RELEASE;

    public static void init(Context context) {
        if (!initialized) {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = null;
            try {
                // A lookup failure is only logged, and the version fields then stay null.
                packageInfo = packageManager.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (packageInfo != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    // Converts milliseconds to seconds, e.g. 1500000000123 becomes 1500000000; on
                    // older platforms the field stays 0.
                    firstInstallTime = packageInfo.firstInstallTime / 1000;
                }
                versionCode = Integer.toString(packageInfo.versionCode);
                versionName = packageInfo.versionName;
            }

            ApplicationInfo applicationInfo = null;
            try {
                applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (applicationInfo != null) {
                Bundle bundle = applicationInfo.metaData;
                devKey = bundle.getString(DEV_KEY_META);
                appKey = bundle.getString(APP_KEY_META);
                market = bundle.getString(MARKET_META);
            }

            // An empty or absent developer or app key in the manifest metadata aborts init with
            // NullPointerException, and initialized stays false.
            if (TextUtils.isEmpty(devKey)) {
                throw new NullPointerException(DEV_KEY_META + " is empty.");
            }
            if (TextUtils.isEmpty(appKey)) {
                throw new NullPointerException(APP_KEY_META + " is empty.");
            }

            screenSize = getScreenSize(context);

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Country falls back from the SIM ISO code to the network ISO code and then to the
            // default locale's country.
            String countryCode = tm.getSimCountryIso();
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = tm.getNetworkCountryIso();
            }
            DeviceInfo.countryCode = TextUtils.isEmpty(countryCode) ? Locale.getDefault().getCountry() : countryCode;

            String operatorName = tm.getSimOperatorName();
            if (TextUtils.isEmpty(operatorName)) {
                operatorName = tm.getNetworkOperatorName();
            }
            // Operator name falls back from SIM to network; when both are empty the field is null
            // rather than an empty string.
            DeviceInfo.operatorName = TextUtils.isEmpty(operatorName) ? null : operatorName;

            densityDpi = Integer.toString(Resources.getSystem().getDisplayMetrics().densityDpi);

            rooted = detectRoot();
            initialized = true;
        }
    }

    @NonNull
    private static String getScreenSize(Context context) {
        Point point = ScreenUtils.getDisplaySize(context);
        // Width comes before height, e.g. a point of 1080 by 1920 gives "1080X1920".
        return point.x + "X" + point.y;
    }

    /**
     * Returns Y as soon as any listed su path exists; an exception during the scan stops it and
     * keeps the result found so far, so it counts as N unless a path was already found.
     */
    private static String detectRoot() {
        boolean su = false;
        String[] paths = {"/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
                "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su"};
        try {
            for (String path : paths) {
                if ((new File(path)).exists()) {
                    su = true;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return su ? YES_FLAG : NO_FLAG;
    }

    @NonNull
    protected static String getTotalStorage(StatFs statFs) {
        // Returns total bytes as a decimal string. Both factors are held in longs, so the older
        // int getters are widened before the multiply and cannot overflow int, e.g. 4096 × 1000000
        // gives "4096000000".
        long blockSize;
        long blockCount;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = statFs.getBlockSizeLong();
            blockCount = statFs.getBlockCountLong();
        } else {
            blockSize = statFs.getBlockSize();
            blockCount = statFs.getBlockCount();
        }
        return Long.toString(blockSize * blockCount);
    }

    @NonNull
    protected static String getAvailableStorage(StatFs statFs) {
        // Same computation as getTotalStorage, but with the count of available blocks instead of
        // all blocks.
        long blockSize;
        long availableBlocks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = statFs.getBlockSizeLong();
            availableBlocks = statFs.getAvailableBlocksLong();
        } else {
            blockSize = statFs.getBlockSize();
            availableBlocks = statFs.getAvailableBlocks();
        }
        return Long.toString(blockSize * availableBlocks);
    }

    @NonNull
    protected static int[] getBatteryStatus(Context context) {
        // Passing a null receiver only reads the last sticky battery broadcast and registers
        // nothing.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (null == batteryIntent) {
            // With no broadcast, all four slots are -1.
            return new int[]{-1, -1, -1, -1};
        }
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int pluggedStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        int chargingStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Order is level, scale, plug source, charge status, and any missing extra is -1; the
        // charge fraction is level over scale, e.g. 45 of 100.
        return new int[]{level, scale, pluggedStatus, chargingStatus};
    }
}
