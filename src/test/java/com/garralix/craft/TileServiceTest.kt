/*
 * Checks the quick settings tile against the tunnel's state broadcasts and its click handling. The
 * tile follows state only between onStartListening and onStopListening, while its own receiver is
 * registered. A click either opens MainActivity or stops a running tunnel.
 */
package com.garralix.craft

import android.service.quicksettings.Tile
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
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class TileServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tile = Robolectric.buildService(TileService::class.java).create().get()

    /**
     * Counts receivers of TileService's nested Receiver class, found by name.
     */
    private fun tileReceivers() =
        shadowOf(app).registeredReceivers.count { it.broadcastReceiver.javaClass.name == "com.garralix.craft.TileService\$Receiver" }

    @After
    fun tearDown() = stopLeftTunnel()

    @Test
    fun tileFollowsTheTunnelAndStopsListening() {
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals(app.getString(R.string.title), tile.qsTile.label)

        // The same state broadcast the service sends; idle delivers it to the tile's receiver.
        VpnManager.sendIntMsg2UI(app, Constants.EVENT_STATES, Constants.STATE_STARTED)
        idle()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        VpnManager.sendIntMsg2UI(app, Constants.EVENT_STATES, Constants.STATE_STOPPED)
        idle()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        assertEquals(1, tileReceivers())
        tile.onStopListening()
        assertEquals(0, tileReceivers())
    }

    @Test
    fun clickWhileInactiveOpensTheApp() {
        tile.onStartListening()
        tile.onClick()

        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun clickWhileActiveStopsTheVpn() {
        ShadowVpnService.setPrepareResult(null)
        // The tunnel runs before the tile listens, so onStartListening must read the state itself
        // rather than wait for a broadcast.
        startVpn()
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)

        tile.onClick()
        idle()
        assertFalse(VpnService.tunnelIsRunning())
        assertTrue(logged("aox", "tunnel stopped"))
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        // Stopping must not also open the app.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
