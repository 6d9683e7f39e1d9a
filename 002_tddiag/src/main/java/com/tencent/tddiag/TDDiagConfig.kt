package com.tencent.tddiag

import com.tencent.tddiag.protocol.DeviceInfoAdapter
import com.tencent.tddiag.protocol.LoggerAdapter

/**
 * What the app hands to DiagnoseCore.init.
 *
 * @param serverUrl base URL of the diagnose server; the request paths are joined to it
 * @param guid the identity of this user or device at the diagnose server
 */
class TDDiagConfig(
    val appId: String,
    val appKey: String,
    val serverUrl: String,
    val guid: String,
    val deviceInfo: DeviceInfoAdapter,
    val loggerAdapter: LoggerAdapter
) {
    /**
     * Null or empty takes the installed package's versionName.
     */
    var appVersion: String? = null

    /**
     * AUTO labels that pass the upload limits and are kept first.
     */
    var importantLabels: Set<String>? = null

    /**
     * At most first uploads in second milliseconds; null for no limit.
     */
    var countLimit: Pair<Long, Long>? = null

    /**
     * Bytes a day: first on an unmetered network, second on a metered one; null for no limit.
     */
    var trafficQuota: Pair<Long, Long>? = null
}
