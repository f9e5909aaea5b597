/*
 * Sends messages from any context as broadcasts. Service commands go out as an Intent limited to
 * this app's package, carrying int "key" and "value" extras. UI messages are handed to
 * EventManager under the UI action.
 */
package com.garralix.craft

import android.content.Context
import android.content.Intent

// VpnManager sent action to UI activity or Service running in background
object VpnManager {
    fun sendMsg2Service (ctx : Context, key : Int, value : Int) {
        sendMsg("com.garralix.craft.action.service", ctx, key, value)
    }

    fun sendIntMsg2UI(ctx: Context, name: String, event: Int){
        EventManager.SendInt(ctx,"com.garralix.craft.action.ui", name, event)
    }

    fun sendStringMsg2UI(ctx: Context, name: String, event: String){
        EventManager.SendString(ctx,"com.garralix.craft.action.ui", name, event)
    }

    fun sendMapIntMsg2UI(ctx: Context, name: String, event: Map<String, Int>){
        EventManager.SendMapInt(ctx,"com.garralix.craft.action.ui", name, event)
    }

    /**
     * Any exception while building or sending the broadcast is printed and swallowed, so callers
     * never learn that a send failed.
     */
    private fun sendMsg(action : String, ctx : Context, key : Int, value : Int){
        try {
            val intent = Intent()
            intent.setPackage("com.garralix.craft")
            intent.action = action
            intent.putExtra("key",  key)
            intent.putExtra("value", value)
            ctx.sendBroadcast(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
