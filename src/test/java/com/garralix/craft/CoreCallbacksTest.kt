/*
 * Plays the native core's part and checks that MainActivity and VpnService answer its calls alike:
 * device ids, stored facts, digests, APK installs and UI broadcasts. The launched activity and the
 * created service share one Robolectric application, so a setting or preference a test writes
 * reaches both. Results are read back from ShadowLog, from the activities the shadow application
 * records as started, and from a receiver the test registers.
 */
package com.garralix.craft

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Settings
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
import org.robolectric.shadows.ShadowLog
import java.io.File

/** What the native core calls through JNI: here the test plays the core's part. */
@RunWith(RobolectricTestRunner::class)
class CoreCallbacksTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = launch().get()
    private val service = Robolectric.buildService(VpnService::class.java).create().get()

    /** The id each side hands the core for a device whose only id is [androidId]. */
    private fun passedIds(androidId: String?): List<String> {
        // A null androidId is written too; that is how the random fallback is reached.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        ShadowLog.clear()
        activity.getDeviceIdCustom()
        service.getDeviceIdCustom()
        // Each side logs one passDeviceId line under aox, the activity first, so the list is the
        // activity's id, then the service's.
        return ShadowLog.getLogsForTag("aox").map { it.msg.substringAfter("passDeviceId: ") }
    }

    @Test
    fun deviceIdReachesTheCore() {
        // Sixteen hex digits fill the UUID's last sixteen places and zeros fill the rest; the
        // activity's id differs only by a leading d.
        assertEquals(listOf("d0000000-0000-0000-0123-456789abcdef", "00000000-0000-0000-0123-456789abcdef"),
            passedIds("0123456789abcdef"))
    }

    @Test
    fun deviceIdFoldsHexIdsAndFallsBackToRandom() {
        val uuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        // Dashes are dropped and letters lowered, so twenty digits, 12340123456789abcdef, are
        // left-padded with zeros to thirty-two; forty digits keep only their last thirty-two.
        assertEquals(listOf("d0000000-0000-1234-0123-456789abcdef", "00000000-0000-1234-0123-456789abcdef"),
            passedIds("1234-0123456789ABCDEF"))
        assertEquals(listOf("d1111111-2222-2222-3333-333344444444", "11111111-2222-2222-3333-333344444444"),
            passedIds("ffffffff11111111222222223333333344444444"))
        for (unusable in listOf(null, "12345678", "abcdef0000000000000000", "0123456789abcdeg")) {
            val ids = passedIds(unusable)
            // The input is the assertion message, so a failure names it.
            assertEquals(unusable, 2, ids.size)
            assertTrue(unusable, ids.all { uuid.matches(it) } && ids[0].startsWith("d") && ids[0] != ids[1])
            // passedIds cleared the log, so two means one type=random line per side for this
            // input.
            assertEquals(unusable, 2, ShadowLog.getLogsForTag("com.garralix.craft").count { "type=random" in it.msg })
        }
    }

    @Test
    fun factsReadSettingsPreferencesAndInstaller() {
        // With nothing stored, each fact is an empty string, not null.
        assertEquals("" to "", activity.oldUuid to service.getOldUuid())
        assertEquals("" to "", activity.deviceName to service.getDeviceName())
        assertEquals("" to "", activity.installer to service.getInstaller())

        // The Dart side's preferences file and its flutter.-prefixed key; commit writes at once,
        // so the reads below see it.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.uuid_v2", "uuid-from-dart").commit()
        Settings.Secure.putString(app.contentResolver, "bluetooth_name", "Pixel")
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        assertEquals("uuid-from-dart" to "uuid-from-dart", activity.oldUuid to service.getOldUuid())
        assertEquals("Pixel" to "Pixel", activity.deviceName to service.getDeviceName())
        assertEquals("com.android.vending" to "com.android.vending", activity.installer to service.getInstaller())

        val os = "M:${Build.MANUFACTURER},m:${Build.MODEL},v:${Build.VERSION.RELEASE},s:${Build.VERSION.SDK_INT}"
        assertEquals(os to os, activity.osVersion to service.getOsVersion())
        val sha1 = "a9993e364706816aba3e25717850c26c9cd0d89d"
        val md5 = "900150983cd24fb0d6963f7d28e17f72"
        assertEquals(listOf(sha1, md5, sha1, md5), listOf(activity.sha1("abc"), activity.md5("abc"), service.sha1("abc"), service.md5("abc")))
    }

    @Test
    fun installApkHandsAnUpdateToTheInstaller() {
        // Under filesDir, which the URI below exposes as files/ under the authority
        // com.garralix.craft.provider.
        val update = File(app.filesDir, "update.apk").apply { writeText("apk") }
        for (installApk in listOf(activity::installApk, service::installApk)) {
            assertTrue(installApk(update.path))
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("content://com.garralix.craft.provider/files/update.apk", intent.data.toString())
            assertEquals("application/vnd.android.package-archive", intent.type)
            // A new task, since the service has no task of its own, and read access to the URI for
            // the installer.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)

            assertFalse(installApk(File(app.filesDir, "missing.apk").path))
            // Robolectric now throws ActivityNotFoundException for an unresolved intent;
            // installApk must answer false instead.
            shadowOf(app).checkActivities(true)
            assertFalse(installApk(update.path))
            shadowOf(app).checkActivities(false)
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }

    @Test
    fun uiEventsReachThisPackage() {
        val received = mutableListOf<Intent>()
        val filter = IntentFilter("com.garralix.craft.action.ui.event_active")
        filter.addAction("com.garralix.craft.action.ui.event_stats")
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received += intent }
        }, filter, Context.RECEIVER_NOT_EXPORTED)

        VpnManager.sendIntMsg2UI(app, Constants.EVENT_ACTIVE, 1)
        VpnManager.sendStringMsg2UI(app, Constants.EVENT_STATS, "stats")
        VpnManager.sendMapIntMsg2UI(app, Constants.EVENT_STATS, mapOf("up" to 3, "down" to 4))
        // Delivers the queued broadcasts in send order, which the indexes below rely on.
        idle()

        assertEquals(listOf(app.packageName), received.map { it.`package` }.distinct())
        // An int or string travels as the extra key; a map travels as one extra per entry.
        assertEquals(1, received[0].getIntExtra("key", 0))
        assertEquals("stats", received[1].getStringExtra("key"))
        assertEquals(3 to 4, received[2].getIntExtra("up", 0) to received[2].getIntExtra("down", 0))
        assertFalse(received[2].hasExtra("key"))
    }
}
