/*
 * Gson writes each private field under its own name, so renaming a field renames a JSON key; the
 * test expects the record to start with appKey. The field initializers copy DeviceInfo's values
 * before the constructor body runs, so later changes to DeviceInfo do not reach a built record.
 * The dev key is not among the fields, so it never appears in the record.
 */
package renbeto.analytics.core;

import android.os.Environment;
import android.os.StatFs;

/**
 * The active-user record, written as JSON: DeviceInfo's facts, storage of the data directory and
 * battery figures, read when the record is built.
 */
final class RequestParams {
    private final String appKey = DeviceInfo.appKey;
    private final String versionCode = DeviceInfo.versionCode;
    private final String versionName = DeviceInfo.versionName;
    private final long firstInstallTime = DeviceInfo.firstInstallTime;
    private final String screenSize = DeviceInfo.screenSize;
    private final String densityDpi = DeviceInfo.densityDpi;
    private final String rooted = DeviceInfo.rooted;
    private final String market = DeviceInfo.market;
    private final String countryCode = DeviceInfo.countryCode;
    private final String operatorName = DeviceInfo.operatorName;
    private final String buildDisplay = DeviceInfo.buildDisplay;
    private final String osName = DeviceInfo.osName;
    private final String deviceModel = DeviceInfo.deviceModel;
    private final String manufacturer = DeviceInfo.manufacturer;
    private final String sdkVersion = DeviceInfo.sdkVersion;
    private final String sdkInt = DeviceInfo.sdkInt;
    private final String osRelease = DeviceInfo.osRelease;
    private final String totalStorage;
    private final String availableStorage;
    private final int batteryLevel;
    private final int batteryScale;
    private final int pluggedStatus;
    private final int chargingStatus;

    RequestParams() {
        // Both storage figures come from this one snapshot of the data partition.
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        totalStorage = DeviceInfo.getTotalStorage(statFs);
        availableStorage = DeviceInfo.getAvailableStorage(statFs);
        // Needs UAPublics.context, which UAInitializer.init sets. Slots 0 to 3 are read by index,
        // so the array must hold at least four values.
        int[] battery = DeviceInfo.getBatteryStatus(UAPublics.getContext());
        batteryLevel = battery[0];
        batteryScale = battery[1];
        pluggedStatus = battery[2];
        chargingStatus = battery[3];
    }
}
