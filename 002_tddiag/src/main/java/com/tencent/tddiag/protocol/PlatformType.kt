/*
 * Int platform codes; ClientInfo sends ANDROID, which is 1.
 */
package com.tencent.tddiag.protocol

internal annotation class PlatformType {

    companion object {
        const val UNKNOWN = 0
        const val ANDROID = 1
        const val IOS = 2
    }

}
