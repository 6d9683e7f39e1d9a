/*
 * Temporary COS credentials from the upload status reply: an id, a key, a security token and an
 * expiry. The strings are null and the expiry is zero if absent.
 */
package com.tencent.tddiag.protocol

import com.google.gson.annotations.SerializedName

class TmpCosSecretInfo {

    @SerializedName("tmp_secret_id")
    var secretId: String? = null

    @SerializedName("tmp_secret_key")
    var secretKey: String? = null

    @SerializedName("xcos_security_token")
    var securityToken: String? = null

    @SerializedName("expired_time")
    var expiredTime: Long = 0

}
