/*
 * Sends broadcasts restricted to this app's package, carrying one int, one string or a map of
 * ints. Each helper names the action as the given prefix, a dot and the name, and prints any
 * exception instead of rethrowing it. The class instance holds a context and engine, but all
 * sending goes through the companion helpers.
 */
package com.garralix.craft

import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.FlutterEngine

class EventManager(private val context: Context, private val flutterEngine: FlutterEngine) {


    companion object {
        fun SendInt(context: Context, action: String, name: String, event: Int) {
            try {
                val intent: Intent = Intent()
                intent.`package` = Constants.AOX_PACKAGE
                // For example, prefix "com.garralix.craft.action.ui" with name "event_states"
                // gives the action "com.garralix.craft.action.ui.event_states".
                intent.action = "$action.$name"
                intent.putExtra("key", event)
                context.sendBroadcast(intent)
            } catch (err: Exception) {
                err.printStackTrace();
            }

        }

        fun SendString(context: Context, action: String, name: String, event: String) {
            try {
                val intent: Intent = Intent()
                intent.`package` = Constants.AOX_PACKAGE
                intent.action = "$action.$name"
                intent.putExtra("key", event)
                context.sendBroadcast(intent)

            } catch (err: Exception) {
                err.printStackTrace();
            }
        }

        fun SendMapInt(
            context: Context,
            action: String,
            name: String,
            event: Map<String, Int>
        ) {
            try {
                val intent: Intent = Intent()
                intent.`package` = Constants.AOX_PACKAGE
                intent.action = "$action.$name"
                // Each entry becomes its own extra, not the single "key" extra the other two
                // helpers use; an empty map sends no extras.
                for ((k, v) in event) {
                    intent.putExtra(k, v)
                }
                context.sendBroadcast(intent)
            } catch (err: Exception) {
                err.printStackTrace();
            }
        }
    }
}
