package com.garralix.craft

import android.content.Intent
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Launches MainActivity as the launcher does, through the manifest's launcher intent. */
fun launch(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val launcher: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, launcher.component!!.className)
    return Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
}

fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { it.msg.contains(text) }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchReachesCoreFacebookAndChannel() {
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        val activity = launch()

        assertTrue(logged("aox", "startManager"))
        assertTrue(FacebookSdk.isInitialized())
        assertEquals(activity.getString(R.string.facebook_app_id), FacebookSdk.getApplicationId())
        assertTrue(logged("FacebookSDK.AppEvents", "\"_eventName\":\"App Launched\""))
    }

    @Test
    fun channelAnswersFlavorAndNothingElse() {
        val messenger = launch().flutterEngine!!.dartExecutor.binaryMessenger
        fun call(method: String): Any? {
            var answer: Any? = null
            val result = object : MethodChannel.Result {
                override fun success(result: Any?) { answer = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
                override fun notImplemented() { answer = "not implemented" }
            }
            assertTrue(messenger.send(Constants.AOX_PACKAGE, MethodCall(method), result))
            return answer
        }

        assertEquals("official", call("getFlavor"))
        assertEquals("not implemented", call("startTunnel"))
    }
}
