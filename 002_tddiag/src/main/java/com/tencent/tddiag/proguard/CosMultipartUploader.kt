/*
 * Uploads data to object storage in parts and assembles the result. uploadPart sends one part with
 * PUT and returns its ETag. listParts reads back the parts already stored, as ETags indexed by
 * part number. completeMultipartUpload posts an XML list of the ETags in array order. Each request
 * fills two sorted maps with lowercased, URL-encoded query parameters and headers through putParam
 * and addHeader, and getAuthorization signs these with the ticket's secret key. parseUploadId
 * pulls the UploadId text out of an XML body.
 */
package com.tencent.tddiag.proguard

import android.net.Uri
import android.os.SystemClock
import android.util.Xml
import com.tencent.tddiag.protocol.TmpCosSecretInfo
import com.tencent.tddiag.util.AlgorithmUtil
import com.tencent.tddiag.util.LogUtil
import com.tencent.tddiag.util.RequestUtil
import java.io.IOException
import java.io.StringReader
import java.io.StringWriter
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

object CosMultipartUploader {

  val timeFormat = SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.ENGLISH)

  /**
   * Generate the Authorization for signature.
   */
  fun getAuthorization(
    method: String,
    path: String,
    map: TreeMap<String, String>?,
    headerMap: TreeMap<String, String>,
    ticket: TmpCosSecretInfo
  ): String {
    // 1. 生成 KeyTime
    val keyTime = "${RequestUtil.getServerTime()};${ticket.expiredTime}"
    // keyTime is "start;end", with the start from RequestUtil's server time and the end from the
    // ticket's expiredTime, for example "100;200". The same value is sent as both q-sign-time and
    // q-key-time.
    LogUtil.d("tddiag.cos", "keyTime=$keyTime")

    // 2. 生成 UrlParamList 和 HttpParameters
    val httpParameters = map?.map { "${it.key}=${it.value}" }?.joinToString("&") ?: ""

    // 3. 生成 HeaderList 和 HttpHeaders
    val httpHeaders = headerMap.map { "${it.key}=${it.value}" }.joinToString("&")

    // 4. 生成 HttpString
    val formatString =
      "${method}\n${path}\n${httpParameters}\n${httpHeaders}\n"
    // TreeMap iteration is sorted by key, so the parameters {uploadid=abc, partnumber=1} become
    // "partnumber=1&uploadid=abc". The key lists below use that same order. A null parameter map
    // gives an empty line here.
    LogUtil.d("tddiag.cos", "formatString=$formatString")

    // 5. StringToSign
    val formatSha1 = AlgorithmUtil.toHexString(AlgorithmUtil.getSha1(formatString))
    LogUtil.d("tddiag.cos", "formatSha1=$formatSha1")
    val src = "sha1\n${keyTime}\n${formatSha1}\n"
    LogUtil.d("tddiag.cos", "src=$src")

    // 6. SignKey
    val signKey = AlgorithmUtil.toHexString(
      AlgorithmUtil.getHmacSha1(keyTime, ticket.secretKey!!)
    )

    // 7. Signature
    val signature = AlgorithmUtil.toHexString(
      AlgorithmUtil.getHmacSha1(src, signKey)
    )
    // The signature is HMAC-SHA1 of src, keyed with the hex text of signKey. signKey is HMAC-SHA1
    // of keyTime, keyed with the ticket's secretKey, and the !! throws if secretKey is null.
    LogUtil.d("tddiag.cos", "signature=$signature")

    // 8. Authorization
    val paramList = if (map == null) "" else map.keys.joinToString(";")
    // The keys are joined with ';' in the same sorted order used to build httpParameters. A null
    // map gives an empty list.
    LogUtil.d("tddiag.cos", "paramKeys=$paramList")
    val headerList = headerMap.keys.joinToString(";")
    LogUtil.d("tddiag.cos", "headerKeys=$headerList")
    val authorization = "q-sign-algorithm=sha1&" +
            "q-ak=${ticket.secretId}&" +
            "q-sign-time=${keyTime}&" +
            "q-key-time=${keyTime}&" +
            "q-header-list=$headerList&" +
            "q-url-param-list=$paramList&" +
            "q-signature=${signature}"

    return authorization
  }

  /**
   * The key is lowercased so that different casings collapse into one entry, and a later value
   * replaces an earlier one. The value is stored URL-encoded (a space becomes '+'), which is the
   * form getAuthorization signs.
   */
  fun putParam(key: String, value: String, toMap: TreeMap<String, String>) {
    val lowerKey = key.lowercase()
    val encodeValue = URLEncoder.encode(value, "UTF-8")
    toMap[lowerKey] = encodeValue
  }

  /**
   * The raw value goes on the request only when a builder is given. The lowercased, encoded copy
   * is always recorded for signing. Callers pass a null builder for Host, so Host is signed but
   * not set here; OkHttp sets Host from the URL.
   */
  fun addHeader(
    key: String,
    value: String,
    builder: Request.Builder?,
    toMap: TreeMap<String, String>
  ) {
    builder?.header(key, value)
    val lowerKey = key.lowercase()
    val encodeValue = URLEncoder.encode(value, "UTF-8")
    toMap[lowerKey] = encodeValue
  }

  /**
   * Walks the pull events to the first UploadId start tag and returns the text event that follows
   * it if that text is non-empty. Parser errors are swallowed, so every failure ends in the
   * IOException below, which carries the whole body.
   */
  fun parseUploadId(xml: String): String {
    try {
      val parser = Xml.newPullParser().apply { setInput(StringReader(xml)) }
      var type = parser.eventType
      while (type != XmlPullParser.END_DOCUMENT) {
        if (type == XmlPullParser.START_TAG && parser.name == "UploadId") {
          val next = parser.next()
          if (next == XmlPullParser.TEXT) {
            val txt = parser.text
            if (!txt.isNullOrEmpty()) {
              return txt
            }
          }
          // An UploadId tag without usable text ends the search; later UploadId tags are not
          // examined.
          break
        }
        type = parser.next()
      }
    } catch (e: XmlPullParserException) {
    } catch (e: IOException) {
    }
    throw IOException("parse uploadId error $xml")
  }

  /**
   * Expects the parser to be positioned on a Part start tag. It reads until the first Part end
   * tag, keeping the text of PartNumber and ETag. Any parse error, including a non-numeric
   * PartNumber, is swallowed and the values gathered so far are returned. The defaults 0 and ""
   * are then rejected by parsePartList.
   */
  fun parsePart(parser: XmlPullParser): Pair<Int, String> {
    var partNumber = 0
    var eTag = ""
    try {
      var type = parser.next()
      while (type != XmlPullParser.END_DOCUMENT) {
        if (type == XmlPullParser.END_TAG && parser.name == "Part") {
          break
        }
        if (type == XmlPullParser.START_TAG && parser.name == "PartNumber") {
          val next = parser.next()
          if (next == XmlPullParser.TEXT) {
            partNumber = parser.text.toInt()
          }
        } else if (type == XmlPullParser.START_TAG && parser.name == "ETag") {
          val next = parser.next()
          if (next == XmlPullParser.TEXT) {
            eTag = parser.text
          }
        }
        type = parser.next()
      }
    } catch (e: XmlPullParserException) {
    } catch (e: IOException) {
    } catch (e: NumberFormatException) {
    }
    return partNumber to eTag
  }

  /**
   * Slot i holds the ETag of part i+1, and parts absent from the body stay null. For example, with
   * partCount 3 and parts 1 and 3 in the body, the result is [e1, null, e3].
   */
  fun parsePartList(xml: String, partCount: Int): Array<String?> {
    val eTags: Array<String?> = arrayOfNulls<String>(partCount)
    try {
      val parser = Xml.newPullParser().apply { setInput(StringReader(xml)) }
      var type = parser.eventType
      while (type != XmlPullParser.END_DOCUMENT) {
        if (type == XmlPullParser.START_TAG && parser.name == "Part") {
          val part = parsePart(parser)
          val partNumber = part.first
          val eTag = part.second
          // A part number outside 1..partCount or an empty ETag fails the whole list. This
          // includes the 0 left by a failed parsePart. This IOException is not caught by the
          // handler below, so it reaches the caller.
          if (1 <= partNumber && partNumber <= partCount && eTag.isNotEmpty()) {
            eTags[partNumber - 1] = eTag
          } else {
            throw IOException("parse upload list error")
          }
        }
        // After parsePart the parser sits on the Part end tag, so next() resumes scanning after
        // that part.
        type = parser.next()
      }
    } catch (e: XmlPullParserException) {
      throw IOException("parse upload list error")
    }
    return eTags
  }

  /**
   * Sends one part as a PUT to cosPath with its partNumber and uploadId. It returns the ETag
   * response header, which completeMultipartUpload later needs for this part number.
   */
  fun uploadPart(
    ticket: TmpCosSecretInfo,
    cosPath: String,
    uploadId: String,
    partId: String,
    part: ByteArray
  ): String {
    LogUtil.i("tddiag.cos", "upload part $partId of $cosPath")
    val startTime = SystemClock.elapsedRealtime()
    val params = TreeMap<String, String>()
    val headers = TreeMap<String, String>()
    val partUrl = "$cosPath?partNumber=$partId&uploadId=$uploadId"
    putParam("partNumber", partId, params)
    putParam("uploadId", uploadId, params)
    val requestBuilder = Request.Builder().url(partUrl)
    // The host and path are taken from cosPath. The path is what gets signed. A URL without either
    // throws before any network call.
    val hostAndPath = Uri.parse(cosPath)
    val host = hostAndPath.host ?: throw IOException("Invalid url $cosPath")
    val path = hostAndPath.path ?: throw IOException("Invalid url $cosPath")
    addHeader("Host", host, null, headers)
    addHeader("Content-Type", "application/zip", requestBuilder, headers)
    addHeader("Content-Length", part.size.toString(), requestBuilder, headers)
    // Content-MD5 is the Base64 of the MD5 digest of the part bytes.
    addHeader("Content-MD5", AlgorithmUtil.toBase64(AlgorithmUtil.getMd5(part)), requestBuilder, headers)
    // The Authorization must be computed after every signed header is added. Headers added after
    // this point, such as the security token, are not in q-header-list.
    requestBuilder.header(
      "Authorization",
      getAuthorization("put", path, params, headers, ticket),
    )
    val token = ticket.securityToken
    if (token.isNullOrEmpty().not()) {
      requestBuilder.header("x-cos-security-token", token!!)
    }
    // The media type is null, so the Content-Type sent is the explicit header added above.
    requestBuilder.put(RequestBody.create(null, part))

    // A new client is built on every call, with 30 s connect and 60 s read and write timeouts.
    val client = OkHttpClient.Builder()
      .connectTimeout(30, TimeUnit.SECONDS)
      .readTimeout(60, TimeUnit.SECONDS)
      .writeTimeout(60, TimeUnit.SECONDS)
      .addInterceptor(RetryInterceptor(3))
      .build()
    val response = client.newCall(requestBuilder.build()).execute()
    // use closes the response on every path. A successful status with no ETag header is still
    // treated as a failure.
    return response.use {
      if (response.isSuccessful) {
        val eTag = response.header("ETag")
        if (!eTag.isNullOrEmpty()) {
          LogUtil.i("tddiag.cos", "upload part finish $partId cost ${SystemClock.elapsedRealtime() - startTime}ms")
          return eTag
        }
      }
      val code = response.code()
      val rsp = response.body()?.use { it.string() }
      throw IOException("upload part error code=$code rsp=$rsp")
    }
  }

  /**
   * Numbers the parts from 1 in array order, so etagList[0] must be the ETag of part 1. For
   * ["a","b"] the body lists Part 1 with ETag a and Part 2 with ETag b.
   */
  fun completeMultipartUpload(
    ticket: TmpCosSecretInfo,
    cosPath: String,
    uploadId: String,
    etagList: Array<String?>,
  ) {
    LogUtil.i("tddiag.cos", "complete multipart upload of $cosPath")
    val params = TreeMap<String, String>()
    val headers = TreeMap<String, String>()
    val partUrl = "$cosPath?uploadId=$uploadId"
    putParam("uploadId", uploadId, params)
    val requestBuilder = Request.Builder().url(partUrl)
    val hostAndPath = Uri.parse(cosPath)
    val host = hostAndPath.host ?: throw IOException("Invalid url $cosPath")
    val path = hostAndPath.path ?: throw IOException("Invalid url $cosPath")
    addHeader("Host", host, null, headers)
    addHeader("Content-Type", "application/xml", requestBuilder, headers)
    val xml = StringWriter().use { writer ->
      val serializer = Xml.newSerializer().apply { setOutput(writer) }
      serializer.startDocument("utf-8", null)
      serializer.startTag(null, "CompleteMultipartUpload")
      var partNumber = 0
      for (eTag in etagList) {
        ++partNumber
        serializer.startTag(null, "Part")
          .startTag(null, "PartNumber").text("$partNumber").endTag(null, "PartNumber")
          .startTag(null, "ETag").text(eTag).endTag(null, "ETag")
          .endTag(null, "Part")
      }
      serializer.endTag(null, "CompleteMultipartUpload")
      serializer.endDocument()
      writer.flush()
      writer.toString()
    }
    addHeader("Content-Length", xml.length.toString(), requestBuilder, headers)
    // The MD5 is taken over the finished XML string, so the body posted below must be exactly this
    // string.
    addHeader("Content-MD5", AlgorithmUtil.toBase64(AlgorithmUtil.getMd5(xml)), requestBuilder, headers)
    requestBuilder.header(
      "Authorization",
      getAuthorization("post", path, params, headers, ticket),
    )
    val token = ticket.securityToken
    if (token.isNullOrEmpty().not()) {
      requestBuilder.header("x-cos-security-token", token!!)
    }
    requestBuilder.post(RequestBody.create(null, xml))

    // Unlike uploadPart, this client sets no timeouts and so keeps OkHttp's defaults.
    val client = OkHttpClient.Builder()
      .addInterceptor(RetryInterceptor(3))
      .build()
    val response = client.newCall(requestBuilder.build()).execute()
    return response.use {
      if (response.isSuccessful) {
        LogUtil.i("tddiag.cos", "upload multipart finish")
        return
      }
      val code = response.code()
      val rsp = response.body()?.use { it.string() }
      throw IOException("complete multipart error code=$code rsp=$rsp")
    }
  }

  /**
   * Requests the list of parts stored for uploadId and maps them through parsePartList. A null
   * slot means the response did not include that part number.
   */
  fun listParts(
    ticket: TmpCosSecretInfo,
    cosPath: String,
    uploadId: String,
    partCount: Int
  ): Array<String?> {
    LogUtil.i("tddiag.cos", "list multipart upload")
    val params = TreeMap<String, String>()
    val headers = TreeMap<String, String>()
    val partUrl = "$cosPath?uploadId=$uploadId"
    putParam("uploadId", uploadId, params)
    val requestBuilder = Request.Builder().url(partUrl)
    val hostAndPath = Uri.parse(cosPath)
    val host = hostAndPath.host ?: throw IOException("Invalid url $cosPath")
    val path = hostAndPath.path ?: throw IOException("Invalid url $cosPath")
    addHeader("Host", host, null, headers)
    addHeader("Content-Type", "application/zip", requestBuilder, headers)
    requestBuilder.header(
      "Authorization",
      getAuthorization("get", path, params, headers, ticket)
    )
    val token = ticket.securityToken
    if (token.isNullOrEmpty().not()) {
      requestBuilder.header("x-cos-security-token", token!!)
    }
    requestBuilder.get()

    val client = OkHttpClient.Builder()
      .addInterceptor(RetryInterceptor(3))
      .build()
    val response = client.newCall(requestBuilder.build()).execute()
    return response.use {
      val rsp = response.body()?.use { it.string() }
      // A 2xx response with a missing or empty body is reported as an error, together with its
      // code.
      if (response.isSuccessful && rsp != null && rsp.isNotEmpty()) {
        return parsePartList(rsp, partCount)
      }
      val code = response.code()
      throw IOException("list multipart error code=$code rsp=$rsp")
    }
  }
}
