/*
 * Picks one push channel client from a type string, initializes it and relays that channel's
 * events as Bundles tagged with a broadcast code to TutkNotificationReceiver.dispatch. The token
 * from onTokenReceived is kept and used by registerKpns, which builds a KPNS "client" URL and also
 * stores tkAppId. mapUid and unmapUid need that stored tkAppId, so the expected order is
 * initDefault or initPushType, then start, then wait for the token, then registerKpns, then
 * mapping calls. The KPNS calls share appContext, pushType, token and tkAppId. Per-channel
 * payloads come from JSON asset templates, are filled with String.format and are Base64-encoded.
 */
package com.tutk.tutkpush

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import com.tutk.tutkpush.fcm.FcmPush
import com.tutk.tutkpush.fcm.NotificationHelper
import com.tutk.tutkpush.huawei.HuaweiPush
import com.tutk.tutkpush.jiguang.JiguangPush
import com.tutk.tutkpush.oppo.OppoPush
import com.tutk.tutkpush.meizu.MeizuPush
import com.tutk.tutkpush.tutk.TutkNotificationReceiver
import com.tutk.tutkpush.vivo.VivoPush
import com.tutk.tutkpush.xiaomi.XiaomiPush
import java.io.IOException
import java.util.Locale
import java.util.Random
import java.util.UUID

object TutkPush {
    /**
     * Set only by initPushType or by the oppo fallback in onPushError; null until one of them
     * chooses a known type.
     */
    private var pushClient: PushChannel? = null
    /**
     * Picks the asset templates, the kpnsOs value and the KPNS host; the oppo fallback can change
     * it to "jiguang" after init.
     */
    private var pushType: String? = null
    private var token: String? = null
    private var appContext: Context? = null
    private var tkAppId: String? = null

    // KPNS hosts: fcm registers at the global one, every other push type at the China one.
    @JvmField
    var kpnsGlobalUrl = "https://push-global.example"
    @JvmField
    var kpnsChinaUrl = "https://push-china.example"

    /**
     * Single listener handed to the channel clients; every event except the oppo fallback ends in
     * one dispatch with appContext, which is null before init.
     */
    val callback: PushCallback = object: PushCallback {
        override fun onTokenReceived(type: String, token: String) {
            // Stored before the broadcast so a receiver that calls registerKpns right away passes
            // the token check.
            this@TutkPush.token = token
            val data = Bundle()
            // Broadcast codes: 100 token, 101 push error, 102 started, 103 register error, 104
            // KPNS register, 105 uid mapping, 106 uid unmapping, 108 unregistered, 109 unregister error.
            data.putInt("bundle_broadcast", 100)
            data.putString("push_type", type)
            data.putString("token", token)
            TutkNotificationReceiver.dispatch(this@TutkPush.appContext, data)
        }

        override fun onPushStarted(type: String) {
            val data = Bundle()
            data.putInt("bundle_broadcast", 102)
            data.putString("push_type", type)
            TutkNotificationReceiver.dispatch(this@TutkPush.appContext, data)
        }

        override fun onRegisterError(type: String, error: Int) {
            val data = Bundle()
            data.putInt("bundle_broadcast", 103)
            data.putString("push_type", type)
            data.putInt("error_code", error)
            TutkNotificationReceiver.dispatch(this@TutkPush.appContext, data)
        }

        override fun onPushError(type: String, error: Int) {
            // Only oppo with error -1 is handled here, and no 101 broadcast is sent for it. The
            // oppo token is deleted, the state switches to jiguang, and a new token is requested,
            // which later arrives through onTokenReceived. Later KPNS URLs then use os=jiguang and
            // the China host.
            if ("oppo" == type && -1 == error) {
                AppLog.error("TutkPush", type + " onStartFailed with " +
                        error + " and restart with jiguang")
                this@TutkPush.pushClient?.deleteToken()
                this@TutkPush.pushType = "jiguang"
                this@TutkPush.pushClient = JiguangPush.INSTANCE
                val cxt = this@TutkPush.appContext
                // Without a context the type is still switched, but jiguang is neither initialized
                // nor asked for a token.
                if(null != cxt) {
                    this@TutkPush.pushClient?.init(cxt)
                    this@TutkPush.pushClient?.requestToken()
                }
            } else {
                val data = Bundle()
                data.putInt("bundle_broadcast", 101)
                data.putString("push_type", type)
                data.putInt("error_code", error)
                TutkNotificationReceiver.dispatch(this@TutkPush.appContext, data)
            }
        }

        override fun onUnregistered(type: String) {
            val data = Bundle()
            data.putInt("bundle_broadcast", 108)
            data.putString("push_type", type)
            TutkNotificationReceiver.dispatch(this@TutkPush.appContext, data)
        }

        override fun onUnregisterError(type: String, error: Int) {
            val data = Bundle()
            data.putInt("bundle_broadcast", 109)
            data.putString("push_type", type)
            data.putInt("error_code", error)
            TutkNotificationReceiver.dispatch(this@TutkPush.appContext, data)
        }

        override fun onKpnsResult(result: String?, error: Int) {
            val data = Bundle()
            data.putInt("bundle_broadcast", 104)
            data.putString("kpns_result", result)
            data.putInt("kpns_code", error)
            TutkNotificationReceiver.dispatch(this@TutkPush.appContext, data)
        }

        override fun onUidKpnsResult(uid: String, result: String?, error: Int) {
            val data = Bundle()
            data.putInt("bundle_broadcast", 105)
            data.putString("kpns_result", result)
            data.putString("uid", uid)
            data.putInt("kpns_code", error)
            TutkNotificationReceiver.dispatch(this@TutkPush.appContext, data)
        }

        override fun onUidAliasResult(uid: String, result: String?, error: Int) {
            val data = Bundle()
            data.putInt("bundle_broadcast", 106)
            data.putString("uid", uid)
            data.putString("kpns_result", result)
            data.putInt("kpns_code", error)
            TutkNotificationReceiver.dispatch(this@TutkPush.appContext, data)
        }
    }

    @SuppressLint("HardwareIds")
    private fun getDeviceUuid(cxt: Context): String? {
        val sp = cxt.getSharedPreferences("DeviceInfo",
            Context.MODE_PRIVATE)
        var deviceUuid = sp.getString("DeviceUUID", "")
        if (deviceUuid.isNullOrEmpty()) {
            var androidID =
                Settings.Secure.getString(cxt.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
            AppLog.debug("TutkPush", " androidId = $androidID")
            // When ANDROID_ID equals this one fixed value, it is replaced by three random ints in
            // hex. The UUID is then random but still stable once saved.
            if ("9774d56d682e549c" == androidID) {
                val random = Random()
                androidID = (Integer.toHexString(random.nextInt())
                        + Integer.toHexString(random.nextInt())
                        + Integer.toHexString(random.nextInt()))
            }
            val id = (Build.BRAND + "/" + Build.PRODUCT + "/"
                    + Build.DEVICE + "/" + Build.ID + "/" + Build.VERSION.INCREMENTAL)
            // Builds the UUID from two 32-bit hashCodes widened to Long with sign extension. For
            // example, a hash of -1 fills its 64-bit half with all ones, and a hash of 5 gives
            // 0x0000000000000005.
            val deviceUuidWithName = UUID(androidID!!.hashCode().toLong(), id.hashCode().toLong())
            deviceUuid = deviceUuidWithName.toString()
            sp.edit().putString("DeviceUUID", deviceUuid).apply()
        }
        AppLog.debug("TutkPush", " deviceUUID = $deviceUuid")
        return deviceUuid
    }

    /**
     * Reads the asset in 8192-byte chunks and decodes each chunk with the default charset. On an
     * IOException it returns whatever was read, so a missing asset gives "" and the formatted
     * payload comes out empty.
     */
    private fun readAssetText(cxt: Context, asset: String): String {
        val sb = StringBuilder()
        try {
            val bytes = ByteArray(8192)
            cxt.assets.open(asset).use {
                while(true) {
                    val count = it.read(bytes)
                    if(count == -1) break
                    sb.append(String(bytes, 0, count))
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return sb.toString()
    }

    /**
     * Only proceeds after init and after a token has arrived; each failed guard reports code -1
     * through onKpnsResult and leaves tkAppId unchanged.
     */
    fun registerKpns(tkAppId: String) {
        if(null == appContext) {
            callback.onKpnsResult("please init first", -1)
            return
        }
        if (token.isNullOrEmpty()) {
            callback.onKpnsResult("token empty", -1)
            return
        }
        // Saved before the request, so mapUid and unmapUid can run even if this registration later
        // reports an error.
        this.tkAppId = tkAppId
        val url = StringBuilder().append(if (pushType == "fcm") kpnsGlobalUrl else kpnsChinaUrl)
            .append("/tpns?cmd=client")
            .append("&os=" + kpnsOs)
            .append("&appid=$tkAppId")
        url.append("&udid=" + getDeviceUuid(appContext!!))
        url.append("&lang=" + Locale.getDefault().language)
            .append("&token=$token")
            .append("&model=" + Build.MODEL.replace(" ", "%20", false))
            .append("&dev=" + 0)
        // The task's result message and code go straight to onKpnsResult as broadcast 104.
        val result = MappingTask().execute(url.toString()).get()
        AppLog.debug("TutkPush", "kpnsRegister = " + result.message)
        callback.onKpnsResult(result.message, result.code)
    }

    /**
     * Requires a prior registerKpns in this process, since tkAppId is kept only in memory;
     * failures report code -1 through onUidKpnsResult.
     */
    fun mapUid(uid: String, title: String) {
        if(null == appContext) {
            callback.onUidKpnsResult(uid, "please init first", -1)
            return
        }
        if (tkAppId.isNullOrEmpty()) {
            callback.onUidKpnsResult(uid, "tkAppId is empty type", -1)
            return
        }
        // Saves the title in the FcmPush preferences under a key made from keyTitleFormat and the
        // uid, before the request is sent.
        val sp = appContext?.getSharedPreferences(FcmPush.INSTANCE.spName, Context.MODE_PRIVATE)
        val editor = sp?.edit()
        editor?.let {
            it.putString(String.format(FcmPush.INSTANCE.keyTitleFormat, uid), title)
            it.apply()
        }
        val customizedPayload = getCustomizedPayload(title)
        AppLog.debug("TutkPush", "customized_payload = $customizedPayload")
        val customizedPayloadDefault = getCustomizedPayloadDefault()
        AppLog.debug("TutkPush", "customized_payload_default = $customizedPayloadDefault")
        val url = StringBuilder().append(if (pushType == "fcm") kpnsGlobalUrl else kpnsChinaUrl)
            .append("/tpns?cmd=mapping")
            .append("&os=" + kpnsOs)
            .append("&appid=" + tkAppId)
        url.append("&udid=" + getDeviceUuid(appContext!!))
        url.append("&uid=" + uid)
            .append("&interval=" + 0)
            .append("&customized_payload=" + Uri.encode(customizedPayload))
            .append("&customized_payload_default=" + Uri.encode(customizedPayloadDefault))
        AppLog.debug("TutkPush", "kpnsMapping url = $url")
        val result = MappingTask().execute(url.toString()).get()
        AppLog.debug("TutkPush", "kpnsMapping result = " + result.message)
        callback.onUidKpnsResult(uid, result.message, result.code)
    }

    /**
     * Has the same guards as mapUid and sends cmd=rm_mapping with only the uid; its result is
     * reported as broadcast 106.
     */
    fun unmapUid(uid: String) {
        if(null == appContext) {
            callback.onUidAliasResult(uid, "please init first", -1)
            return
        }
        if (tkAppId.isNullOrEmpty()) {
            callback.onUidAliasResult(uid, "tkAppId is empty type", -1)
            return
        }
        val url = StringBuilder().append(if (pushType == "fcm") kpnsGlobalUrl else kpnsChinaUrl)
            .append("/tpns?cmd=rm_mapping")
            .append("&os=" + kpnsOs)
            .append("&appid=" + tkAppId)
        url.append("&udid=" + getDeviceUuid(appContext!!))
        url.append("&uid=$uid")
        val result = MappingTask().execute(url.toString()).get()
        AppLog.debug("TutkPush", "kpnsUnmapping result = " + result.message)
        callback.onUidAliasResult(uid, result.message, result.code)
    }

    /**
     * Fills the channel's asset template and returns it as one unwrapped Base64 line. Before init
     * it returns "" without encoding. An unlisted type encodes an empty payload, which also gives
     * "".
     */
    fun getCustomizedPayload(title: String): String? {
        if (pushType.isNullOrEmpty()) {
            AppLog.error("TutkPush", "getCustomizedPayload failed, please init first")
            return ""
        }
        var payload = ""
        // The argument order differs by channel: jiguang and xiaomi pass package then title, vivo
        // passes title then package, and the others pass the title only. The %s placeholders in
        // each template must match that order.
        when (pushType) {
            "jiguang" -> appContext!!.let {
                payload = String.format(readAssetText(it, "customized_payload_jiguang.json"), it.packageName, title)
            }
            "huawei" -> {
                appContext!!.let {
                    payload = String.format(readAssetText(it, "customized_payload_huawei.json"), title)
                }
            }
            "xiaomi" -> appContext!!.let {
                payload = String.format(readAssetText(it, "customized_payload_xiaomi.json"), it.packageName, title)
            }
            "fcm" -> {
                // Has a side effect besides building the payload: NotificationHelper's default
                // title is set for fcm.
                NotificationHelper.INSTANCE.setDefaultTitle(title)
                appContext!!.let {
                    payload = String.format(readAssetText(it, "customized_payload_fcm.json"), title)
                }
            }
            "oppo" -> appContext!!.let {
                payload = String.format(readAssetText(it, "customized_payload_oppo.json"), title)
            }
            "vivo" -> appContext!!.let {
                payload = String.format(readAssetText(it, "customized_payload_vivo.json"), title, it.packageName)
            }
            "meizu" -> appContext!!.let {
                payload = String.format(readAssetText(it, "customized_payload_meizu.json"), title)
            }
        }
        return Base64.encodeToString(payload.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Builds the channel's default payload from package-only templates. oppo and meizu templates
     * are used verbatim, and fcm stays empty, so its result is "".
     */
    fun getCustomizedPayloadDefault(): String? {
        if(pushType.isNullOrEmpty()) {
            AppLog.error("TutkPush", "getCustomizedPayloadDefault failed, please init first")
            return ""
        }
        var payload = ""
        when (pushType) {
            "jiguang" -> appContext!!.let {
                payload = String.format(readAssetText(it, "customized_default_jiguang.json"), it.packageName)
            }
            "huawei" -> appContext!!.let {
                payload = String.format(readAssetText(it, "customized_default_huawei.json"), it.packageName)
            }
            "xiaomi" -> appContext!!.let {
                payload = String.format(readAssetText(it, "customized_default_xiaomi.json"), it.packageName)
            }
            "oppo" -> appContext!!.let {
                payload = readAssetText(it, "customized_default_oppo.json")
            }
            "vivo" -> appContext!!.let {
                payload = String.format(readAssetText(it, "customized_default_vivo.json"), it.packageName)
            }
            "meizu" -> appContext!!.let {
                payload = readAssetText(it, "customized_default_meizu.json")
            }
            "fcm" -> {}
        }
        return Base64.encodeToString(payload.toByteArray(), Base64.NO_WRAP)
    }

    // For TPNS
    // jiguang ==== jiguang for jiguang
    // huawei ==== huawei for huawei
    // xiaomi ==== xiaomi for xiaomi
    // android ==== fcm for android
    // oppo ==== oppo for oppo
    // vivo ==== vivo for vivo
    // meizu ==== meizu for meizu
    val kpnsOs: String
        get() {
            // Returns "" before init. The else branch also returns "", so an unrecognized type
            // puts an empty os= into every KPNS URL.
            if (pushType.isNullOrEmpty()) {
                AppLog.error("TutkPush", "getKpnsOs failed, please init first")
                return ""
            }
            val kpnsOs = when (pushType) {
                "jiguang" -> "jiguang"
                "huawei" -> "huawei"
                "xiaomi" -> "xiaomi"
                "fcm" -> "android"
                "oppo" -> "oppo"
                "vivo" -> "vivo"
                "meizu" -> "meizu"
                else -> return ""
            }
            return kpnsOs
        }

    /**
     * In flavors other than aarUs, the type comes from PushTypeProvider.
     */
    fun initDefault(cxt: Context) {
        AppLog.debug("TutkPush", "init flavor = " + BuildConfig.FLAVOR)
        // the aarUs flavor always uses fcm
        if (BuildConfig.FLAVOR == "aarUs") {
            initPushType(cxt, "fcm")
        } else {
            initPushType(cxt, PushTypeProvider.pushType())
        }
    }

    fun initPushType(cxt: Context, type: String) {
        // The application context is kept instead of the caller's, so the object does not hold an
        // Activity. The raw cxt is still what gets passed to the client's init.
        appContext = cxt.applicationContext
        pushType = type
        AppLog.debug("TutkPush", "mPushType = $type")
        // An unrecognized type leaves pushClient as it was, either null or the earlier client,
        // while pushType still takes the new string.
        when(type) {
            "jiguang" -> pushClient = JiguangPush.INSTANCE
            "huawei" -> pushClient = HuaweiPush.INSTANCE
            "xiaomi" -> pushClient = XiaomiPush.INSTANCE
            "fcm" -> pushClient = FcmPush.INSTANCE
            "oppo" -> pushClient = OppoPush.INSTANCE
            "vivo" -> pushClient = VivoPush.INSTANCE
            "meizu" -> pushClient = MeizuPush.INSTANCE
        }
        pushClient?.init(cxt)
    }

    // Asks the channel for its token; the result comes back through callback.
    fun start() {
        // Throws if no known type was set by initPushType first, because pushClient is still null.
        pushClient!!.requestToken()
    }

    fun stop() {
        // Deletes through the current client, which is jiguang after an oppo fallback; the outcome
        // is reported through onUnregistered or onUnregisterError.
        pushClient!!.deleteToken()
    }

    fun setDebugMode(enable: Boolean) {
        AppLog.setDebug(enable)
    }

    /**
     * In other flavors the config is ignored without any error or callback.
     */
    fun setFcmConfig(fcmConfig: FcmConfig) {
        // only stored for the aarUs flavor
        if (BuildConfig.FLAVOR == "aarUs") {
            FcmPush.INSTANCE.saveConfig(fcmConfig)
        }
    }
}
