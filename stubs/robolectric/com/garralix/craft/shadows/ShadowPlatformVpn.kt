// Stand-in for the device's VPN, which Robolectric lacks: VpnService.Builder's String calls and
// establish(), and VpnService.protect(int). Registered in robolectric.properties for every test and
// for the start.
package com.garralix.craft.shadows

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import com.android.internal.net.VpnConfig
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

/**
 * Unlike the platform's protect, which binds the socket to the underlying network, this only
 * checks that the descriptor is open.
 */
@Implements(VpnService::class)
class ShadowPlatformVpn : ShadowVpnService() {
    /** A descriptor open in this process can be kept out of the tunnel. */
    @Implementation
    protected fun protect(fd: Int): Boolean = File("/proc/self/fd/$fd").exists()
}

@Implements(VpnService.Builder::class)
class ShadowPlatformVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder
    private val addresses = mutableListOf<String>()
    private val routes = mutableListOf<String>()
    private val dnsServers = mutableListOf<String>()

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        // Stored unchecked, unlike the platform's Builder, which throws IllegalArgumentException
        // for a bad address or prefix.
        addresses += "$address/$prefixLength"
        return builder
    }

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes += "$address/$prefixLength"
        return builder
    }

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder {
        dnsServers += address
        return builder
    }

    /** A tun on a temporary file; null, as on a device, while the user's VPN consent is missing. */
    @Implementation
    protected fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        val config = ReflectionHelpers.getField<VpnConfig>(builder, "mConfig")
        val tun = ParcelFileDescriptor.open(File.createTempFile("tun", null).apply { deleteOnExit() },
            ParcelFileDescriptor.MODE_READ_WRITE)
        // Kept reachable, so that the JVM never closes the descriptor behind the owner's back.
        established += tun
        Log.i("VpnService.Builder", "establish: session ${config.session}, mtu ${config.mtu}, " +
            "addresses $addresses, dns $dnsServers, routes $routes")
        return object : ParcelFileDescriptor(tun) {
            /** Hands the raw descriptor to its new owner (the platform's own call needs Android's libcore). */
            override fun detachFd(): Int = tun.fd
        }
    }

    companion object {
        private val established = mutableListOf<ParcelFileDescriptor>()
    }
}
