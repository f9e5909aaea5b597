/*
 * Keeps a Quick Settings tile in step with the VPN tunnel, and a tap either opens the main screen
 * or stops the tunnel. While the tile is visible, it reads VpnService.tunnelIsRunning once and
 * then follows state broadcasts through a private receiver. The receiver is registered in
 * onStartListening and removed in onStopListening, so those two calls must stay paired.
 */
package com.garralix.craft

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.util.Log

@TargetApi(Build.VERSION_CODES.N)
class TileService : android.service.quicksettings.TileService() {
    /**
     * Non-null only between onStartListening and onStopListening, kept so the same instance can be
     * unregistered.
     */
    private var receiver: Receiver? = null

    /**
     * Takes a Tile.STATE_* value and rewrites the label and icon on every call; nothing shows
     * until updateTile pushes the change, and the safe calls make it a no-op while qsTile is null.
     */
    fun setState(state: Int){
        qsTile?.setState(state)
        qsTile?.setLabel(resources.getString(R.string.title))
        qsTile?.icon = Icon.createWithResource(applicationContext, R.drawable.ic_notify)
        qsTile?.updateTile()

        Log.d("com.garralix.craft", String.format("TileService.setState = %s", state))
    }

    override fun onStartListening() {
        Log.d("com.garralix.craft", "TileService.onStartListening")

        // The state is read directly here because the receiver below does not exist yet to catch
        // earlier broadcasts.
        if(!VpnService.tunnelIsRunning()){
            Log.i("com.garralix.craft", "TileService.onStartListening, vpn not running and set state to inactive")

            setState(Tile.STATE_INACTIVE)
        } else {
            Log.i("com.garralix.craft", "TileService.onStartListening, vpn is running and set state to active")

            setState(Tile.STATE_ACTIVE)
        }

        super.onStartListening()

        receiver = Receiver(this)
        // From Android 13 such receivers need an export flag, and RECEIVER_NOT_EXPORTED limits
        // delivery to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                receiver,
                IntentFilter("com.garralix.craft.action.ui.event_states"),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            registerReceiver(
                receiver,
                IntentFilter("com.garralix.craft.action.ui.event_states")
            )
        }
    }

    override fun onStopListening() {
        Log.d("com.garralix.craft", "TileService.onStopListening")

        unregisterReceiver(receiver)
        receiver = null

        super.onStopListening()
    }

    override fun onClick() {
        Log.d("com.garralix.craft", "TileService.onClick")
        super.onClick()

        // Inactive launches MainActivity from the service context, which needs NEW_TASK, and
        // collapses the panel; active asks the service to stop. Any other state, including null,
        // does nothing.
        when (qsTile?.state) {
            Tile.STATE_INACTIVE -> {
                // Open App
                Log.i("com.garralix.craft", "TileService.onClick, ready to start ui for enable vpn")

                val intent = Intent(applicationContext, MainActivity::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                startActivityAndCollapse(intent)
            }
            Tile.STATE_ACTIVE -> {
                // Stop vpn
                Log.i("com.garralix.craft", "TileService.onClick, stop vpn")

                VpnManager.sendMsg2Service(this, Constants.MSG_COMMAND, Constants.COMMAND_STOP)
            }
        }
    }

    private class Receiver(val service: TileService) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d("com.garralix.craft", "TileService.Receiver.onReceive")

            if (intent != null) {
                // The state comes in the "key" extra; a missing extra gives -1, and any value
                // other than STOPPED or STARTED leaves the tile unchanged.
                when (intent.getIntExtra("key", -1)) {
                    Constants.STATE_STOPPED -> {
                        Log.d("com.garralix.craft", "TileService.Receiver.onReceive STOPPED")
                        service.setState(Tile.STATE_INACTIVE)
                    }
                    Constants.STATE_STARTED -> {
                        Log.d("com.garralix.craft", "TileService.Receiver.onReceive STARTED")
                        service.setState(Tile.STATE_ACTIVE)
                    }
                }
            }
        }
    }
}
