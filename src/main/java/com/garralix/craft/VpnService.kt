/*
 * Runs a VPN whose packet handling lives in the native library that the companion object loads.
 * onStartCommand builds a tun interface that captures all IPv4 traffic and hands its descriptor to
 * startTunnel. On success the service moves to the foreground and reports the started state.
 * Stopping goes through stopVpn, reached from onDestroy or from a stop command sent to the private
 * Receiver, and ends with a stopped-state message and stopSelf. The native tunnelIsRunning check
 * guards both start and stop. Other methods report device, build and app details, derive a device
 * id for native code and launch package installs.
 */
package com.garralix.craft

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.content.res.AssetManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.IGetter
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

class VpnService : android.net.VpnService() {

    /**
     * Created and registered in onCreate and unregistered in onDestroy; the catch there absorbs an
     * unregister that fails.
     */
    private lateinit var receiver: Receiver
    override fun onCreate() {
        Log.i("com.garralix.craft", "VpnService.onCreate, called")
        super.onCreate()
        // The request and callback are built on first use here, only on P and later, because their
        // helpers require that API level; a failed request is printed and service creation
        // continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                connectivity.requestNetwork(defaultNetworkRequest, defaultNetworkCallback)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // prefs is lateinit, so getOldUuid relies on this assignment having run before it reads
        // the flutter-prefixed key.
        this.prefs =
            this.applicationContext.getSharedPreferences(
                "FlutterSharedPreferences",
                Context.MODE_PRIVATE
            )

        var filter = IntentFilter()
        Log.i("com.garralix.craft", "VpnService.onCreate, register receiver")
        receiver = Receiver(this)
        filter.addAction("com.garralix.craft.action.service")
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_USER_PRESENT)
        // Not exported, so other apps cannot send the service action; the Receiver only logs the
        // screen actions and matches no branch for USER_PRESENT.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onDestroy() {
        Log.i("com.garralix.craft", "VpnService.onDestory")
        try {
            unregisterReceiver(receiver)
        } catch (e: Exception) {
            Log.d("com.garralix.craft", e.toString())
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                connectivity.unregisterNetworkCallback(defaultNetworkCallback)
            } catch (e: Exception) {}
        }

        // Runs after both listeners are removed; stopVpn returns early when no tunnel is running,
        // so a stop command that already ran leaves nothing to undo.
        stopVpn()
        super.onDestroy()
    }

    override fun onRevoke() {
        Log.d("com.garralix.craft", "VpnService.onRevoke")
        super.onRevoke()
    }

    override fun onLowMemory() {
        Log.d("com.garralix.craft", "VpnService.onLowMemory")
        super.onLowMemory()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i("com.garralix.craft", "VpnService.onStartCommand")
        // A running native tunnel means an earlier start succeeded, so a repeated start intent
        // does not build a second interface.
        if (!tunnelIsRunning()) {
            val builder = Builder().setSession("aoxvpn").setMtu(1500)
                .addAddress("10.255.0.1", 30)
                .addDnsServer("1.1.1.1")
                .addRoute("0.0.0.0", 0)
            // establish returns null when the app is not prepared as the VPN or its permission was
            // revoked; that case is only logged and the service stays up without a tunnel.
            val tun = builder.establish()
            if (tun != null) {
                Log.i("com.garralix.craft", "aox create tun device success and call startTunnel")
                // detachFd passes ownership of the raw descriptor to native code, so the
                // ParcelFileDescriptor wrapper no longer closes it.
                this.startVpn(tun.detachFd())
            } else {
                Log.i("com.garralix.craft", "aox create tun device failed")
            }
        } else {
            Log.i("com.garralix.craft", "VpnService.onStartCommand, tun device has already been created")
        }
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // this method again with a null intent; the intent is never read here.
        return START_STICKY
    }

    fun startVpn(tunFd: Int) {
        Log.i("com.garralix.craft", "VpnService.startVpn, enter")
        // startVpn is public, so it repeats the running check instead of relying on
        // onStartCommand.
        if (tunnelIsRunning()) {
            Log.i("com.garralix.craft", "VpnService.startVpn,  vpn repeat start")
            return
        }

        // Nonzero means the native start failed. The notification and the started state are then
        // skipped, and the service never enters the foreground.
        val res = startTunnel(this.assets, tunFd)
        if (res != 0) {
            Log.e("com.garralix.craft", "VpnService.startVpn, vpn start failed")
            return
        }
        // Foreground status and the started state are reached only after the native start returns
        // 0.
        showNotification()
        Log.i("com.garralix.craft", "VpnService.startVpn, send start state to tile service")
        VpnManager.sendIntMsg2UI(this, "event_states", Constants.STATE_STARTED)
    }

    private fun stopVpn() {
        Log.i("com.garralix.craft", "VpnService.stopVpn, called")
        // Keeps onDestroy from sending a second stopped-state message and calling stopSelf again
        // after a stop command already did so.
        if (!tunnelIsRunning()){
            Log.i("com.garralix.craft", "VpnService.stopVpn, vpn repeat stop")
            return
        }
        // An exception from the native stop is printed, and the stopped state is still reported.
        try{
            stopTunnel()
        } catch (e: Exception) {
                e.printStackTrace()
        }

        Log.i("com.garralix.craft", "VpnService.stopVpn, send stopped state to tile service")
        VpnManager.sendIntMsg2UI(this, "event_states", Constants.STATE_STOPPED)
        stopSelf()
    }

    /**
     * protect exempts this socket from the VPN routes, so its traffic uses the underlying network
     * instead of looping back into the tun device; the result is returned unchanged.
     */
    fun protectFd(fd: Int): Boolean {
        if (!this.protect(fd)) {
            Log.i("com.garralix.craft", "VpnService.protectFd, protect fd failed")
            return false
        }
        return true
    }

    fun showNotification() {
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent; FLAG_IMMUTABLE is
        // added only from M on, where it exists.
        val notifyIntent = Intent(this, MainActivity::class.java)
        val notifyPendingIntent =
            PendingIntent.getActivity(
                this, 1, notifyIntent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                else
                    PendingIntent.FLAG_UPDATE_CURRENT
            )

        // Channels exist only from O; builders on older versions ignore the channel id.
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        } else {
            // If earlier version channel ID is not used
            ""
        }

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(resources.getString(R.string.title) + ": " + resources.getString(R.string.notify))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOngoing(true)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setContentIntent(notifyPendingIntent)

        // From API 34 startForeground must be given the foreground service type, here special use.
        // The fixed id 1 means later calls replace the same notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notificationBuilder.build())
        } else {
            startForeground(1, notificationBuilder.build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        }
    }

    /**
     * Creating a channel whose id already exists keeps that channel's existing importance.
     * Repeated calls therefore leave the first registration's settings in place, and the returned
     * id is the one the builder uses.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String{
        val channelId = "AOX_CHANNEL"
        val channelName = "Aox Background Service"
        val channel = NotificationChannel(channelId,
            channelName, NotificationManager.IMPORTANCE_HIGH)
        channel.lightColor = Color.DKGRAY
        // This assignment replaces the importance given to the constructor before the channel is
        // registered.
        channel.importance = NotificationManager.IMPORTANCE_NONE
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(channel)
        return channelId
    }

    /**
     * startTunnel receives the AssetManager along with the tun descriptor, and startVpn treats
     * only a return of 0 as success.
     */
    external fun startTunnel(am: AssetManager, tunFd: Int): Int
    external fun stopTunnel(): Int
    /**
     * Holds the service so that a stop command can reach its private stopVpn. The command check
     * and the action check each run for every broadcast.
     */
    private class Receiver(val service: VpnService) : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            Log.d("com.garralix.craft", "VpnService.Receiver.onReceive")
            // A null intent compares as null, not MSG_COMMAND, and is ignored.
            if (intent?.getIntExtra("key", 0) == Constants.MSG_COMMAND) {
                // Missing extras read as 0; values other than stop and reload have no effect.
                when (intent.getIntExtra("value", 0)) {
                    Constants.COMMAND_STOP -> {
                        Log.i("com.garralix.craft", "VpnService.Receiver.onReceive, recv stop vpn command")
                        service.stopVpn()
                    }
                    Constants.COMMAND_RELOAD -> Log.i("com.garralix.craft", "VpnService.Receiver.onReceive, unexpected reload command")
                }

            }

            // Only logs; nothing is started or stopped for screen changes.
            when (intent?.action) {
                Intent.ACTION_SCREEN_OFF -> {
                    Log.d("com.garralix.craft", "SCREEN_OFF, stop querying stats")
                }
                Intent.ACTION_SCREEN_ON -> {
                    Log.d("com.garralix.craft", "SCREEN_ON, start querying stats")
                }
            }
        }
    }

    /**
     * All three are created on first use. The request and the callback are first used in onCreate
     * under the P check, so their RequiresApi helpers never run on older versions.
     */
    private val connectivity by lazy { getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    private val defaultNetworkRequest by lazy { defaultNetworkRequestInit() }
    private val defaultNetworkCallback by lazy { defaultNetworkCallbackInit() }

    @RequiresApi(Build.VERSION_CODES.P)
    private fun defaultNetworkRequestInit(): NetworkRequest {
        return NetworkRequest.Builder().apply {
            // On S and later the request also matches networks not available to this app's uid, so
            // the callback reports those too.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setIncludeOtherUidNetworks(true)
            }
        }.build()
    }

    @RequiresApi(Build.VERSION_CODES.P)
    private fun defaultNetworkCallbackInit(): DefaultNetworkCallback {
        return DefaultNetworkCallback()
    }

    companion object {
        /**
         * Runs when the class is first loaded, so the library is in place before any external
         * call, whether on an instance or on the companion.
         */
        init {
            System.loadLibrary("aox")
        }

        external fun passDeviceId(devId: String)

        /**
         * Static, so both guards and any caller can query it without a service instance.
         */
        external fun tunnelIsRunning(): Boolean
    }

    private lateinit var prefs: SharedPreferences

    /**
     * Fixed values rather than values read from the package manager.
     */
    fun getAppVersion(): String = "5.4.0"

    fun getDebugMode(): Boolean = false

    fun getFlavor(): String = "official"

    fun getViewVersion(): String = "3.10.0"

    fun getVersion(): String = Build.VERSION.RELEASE

    fun getSdk(): String = Build.VERSION.SDK

    fun getSdkInt(): Int = Build.VERSION.SDK_INT

    fun getManufacturer(): String = Build.MANUFACTURER

    fun getModel(): String = Build.MODEL

    /**
     * Reads the user-set Bluetooth name from secure settings; a null or empty value, or any
     * exception, gives an empty string.
     */
    fun getDeviceName(): String {
        try {
            @SuppressLint("HardwareIds") val deviceName = Settings.Secure.getString(
                contentResolver, "bluetooth_name"
            )
            if (deviceName != null && deviceName != "") return deviceName
        } catch (_: Exception) {}

        return ""
    }

    fun getOsVersion(): String {
        // Builds one string of the form M:<manufacturer>,m:<model>,v:<release>,s:<sdk int>.
        return "M:" + Build.MANUFACTURER + ",m:" + Build.MODEL + ",v:" + Build.VERSION.RELEASE + ",s:" + Build.VERSION.SDK_INT
    }

    /**
     * Uses the deprecated installer lookup; a null result or any exception gives an empty string.
     */
    fun getInstaller(): String {
        try {
            @Suppress("DEPRECATION")
            val installerPackageName = packageManager.getInstallerPackageName(packageName)
            if (installerPackageName != null) {
                Log.i("com.garralix.craft", "MainActivity.getInstaller, installer package name " + installerPackageName)
                return installerPackageName
            }
        } catch (_: Exception) {}

        Log.i("com.garralix.craft", "MainActivity.getInstaller, installer package name is empty")
        return ""
    }

    fun getAppId(): String = BuildConfig.APPLICATION_ID

    /**
     * If prefs is not yet assigned, the lateinit access throws; the catch turns that into an empty
     * string.
     */
    fun getOldUuid(): String {
        try {
            val uuid = prefs.getString("flutter.uuid_v2", "")
            if (uuid != null && uuid != "") return uuid
        } catch (_: Exception) { }

        return ""
    }

    /**
     * Stops nothing directly: it sends the MSG_COMMAND and COMMAND_STOP pair, which the Receiver
     * handles by calling stopVpn. It returns true without checking delivery.
     */
    fun stopTunnnel(): Boolean {
        Log.i("com.garralix.craft", "MainActivity.stopTunnel, send stop command to vpn service")
        VpnManager.sendMsg2Service(this, Constants.MSG_COMMAND, Constants.COMMAND_STOP)
        Log.i("com.garralix.craft", "MainActivity.stopTunnel, send stop command to vpn service ok")
        return true
    }

    private fun update(path: String): Boolean {
        return installApk(path)
    }

    /**
     * Turns an id into lowercase UUID text. Dashes are removed, only the last 32 characters are
     * kept, and the last 16 hex characters form the low half while any characters before them form
     * the high half. For example, 0000000000000001 becomes 00000000-0000-0000-0000-000000000001. A
     * zero low half, fewer than 16 characters, or a non-hex character (the parse throws) gives an
     * empty string.
     */
    private fun formatId(id: String?): String {
        try {
            Log.d("com.garralix.craft", "MainActivity.formatId: id=${id}")
            if (id == null || TextUtils.isEmpty(id)) {
                return ""
            }

            val idStr = id.lowercase().replace("-", "")
            Log.d("com.garralix.craft", "MainActivity.formatId: idStr=${idStr}")

            // 只保留最后 32 位
            val t = if (idStr.length > 32) {
                idStr.substring(idStr.length - 32, idStr.length)
            } else {
                idStr
            }
            if (t.length > 16) {
                // toULong followed by toLong keeps all 64 bits, so a value above Long.MAX_VALUE
                // turns negative instead of failing the parse.
                val higher = t.substring(0, t.length - 16).toULong(radix = 16).toLong()
                val lower = t.substring(t.length - 16, t.length).toULong(radix = 16).toLong()
                if (lower == 0L) {
                    return ""
                }
                return UUID(higher, lower).toString().lowercase()
            } else if (t.length == 16) {
                val lower = t.toULong(radix = 16).toLong()
                if (lower == 0L) {
                    return ""
                }
                return UUID(0, lower).toString().lowercase()
            }
        } catch (e: Exception) {
            Log.d("com.garralix.craft", "MainActivity.formatId error: ${e}")
        }

        return ""
    }

    /**
     * The id may reach native code only later, once the OAID lookup reports back.
     */
    fun getDeviceIdCustom() {
        // 将设备 id 传给 native 层
        getDeviceIdV2 { deviceId -> passDeviceId(deviceId) }
    }

    /**
     * Tries the library's unique id first, then OAID, then the widevine and Android ids, then a
     * random UUID. Each branch calls callback once and stops.
     */
    private fun getDeviceIdV2(callback: (String) -> Unit) {
        // tryOtherIds 尝试除了 imei 或 oaid 外的其他 id 生成方法
        fun tryOtherIds() {
            val widevineId = formatId(DeviceID.getWidevineID())
            val androidId = formatId(DeviceID.getAndroidID(this))
            if (!TextUtils.isEmpty(widevineId) && !TextUtils.isEmpty(androidId)) {
                // Concatenates the two formatted ids and hashes them with SHA-1; formatId keeps
                // the last 32 of the 40 hex digits and returns them as a UUID.
                val deviceId = formatId(sha1(widevineId + androidId));
                Log.d("com.garralix.craft", "MainActivity.getDeviceIdV2: type=widevine+android, id=${deviceId}")
                callback(deviceId)
                return
            }
            if (!TextUtils.isEmpty(widevineId)) {
                Log.d("com.garralix.craft", "MainActivity.getDeviceIdV2: type=widevine, id=${widevineId}")
                callback(widevineId)
                return
            }
            if (!TextUtils.isEmpty(androidId)) {
                Log.d("com.garralix.craft", "MainActivity.getDeviceIdV2: type=android, id=${androidId}")
                callback(androidId)
                return
            }
            // 所有都错误，使用随机 id
            val id = UUID.randomUUID().toString().lowercase(Locale.ROOT)
            Log.d("com.garralix.craft", "MainActivity.getDeviceIdV2: type=random, id=${id}")
            callback(id)
        }

        try {
            val deviceId = formatId(DeviceID.getUniqueID(this))
            if (!TextUtils.isEmpty(deviceId)) {
                Log.d("com.garralix.craft", "MainActivity.getDeviceIdV2: type=imei, id=${deviceId}")
                callback(deviceId)
                return
            }
        } catch (_: Exception) { }

        // The OAID result arrives through the IGetter methods, not as a return value. An empty
        // result or an error falls back to tryOtherIds, while an exception from the call itself
        // goes straight to a random id and skips the other sources.
        try {
            DeviceID.getOAID(
                this,
                object : IGetter {
                    override fun onOAIDGetComplete(result: String) {
                        val deviceId = formatId(result);
                        if (!TextUtils.isEmpty(deviceId)) {
                            Log.d("com.garralix.craft", "MainActivity.getDeviceIdV2: type=oaid, id=${deviceId}")
                            callback(deviceId)
                        } else {
                            tryOtherIds()
                        }
                    }

                    override fun onOAIDGetError(error: Exception) {
                        tryOtherIds()
                    }
                }
            )
        } catch (_: Exception) {
            val id = UUID.randomUUID().toString().lowercase(Locale.ROOT)
            Log.d("com.garralix.craft", "MainActivity.getDeviceIdV2: type=random, id=${id}")
            callback(id)
        }
    }

    fun sha1(input: String): String = hashString("SHA-1", input)
    fun md5(input: String): String = hashString("MD5", input)

    /**
     * Each digest byte becomes two lowercase hex digits, so SHA-1 yields 40 characters and MD5 32;
     * toByteArray encodes the input as UTF-8.
     */
    private fun hashString(type: String, input: String): String {
        val bytes = MessageDigest
            .getInstance(type)
            .digest(input.toByteArray())

        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns false when the file is missing or no activity handles the install intent; true only
     * means the installer screen was launched.
     */
    fun installApk(path: String): Boolean {
        val file = File(path)
        if (file.exists()) {
            val promptInstall = Intent(Intent.ACTION_VIEW)
                .setDataAndType(
                    uriFromFile(applicationContext, file),
                    "application/vnd.android.package-archive"
                )
            // NEW_TASK is needed to start an activity from the application context, and the read
            // grant lets the installer open the content URI.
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

    fun uriFromFile(context: Context, file: File): Uri {
        // For apps targeting N or later, a file URI placed in an intent throws, so a FileProvider
        // content URI under the app id plus .provider is used; older versions pass the plain file
        // URI.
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
}
