package com.veltetra.insapp

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds: the stand-ins answer on other threads. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue("timed out", condition())
}

/**
 * The view model factory keeps the first Application it saw; each test has its own, so the
 * factory is made anew as in a new process.
 */
fun forgetEarlierApplication() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        .apply { isAccessible = true }.set(null, null)
}
