package com.tencent.tddiag.protocol

/**
 * Handed in by the app: the device that ClientInfo describes to the server.
 */
interface DeviceInfoAdapter {

    /**
     * Nullable, so the app may give no brand or model.
     */
    val brand: String?

    val model: String?
}
