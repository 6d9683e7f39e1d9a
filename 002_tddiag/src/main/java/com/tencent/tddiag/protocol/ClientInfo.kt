/*
 * Describes the reporting device and app for the requests that embed it as client_info. The
 * secondary constructor fills it from the Context, Build and a DeviceInfoAdapter, while the empty
 * constructor keeps the defaults.
 */
package com.tencent.tddiag.protocol

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.gson.annotations.SerializedName

internal class ClientInfo {

    // 平台
    @PlatformType
    var platform = PlatformType.ANDROID
    @SerializedName("sdk_version")
    var sdkVersion = "0.4.12.1"
    // GUID
    var guid: String? = null
    // APP版本
    @SerializedName("app_version")
    var appVersion: String? = null
    // 系统版本
    @SerializedName("os_version")
    var osVersion: String? = null
    // 包名
    @SerializedName("bundle_id")
    var packageName: String? = null
    // 机型
    var brand: String? = null
    var model: String? = null

    @SerializedName("app_instance_id")
    var appInstanceId: String?  = null

    /**
     * Leaves every field at its default: platform ANDROID, the fixed sdkVersion, and null for the
     * rest.
     */
    constructor()

    constructor(
        context: Context, guid: String, uuid: String, deviceInfo: DeviceInfoAdapter,
        appVersion: String?) {
        val packageName = context.packageName
        this.guid = guid
        var version = appVersion
        // A caller-supplied version wins. A null or empty one falls back to the installed
        // package's versionName, or to an empty string if the lookup throws NameNotFoundException.
        if (version == null || version.isEmpty()) {
            version = try {
                context.packageManager.getPackageInfo(packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                ""
            }
        }
        this.appVersion = version
        // Stores the API level as text, so SDK_INT 33 becomes "33".
        osVersion = Build.VERSION.SDK_INT.toString()
        this.packageName = packageName
        brand = deviceInfo.brand
        model = deviceInfo.model
        // The uuid argument is kept as the app instance id.
        this.appInstanceId = uuid;
    }
}
