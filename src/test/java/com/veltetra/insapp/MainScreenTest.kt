package com.veltetra.insapp

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.github.kittinunf.fuel.core.FoldableRequestInterceptor
import com.github.kittinunf.fuel.core.FuelManager
import com.veltetra.insapp.ui.home.dialog.StalkerInfoDialogFragment
import com.veltetra.insapp.ui.webview.activity.WebActivity
import com.veltetra.insapp.util.Prefs
import com.veltetra.insapp.viewmodel.MainViewModel
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.item_stalker_layout.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubServers
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val prefs by lazy { Prefs(app) }

    @Before
    fun route() {
        StubServers.route()
        forgetEarlierApplication()
    }

    private fun loadedMain(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { main.scrollViewMain.visibility == View.VISIBLE || main.btnRetry.visibility == View.VISIBLE }
        return main
    }

    private fun rowNames(main: MainActivity) =
        ViewModelProvider(main).get(MainViewModel::class.java).getStalkers().value!!.map { it.userName }

    @Test
    fun guestSeesSamplePeopleUnmaskedAndIsAskedToLogIn() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { main.recyclerviewStalkers.adapter!!.itemCount == 30 && main.txtFullName.text.isNotEmpty() }

        val row = main.recyclerviewStalkers.getChildAt(0)
        assertNotEquals("****** *****", row.txtFullNameItem.text.toString())
        assertTrue(row.txtFullNameItem.text.contains(" "))
        assertTrue(main.txtUserName.text.startsWith("@"))
        assertEquals(false, ViewModelProvider(main).get(MainViewModel::class.java).isLoading().value)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(main.getString(R.string.message_info_dialog),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.txtMessageInfo).text)
        row.btnActionItem.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(main.supportFragmentManager.findFragmentByTag(StalkerInfoDialogFragment::class.java.simpleName))

        assertEquals(main.getString(R.string.login_with_your_profile), main.btnFooter.text)
        main.btnFooter.performClick()
        assertEquals(WebActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun guestWithoutNetworkGetsRetryAndAShortAnswerStillShows() {
        var rewrite: (URL) -> URL = { URL("http", "127.0.0.1", 1, it.file) } // nothing listens on port 1
        val interceptor: FoldableRequestInterceptor = { next -> { request -> request.url = rewrite(request.url); next(request) } }
        FuelManager.instance.addRequestInterceptor(interceptor)
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            waitUntil { main.btnRetry.visibility == View.VISIBLE }
            assertEquals(View.GONE, main.progressMain.visibility)

            rewrite = { URL(it.toString().replace("results=30", "results=3")) }
            main.btnRetry.performClick()
            waitUntil { main.recyclerviewStalkers.adapter!!.itemCount == 3 }
            assertEquals(View.GONE, main.btnRetry.visibility)
        } finally {
            FuelManager.instance.removeRequestInterceptor(interceptor)
        }
    }

    @Test
    fun loggedInUserGetsProfileAndFollowersCachedForHalfAnHour() {
        prefs.setInstagramUserId("1001")
        prefs.setInstagramSessionId("session-1001")
        val main = loadedMain()
        assertEquals("Many Followers", main.txtFullName.text)
        assertEquals("@many", main.txtUserName.text)
        val first = rowNames(main)
        assertEquals(30, first.size)
        assertEquals(30, first.toSet().size)
        assertTrue(File(app.cacheDir, "user_cache_1001.json").exists())
        val viewModel = ViewModelProvider(main).get(MainViewModel::class.java)
        waitUntil { viewModel.getRandomImagePost("anyone") != null }
        assertNotNull(viewModel.getRandomImagePost("anyone")!!.imageResponse!!.images!!.first().url)

        assertEquals(first, rowNames(loadedMain()))
        prefs.setUserCacheTime(System.currentTimeMillis() - 31 * 60 * 1000)
        assertNotEquals(first, rowNames(loadedMain()))
    }

    @Test
    fun refusedCallShowsRetryAndRetryLoadsAgain() {
        prefs.setInstagramUserId("1002")
        prefs.setInstagramSessionId("expired")
        val main = loadedMain()
        assertEquals(View.VISIBLE, main.btnRetry.visibility)
        assertEquals(View.GONE, main.scrollViewMain.visibility)

        prefs.setInstagramSessionId("session-1002")
        main.btnRetry.performClick()
        waitUntil { main.recyclerviewStalkers.adapter!!.itemCount == 3 }
        assertEquals(View.GONE, main.btnRetry.visibility)
        assertEquals("Few Followers", main.txtFullName.text)
        assertFalse(main.isFinishing)
    }
}
