/*
 * Checks MainActivity's launch and its VPN start and stop, and holds helpers the other test
 * classes share. launch builds the activity from the manifest's launcher intent, so every test
 * also proves that the manifest names it. Each test creates its own activity, and a tunnel left
 * running is stopped afterwards because the core's state outlives the test instance.
 */
package com.garralix.craft

import android.app.Activity
import android.content.Intent
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService

/** Launches MainActivity as the launcher does, through the manifest's launcher intent. */
fun launch(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // This is null, and so fails here, when the manifest declares no launcher activity.
    val launcher: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, launcher.component!!.className)
    // setup runs create, start, postCreate, resume and visible, as a real launch would.
    return Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
}

fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { it.msg.contains(text) }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = stopLeftTunnel()

    @Test
    fun launchReachesCoreFacebookAndChannel() {
        FacebookSdk.setIsDebugEnabled(true)
        // Debug plus APP_EVENTS make the SDK log each app event, which the last check reads.
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        val activity = launch().get()

        assertTrue(logged("aox", "startManager"))
        assertTrue(FacebookSdk.isInitialized())
        assertEquals(activity.getString(R.string.facebook_app_id), FacebookSdk.getApplicationId())
        assertTrue(logged("FacebookSDK.AppEvents", "\"_eventName\":\"App Launched\""))
    }

    @Test
    fun channelAnswersFlavorAndNothingElse() {
        val messenger = launch().get().flutterEngine!!.dartExecutor.binaryMessenger
        // answer is filled before send returns, since the handler is called in place.
        fun call(method: String): Any? {
            var answer: Any? = null
            val result = object : MethodChannel.Result {
                override fun success(result: Any?) { answer = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
                override fun notImplemented() { answer = "not implemented" }
            }
            // send is false when nothing handles the channel, so this also checks that the handler
            // was registered.
            assertTrue(messenger.send(Constants.AOX_PACKAGE, MethodCall(method), result))
            return answer
        }

        assertEquals("official", call("getFlavor"))
        // Only getFlavor is handled; any other method gets notImplemented.
        assertEquals("not implemented", call("startTunnel"))
    }

    @Test
    fun startTunnelAsksForConsentFirst() {
        // A non-null prepare result means consent is still needed.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        val activity = launch().get()

        assertFalse(activity.startTunnel())
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(0, request.requestCode)
        assertEquals("consent", request.intent.action)
        // A refusal starts nothing; only RESULT_OK starts the service.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(VpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun appTurnsTheVpnOnAndOffThenShutsDown() {
        // A null result from prepare means consent was already given, so startTunnel starts the
        // service at once.
        ShadowVpnService.setPrepareResult(null)
        val controller = launch()
        val activity = controller.get()

        assertTrue(activity.startTunnel())
        val started = shadowOf(app).nextStartedService
        assertEquals(VpnService::class.java.name, started.component!!.className)
        // Runs the started intent through the service as the system would, with start id 1.
        Robolectric.buildService(VpnService::class.java, started).create().startCommand(0, 1)
        assertTrue(VpnService.tunnelIsRunning())

        activity.stopTunnnel()
        // The stop completes only once the main looper has run.
        idle()
        assertFalse(VpnService.tunnelIsRunning())
        assertTrue(logged("aox", "tunnel stopped"))

        controller.destroy()
        assertTrue(logged("aox", "stopManager"))
    }
}
