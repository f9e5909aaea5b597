/*
 * Hosts the Flutter screen and bridges it to the native library loaded in the companion's init
 * block. onCreate opens the preferences, starts the native manager and sets up Facebook event
 * logging, and onDestroy stops that manager. startTunnel gets VPN consent and starts VpnService
 * either at once or from onActivityResult; stopTunnnel sends a stop command through VpnManager.
 * getDeviceIdCustom gets an id through the fallback chain in getDeviceIdV2 and formatId, then
 * passes it to native code. A method channel answers getFlavor, and the remaining getters report
 * build, device and installer details.
 */
package com.garralix.craft

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.AssetManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import androidx.annotation.Keep
import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.IGetter
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import io.flutter.embedding.engine.FlutterEngine
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

@Suppress("DEPRECATION")
class MainActivity : FlutterFragmentActivity() {
    /**
     * Assigned in onCreate; if oldUuid is read before then, the uninitialized-property exception
     * is caught there and gives an empty string.
     */
    private lateinit var prefs: SharedPreferences

    companion object {
        /**
         * Runs when the class is initialized, so the library is loaded before any external
         * function below is called.
         */
        init {
            Log.i(Constants.AOX_PACKAGE, "MainActivity.init load aox library")
            System.loadLibrary("aox")
        }

        /**
         * Native entry that receives the id built by getDeviceIdCustom.
         */
        external fun passDeviceId(devId: String)
    }

    external fun startManager(am: AssetManager)

    external fun stopManager(): Int

    @RequiresApi(Build.VERSION_CODES.O)
    fun startTunnel(): Boolean
    {
        Log.i(Constants.AOX_PACKAGE, "MainActivity.startTunnel, called")
        // prepare returns null when the app already holds VPN consent, otherwise the intent for
        // the system consent screen.
        val prepare: Intent? = android.net.VpnService.prepare(this@MainActivity)
        if (prepare != null) {
            Log.d(Constants.AOX_PACKAGE, "MainActivity.startTunnel, vpn prepare")
            // Request code 0 is the one onActivityResult checks before starting the service; false
            // tells the caller the tunnel has not started yet.
            startActivityForResult(prepare, 0)
            return false
        }
        Log.d(Constants.AOX_PACKAGE, "MainActivity.startTunnel, vpn start")
        start()
        return true
    }

    fun stopTunnnel(): Boolean
    {
        // Returns true once the message is handed to VpnManager, without checking that the service
        // stopped.
        Log.i(Constants.AOX_PACKAGE, "MainActivity.stopTunnel, send stop command to vpn service")
        VpnManager.sendMsg2Service(this, Constants.MSG_COMMAND, Constants.COMMAND_STOP)
        Log.i(Constants.AOX_PACKAGE, "MainActivity.stopTunnel, send stop command to vpn service ok")
        return true
    }


    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        Log.i(Constants.AOX_PACKAGE, "MainActivity.configureFlutterEngine, Called")
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        super.configureFlutterEngine(flutterEngine)
        callFlutterMethod()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(Constants.AOX_PACKAGE, "MainActivity.onCreate, Called");
        super.onCreate(savedInstanceState)
        prefs = applicationContext.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, MODE_PRIVATE)
        // The native manager starts on each activity creation, before Facebook setup, and is given
        // the APK's asset manager.
        startManager(assets);

        // facebook sdk initialize
        FacebookSdk.setApplicationId(this.getString(R.string.facebook_app_id))
        FacebookSdk.sdkInitialize(applicationContext)
        AppEventsLogger.activateApp(this.getApplication())
        AppEventsLogger.newLogger(this).logEvent("App Launched")

    }

    private fun callFlutterMethod()
    {
        try {
            // The !! throws when no engine is attached, and the catch only logs, leaving no
            // handler set; the Dart side must use the package name as the channel name.
            MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger!!,
                Constants.AOX_PACKAGE).setMethodCallHandler { call, result ->
                when (call.method) {
                    ("getFlavor") -> {
                        result.success(flavor)
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }
        } catch (e: java.lang.Exception)
        {
            e.printStackTrace()
            println("Error" + Unit)
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 0 with RESULT_OK starts the service; a refused consent leaves the
        // tunnel off.
        if (requestCode == 0 && resultCode == RESULT_OK) start()
    }

    override fun onDestroy() {
        Log.i(Constants.AOX_PACKAGE, "MainActivity::onDestroy, called")
        try {
            // Exceptions from the native stop are swallowed so super.onDestroy still runs.
            stopManager()
        } catch (e: Exception) {

        }
        super.onDestroy()
    }

    private fun start() {
        // VpnService here is this package's service class, not android.net.VpnService, which
        // startTunnel names in full for the consent check.
        val intent = Intent(applicationContext, VpnService::class.java)
        // From Android 8.0 a background start must go through startForegroundService and the
        // service must call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(Constants.AOX_PACKAGE, "MainActivity.start::startForegroundService = " + startForegroundService(intent))
        } else {
            Log.d(Constants.AOX_PACKAGE, "MainActivity.start::startForegroundService = " + startService(intent))
        }
    }

    // folds a hex id (up to its last 32 digits) into a UUID string
    private fun formatId(id: String?): String {
        try {
            Log.d(Constants.AOX_PACKAGE, "MainActivity.formatId: id=" + id)
            // Null or empty input yields an empty string, as does any parse failure caught below,
            // such as a non-hex digit.
            if (id == null || TextUtils.isEmpty(id)) return ""
            // Dashes are dropped so a formatted UUID round-trips:
            // "123e4567-e89b-12d3-a456-426614174000" splits into hi 123e4567e89b12d3 and lo
            // a456426614174000 and comes back unchanged.
            var idStr = id.lowercase(Locale.getDefault()).replace("-", "")
            Log.d(Constants.AOX_PACKAGE, "MainActivity.formatId: idStr=" + idStr)
            // For example, a 40-digit SHA-1 hex string loses its first 8 digits.
            if (idStr.length > 32) idStr = idStr.substring(idStr.length - 32, idStr.length)
            if (idStr.length > 16) {
                // Digits before the last 16 form the high half: "abcd0000000000000001" gives hi
                // 0xabcd, lo 1 and "00000000-0000-abcd-0000-000000000001"; parsing as ULong then
                // toLong keeps all 64 bits.
                val hi = idStr.substring(0, idStr.length - 16).toULong(16).toLong()
                val lo = idStr.substring(idStr.length - 16, idStr.length).toULong(16).toLong()
                if (lo == 0L) return ""
                return UUID(hi, lo).toString().lowercase(Locale.getDefault())
            }
            // Exactly 16 digits become the low half with a zero high half; fewer than 16 fall
            // through to the empty result, and a zero low half also counts as no id.
            if (idStr.length == 16) {
                val lo = idStr.toULong(16).toLong()
                if (lo == 0L) return ""
                return UUID(0, lo).toString().lowercase(Locale.getDefault())
            }
        } catch (ex: Exception) {
            Log.d(Constants.AOX_PACKAGE, "MainActivity.formatId error: " + ex)
            return ""
        }
        return ""
    }

    /**
     * passDeviceId runs inside the callback, so native code receives the id whenever
     * getDeviceIdV2's chosen source delivers it.
     */
    fun getDeviceIdCustom() {
        getDeviceIdV2 { deviceId ->
            var id = deviceId
            // This check also guards replaceRange(0, 1, ...) below, which would throw on an empty
            // string.
            if (id.isEmpty()) {
                id = UUID.randomUUID().toString().lowercase(Locale.ROOT)
                Log.w(Constants.AOX_PACKAGE, "MainActivity.getDeviceIdCustom, devid can not be empty")
            }
            // first char replaced by d as devid
            val devId = id.replaceRange(0, 1, "d")
            passDeviceId(devId)
        }
    }

    /**
     * Tries sources in order: the library's unique id, then OAID, then Widevine and Android ids
     * combined or alone, then a random UUID; each device-derived candidate goes through formatId,
     * so an unparsable or zero id counts as missing.
     */
    private fun getDeviceIdV2(callback: (String) -> Unit) {
        try {
            // An empty result or any exception here moves on to the OAID lookup.
            val imei = formatId(DeviceID.getUniqueID(this))
            if (!TextUtils.isEmpty(imei)) {
                Log.d(Constants.AOX_PACKAGE, "MainActivity.getDeviceIdV2: type=imei, id=$imei")
                callback(imei)
                return
            }
        } catch (e: Exception) {}
        try {
            // The OAID answer comes back through this listener; its success path and its error
            // path both end in a callback call.
            DeviceID.getOAID(this, object : IGetter {
                override fun onOAIDGetComplete(result: String) {
                    val oaid = formatId(result)
                    if (!TextUtils.isEmpty(oaid)) {
                        Log.d(Constants.AOX_PACKAGE, "MainActivity.getDeviceIdV2: type=oaid, id=$oaid")
                        callback(oaid)
                        return
                    }
                    tryOtherIds()
                }

                override fun onOAIDGetError(error: Exception) {
                    tryOtherIds()
                }

                fun tryOtherIds() {
                    val widevineId = formatId(DeviceID.getWidevineID())
                    val androidId = formatId(DeviceID.getAndroidID(this@MainActivity))
                    if (!TextUtils.isEmpty(widevineId) && !TextUtils.isEmpty(androidId)) {
                        // The two formatted UUID strings are joined and hashed, and formatId keeps
                        // the last 32 of the 40 SHA-1 hex digits to build a UUID.
                        val uuidId = formatId(sha1(widevineId + androidId))
                        Log.d(Constants.AOX_PACKAGE, "MainActivity.getDeviceIdV2: type=widevine+android, id=$uuidId")
                        callback(uuidId)
                    } else if (!TextUtils.isEmpty(widevineId)) {
                        Log.d(Constants.AOX_PACKAGE, "MainActivity.getDeviceIdV2: type=widevine, id=$widevineId")
                        callback(widevineId)
                    } else if (!TextUtils.isEmpty(androidId)) {
                        Log.d(Constants.AOX_PACKAGE, "MainActivity.getDeviceIdV2: type=android, id=$androidId")
                        callback(androidId)
                    } else {
                        val id = UUID.randomUUID().toString().lowercase(Locale.ROOT)
                        Log.d(Constants.AOX_PACKAGE, "MainActivity.getDeviceIdV2: type=random, id=$id")
                        callback(id)
                    }
                }
            })
        } catch (e: Exception) {
            // If getOAID itself throws, a random UUID is used without trying the Widevine or
            // Android ids.
            val id = UUID.randomUUID().toString().lowercase(Locale.ROOT)
            Log.d(Constants.AOX_PACKAGE, "MainActivity.getDeviceIdV2: type=random, id=$id")
            callback(id)
        }
    }

    fun sha1(input: String): String = hashString("SHA-1", input)

    fun md5(input: String): String = hashString("MD5", input)

    /**
     * Digests the input's UTF-8 bytes and returns lowercase hex, two digits per byte, so SHA-1
     * gives 40 characters and MD5 gives 32.
     */
    private fun hashString(type: String, input: String): String {
        val HEX_CHARS = "0123456789abcdef"
        val bytes = MessageDigest
                .getInstance(type)
                .digest(input.toByteArray())
        val result = StringBuilder(bytes.size * 2)
        bytes.forEach {
            val i = it.toInt()
            // toInt sign-extends, so byte 0xAB becomes -85; shr 4 masked with 0x0f still gives 10
            // ('a'), and the low nibble gives 11 ('b').
            result.append(HEX_CHARS[i shr 4 and 0x0f])
            result.append(HEX_CHARS[i and 0x0f])
        }
        return result.toString()
    }

    @Suppress("Unused")
    private fun update(path: String): Boolean {
        return installApk(path)
    }

    @Suppress("Unused")
    fun installApk(path: String): Boolean {
        val file = File(path)
        if (file.exists()) {
            val promptInstall = Intent(Intent.ACTION_VIEW)
            promptInstall.setDataAndType(
                uriFromFile(applicationContext, File(path)),
                "application/vnd.android.package-archive"
            )
            // NEW_TASK is needed because the start goes through the application context, and the
            // read grant lets the installer open the content URI.
            promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                applicationContext.startActivity(promptInstall)
                return true
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                Log.e("TAG", "Error in opening the file!")
                return false
            }
        }
        return false
    }

    @Suppress("Unused")
    fun uriFromFile(context: Context, file: File): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                context,
                BuildConfig.APPLICATION_ID + ".provider",
                file
            )
        } else {
            Uri.fromFile(file)
        }
    }

    @Suppress("Unused")
    val version: String
        get() = Build.VERSION.RELEASE

    @Suppress("Unused")
    val sdk: String
        get() {
            return Build.VERSION.SDK
        }

    @Suppress("Unused")
    val manufacturer: String
        get() {
            return Build.MANUFACTURER
        }

    @Suppress("Unused")
    val model: String
        get() {
            return Build.MODEL
        }

    @Suppress("Unused")
    val deviceName: String
        get() {
            return try {
                // Reads the "bluetooth_name" secure setting; null, empty or any exception yields
                // an empty string.
                val deviceName = Settings.Secure.getString(
                    contentResolver,
                    "bluetooth_name"
                )
                if (deviceName != null && deviceName != "") {
                    return deviceName
                }
                return ""
            } catch (e: Exception) {
                ""
            }
        }

    @Suppress("Unused")
    val osVersion: String
        get() {
            // Joins labels and values, e.g. release 13 on SDK 33 ends the string with
            // ",v:13,s:33".
            return "M:" + Build.MANUFACTURER +
                    ",m:" + Build.MODEL +
                    ",v:" + Build.VERSION.RELEASE +
                    ",s:" + Build.VERSION.SDK_INT
        }


    @Suppress("Unused")
    val installer: String
        get() {
            try {
                // A null installer name or any exception gives an empty string.
                val installerName = packageManager.getInstallerPackageName(
                    packageName
                )
                if (installerName != null) {
                    Log.i(Constants.AOX_PACKAGE, "MainActivity.getInstaller, installer package name $installerName")
                    return installerName
                }
            } catch (e: Exception) {
            }
            Log.i(Constants.AOX_PACKAGE, "MainActivity.getInstaller, installer package name is empty")
            return ""
        }

    @Suppress("Unused")
    val oldUuid: String
        get() {
            return try {
                // The Flutter shared_preferences plugin stores keys in this file with a "flutter."
                // prefix, so this reads what Dart saved as "uuid_v2"; null or empty gives an empty
                // string.
                val uuid = prefs.getString("flutter.uuid_v2", "")
                if (uuid != null && uuid != "") {
                    return uuid
                }
                return ""
            } catch (e: Exception) {
                ""
            }
        }


    @Suppress("unused")
    @get:Keep
    val appId: String
        get() {
            return BuildConfig.APPLICATION_ID
        }

    /**
     * Like debugMode, flavor and viewVersion below, this value is hard-coded rather than read from
     * the build.
     */
    @Suppress("unused")
    @get:Keep
    val appVersion: String
        get() {
            return "5.4.0"
        }

    @Suppress("unused")
    @get:Keep
    val debugMode: Boolean
        get() {
            return false
        }

    @Suppress("unused")
    @get:Keep
    val flavor: String
        get() {
            // The same string the getFlavor channel method returns.
            return "official"
        }

    @Suppress("unused")
    @get:Keep
    val viewVersion: String
        get() {
            return "3.10.0"
        }
}
