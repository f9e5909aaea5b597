// Stand-in for com.github.gzuliyujiang.oaid, which no reachable registry serves: the calls the app
// makes, each reading the platform's own id and answering "" or an error where the device has none.
package com.github.gzuliyujiang.oaid

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.MediaDrm
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.provider.Settings
import android.telephony.TelephonyManager
import java.util.UUID

object DeviceID {
    private val WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")
    private const val ADVERTISING_ID_SERVICE = "com.google.android.gms.ads.identifier.service.START"
    private const val ADVERTISING_ID_PACKAGE = "com.google.android.gms"
    private const val ADVERTISING_ID_INTERFACE =
        "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService"

    /** The telephony device id where this app may read it, else "". */
    @SuppressLint("HardwareIds", "MissingPermission")
    @Suppress("DEPRECATION")
    fun getUniqueID(context: Context): String {
        return try {
            val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) telephony?.imei else telephony?.deviceId) ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /** Asks the device's advertising id provider; reports an error where the device has none. */
    fun getOAID(context: Context, getter: IGetter) {
        // Asks only Google Play services' advertising id service, unlike the library, which also
        // tries phone makers' own OAID providers.
        val intent = Intent(ADVERTISING_ID_SERVICE).setPackage(ADVERTISING_ID_PACKAGE)
        if (context.packageManager.resolveService(intent, 0) == null) {
            getter.onOAIDGetError(IllegalStateException("no OAID provider on this device"))
            return
        }
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(ADVERTISING_ID_INTERFACE)
                    service.transact(1, data, reply, 0)
                    reply.readException()
                    getter.onOAIDGetComplete(reply.readString() ?: "")
                } catch (e: Exception) {
                    getter.onOAIDGetError(e)
                } finally {
                    data.recycle()
                    reply.recycle()
                    context.unbindService(this)
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {}
        }
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            getter.onOAIDGetError(IllegalStateException("the OAID provider refused the binding"))
        }
    }

    /** The Widevine DRM's device unique id as hex, "" where the device gives none. */
    @Suppress("DEPRECATION")
    fun getWidevineID(): String {
        var drm: MediaDrm? = null
        return try {
            drm = MediaDrm(WIDEVINE)
            drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID).joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            ""
        } finally {
            drm?.release()
        }
    }

    /** Settings.Secure.ANDROID_ID, "" when unset. */
    @SuppressLint("HardwareIds")
    fun getAndroidID(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }
}
