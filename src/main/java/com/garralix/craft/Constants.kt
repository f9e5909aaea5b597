/*
 * Shared constant values: event names, message and event type codes, numbered service states and
 * commands, the app package name, the preferences file name and the two broadcast action prefixes.
 */
package com.garralix.craft

object Constants {

    const val EVENT_ACTIVE = "event_active";
    const val EVENT_STATS = "event_stats";
    const val EVENT_STATES = "event_states";

    // MSG type
    const val MSG_COMMAND = 2;

    // EVENT type
    const val EVENT_TYPE_INT = 1;
    const val EVENT_TYPE_STRING = 2;
    const val EVENT_TYPE_MAP_INT = 3;


    const val STATE_STOPPED = 0;
    const val STATE_STARTING = 1;
    const val STATE_STARTED = 2;
    const val STATE_STOPPING = 3;
    const val STATE_RESTARTING = 4;

    const val COMMAND_STOP = 1;
    const val COMMAND_RELOAD = 2;


    const val AOX_PACKAGE = "com.garralix.craft";
    /**
     * Preferences file that MainActivity opens and reads saved keys from, such as flutter.uuid_v2.
     */
    const val SHARED_PREFERENCE_NAME = "FlutterSharedPreferences";
    const val BROADCAST_ACTION_SERVICE = "com.garralix.craft.action.service";
    const val BROADCAST_ACTION_UI = "com.garralix.craft.action.ui";

}
