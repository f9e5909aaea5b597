/*
 * Checks VpnService's life cycle. Starting builds a tun, hands it to the native core and goes
 * foreground. The tests also cover a second start, a missing tun or a bad descriptor, and stop and
 * destroy releasing the core, receivers and network callback, plus screen broadcasts and
 * protectFd. The helpers above the class are shared by the other test classes. Since the core's
 * running state is asked of the class rather than an instance, every test ends by stopping
 * whatever tunnel it left.
 */
package com.garralix.craft

import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Looper
import android.os.ParcelFileDescriptor
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import java.io.File

/** Collects the keys of the service's state broadcasts to the UI. */
fun stateEvents(): MutableList<Int> {
    val keys = mutableListOf<Int>()
    RuntimeEnvironment.getApplication().registerReceiver(object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { keys += intent.getIntExtra("key", -1) }
    }, IntentFilter("com.garralix.craft.action.ui.event_states"), Context.RECEIVER_NOT_EXPORTED)
    return keys
}

/**
 * Runs every task queued on the main looper, which is where broadcasts and posted work are
 * delivered.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Creates and starts the service as startForegroundService does. */
fun startVpn(): ServiceController<VpnService> = Robolectric.buildService(VpnService::class.java).create().startCommand(0, 1)

/** Stops a tunnel a test left running, so that the native core's state does not leak into the next. */
fun stopLeftTunnel() {
    // tunnelIsRunning is asked of the class, so a new instance is created only to be destroyed.
    if (VpnService.tunnelIsRunning()) Robolectric.buildService(VpnService::class.java).create().destroy()
}

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    /** The service is only started once the user has given VPN consent. */
    @Before
    fun giveConsent() = ShadowVpnService.setPrepareResult(null)

    @After
    fun tearDown() = stopLeftTunnel()

    @Test
    fun startBuildsTunHandsItToCoreAndGoesForeground() {
        val events = stateEvents()
        val service = startVpn().get()
        idle()

        // The session, MTU, addresses, DNS and routes the service set on its Builder, as the
        // shadow logs them.
        assertTrue(logged("VpnService.Builder", "establish: session aoxvpn, mtu 1500, addresses [10.255.0.1/30], " +
            "dns [1.1.1.1], routes [0.0.0.0/0]"))
        assertTrue(logged("aox", "tunnel running"))
        assertTrue(VpnService.tunnelIsRunning())
        val shadow = shadowOf(service)
        assertEquals(1, shadow.lastForegroundNotificationId)
        val notification = shadow.lastForegroundNotification
        assertEquals("AOX_CHANNEL", notification.channelId)
        assertEquals(service.getString(R.string.title) + ": " + service.getString(R.string.notify),
            notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(R.drawable.ic_notify, notification.smallIcon.resId)
        assertEquals(MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // Exactly one state broadcast for the start, key 2; the stop in another test gives 0.
        assertEquals(listOf(2), events)

        // Started again while running: no second tun.
        ShadowLog.clear()
        // A direct second start must log and reuse the tun, not establish another.
        service.onStartCommand(null, 0, 2)
        assertFalse(logged("VpnService.Builder", "establish"))
        assertTrue(logged("com.garralix.craft", "tun device has already been created"))
    }

    @Test
    fun noTunOrNativeFailureShowsNothing() {
        val events = stateEvents()
        // Consent is now missing, so establish returns null and no tun is made.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        val service = startVpn().get()
        // Hands the core fd -1 directly, which it must reject without running.
        service.startVpn(-1)
        idle()

        assertTrue(logged("com.garralix.craft", "aox create tun device failed"))
        assertTrue(logged("aox", "startTunnel: bad fd -1"))
        assertFalse(VpnService.tunnelIsRunning())
        assertNull(shadowOf(service).lastForegroundNotification)
        assertEquals(emptyList<Int>(), events)
    }

    @Test
    fun stopCommandStopsTunnelOnceAndReleasesEverything() {
        val controller = startVpn()
        val service = controller.get()
        val connectivity = shadowOf(service.getSystemService(ConnectivityManager::class.java))
        assertTrue(connectivity.networkCallbacks.single() is DefaultNetworkCallback)
        // Registered after the start, so only the stop's broadcast is collected.
        val events = stateEvents()

        // Reload only logs.
        VpnManager.sendMsg2Service(service, Constants.MSG_COMMAND, Constants.COMMAND_RELOAD)
        idle()
        assertTrue(logged("com.garralix.craft", "unexpected reload command"))
        assertTrue(VpnService.tunnelIsRunning())

        service.stopTunnnel()
        idle()
        assertTrue(logged("aox", "tunnel stopped"))
        assertFalse(VpnService.tunnelIsRunning())
        assertEquals(listOf(0), events)
        // The service stops itself once the tunnel is down.
        assertTrue(shadowOf(service).isStoppedBySelf)

        controller.destroy()
        // Destroy must unregister the service's receiver and its network callback.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.none { it.broadcastReceiver.javaClass.name == "com.garralix.craft.VpnService\$Receiver" })
        assertTrue(connectivity.networkCallbacks.isEmpty())

        // A second stop does nothing.
        ShadowLog.clear()
        // The core is not asked again and no second state broadcast is sent.
        service.stopTunnnel()
        idle()
        assertFalse(logged("aox", "stopTunnel"))
        assertEquals(listOf(0), events)
    }

    @Test
    fun screenBroadcastsReachTheReceiver() {
        startVpn()
        val app = RuntimeEnvironment.getApplication()
        // Sent by the test; on a device only the system sends these, and only to receivers
        // registered at runtime.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle()

        assertTrue(logged("com.garralix.craft", "SCREEN_OFF, stop querying stats"))
        assertTrue(logged("com.garralix.craft", "SCREEN_ON, start querying stats"))
    }

    @Test
    fun protectFdAnswersWhetherThePlatformProtects() {
        val service = Robolectric.buildService(VpnService::class.java).create().get()
        // A real open descriptor, from a temporary file, so ShadowPlatformVpn's /proc/self/fd
        // check finds it until it is closed.
        val socket = ParcelFileDescriptor.open(File.createTempFile("socket", null), ParcelFileDescriptor.MODE_READ_ONLY)
        val fd = socket.fd

        assertTrue(service.protectFd(fd))
        socket.close()
        assertFalse(service.protectFd(fd))
    }
}
