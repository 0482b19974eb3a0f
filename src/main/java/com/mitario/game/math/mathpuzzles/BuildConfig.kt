/*
 * Keeps the build type as a compile-time constant, set to release.
 */
package com.mitario.game.math.mathpuzzles

/**
 * Build constants, which Android's Gradle plugin would generate; this Maven build keeps them here.
 */
object BuildConfig {
    const val BUILD_TYPE = "release"
}
