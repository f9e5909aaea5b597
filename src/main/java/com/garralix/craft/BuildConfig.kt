/*
 * Gives the code the package's application id as a compile-time constant.
 */
package com.garralix.craft

/**
 * What the Android build would generate: the application id, the one member the code reads.
 */
object BuildConfig {
    const val APPLICATION_ID = "com.garralix.craft"
}
