package com.veltetra.insapp

import android.os.Looper
import com.onesignal.OneSignal
import com.veltetra.insapp.ui.intro.activity.IntroActivity
import com.veltetra.insapp.ui.splash.activity.SplashActivity
import com.veltetra.insapp.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    private fun splashOpens(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertFalse(splash.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity.component?.className
    }

    @Test
    fun splashRoutesByLoginAndIntroStartOpensMain() {
        assertEquals(IntroActivity::class.java.name, splashOpens())

        val prefs = Prefs(RuntimeEnvironment.getApplication())
        prefs.setInstagramUserId("1001")
        prefs.setInstagramSessionId("session-1001")
        assertEquals(MainActivity::class.java.name, splashOpens())

        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        intro.findViewById<android.view.View>(R.id.btnStart).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(intro).nextStartedActivity.component?.className)
        assertTrue(intro.isFinishing)
    }

    @Test
    fun appStartSetsUpPushNotifications() {
        val builder = OneSignal.getCurrentOrNewInitBuilder()
        fun field(name: String) = builder.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(builder)
        assertSame(RuntimeEnvironment.getApplication(), OneSignal::class.java.getDeclaredField("appContext").apply { isAccessible = true }.get(null))
        assertEquals(OneSignal.OSInFocusDisplayOption.Notification, field("mDisplayOption"))
        assertEquals(true, field("mUnsubscribeWhenNotificationsAreDisabled"))
    }
}
