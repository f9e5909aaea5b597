/*
 * Launches the app as its launcher would and plays the Flutter UI's first call, printing what
 * happens instead of asserting it. It shares launch with the tests, so the same manifest checks
 * run first.
 */
package com.garralix.craft

import android.Manifest
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The app's start in its host here, not a test: the manifest's launcher activity launched under
 * Robolectric, with the app's log on stdout. `mvn -q test -Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Robolectric's log goes to stdout as it is written, so the app's own lines show in the
        // run.
        ShadowLog.stream = System.out
        FacebookSdk.setIsDebugEnabled(true)
        // Makes the Facebook SDK log its app events too.
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        val app = RuntimeEnvironment.getApplication()
        // Granted at install on a device; Robolectric grants nothing by itself.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        val activity = launch().get()
        println("Start: ${activity.javaClass.name} launched through the launcher intent")

        // The Dart side's part: the Flutter UI asks for the flavour on the app's channel.
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(Constants.AOX_PACKAGE, MethodCall("getFlavor"),
            object : MethodChannel.Result {
                // The messenger calls the handler in place, so one of these prints before start
                // returns.
                override fun success(result: Any?) = println("Start: getFlavor answered $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("Start: getFlavor failed: $errorCode $errorMessage")
                override fun notImplemented() = println("Start: getFlavor not implemented")
            })
    }
}
