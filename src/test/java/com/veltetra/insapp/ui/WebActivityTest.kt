package com.veltetra.insapp.ui

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.webkit.CookieManager
import androidx.appcompat.app.AlertDialog
import com.veltetra.insapp.MainActivity
import com.veltetra.insapp.ui.webview.activity.WebActivity
import com.veltetra.insapp.util.Prefs
import kotlinx.android.synthetic.main.activity_webview.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {

    @Test
    fun finishedLoginPageWithBothCookiesStoresIdsAndOpensMain() {
        val web = Robolectric.buildActivity(WebActivity::class.java).setup().get()
        val page = shadowOf(web.webView)
        assertEquals("https://instagram.com/accounts/login", page.lastLoadedUrl)

        page.setCanGoBack(true)
        web.onBackPressed()
        assertEquals(1, page.goBackInvocations)

        val url = "https://instagram.com/"
        CookieManager.getInstance().setCookie(url, "ds_user_id=1001")
        page.webViewClient.onPageFinished(web.webView, url)
        assertFalse(web.isFinishing)
        CookieManager.getInstance().setCookie(url, "sessionid=session-1001")
        page.webViewClient.onPageFinished(web.webView, url)

        val prefs = Prefs(web)
        assertEquals("1001", prefs.getInstagramUserId())
        assertTrue(prefs.isLogin())
        assertEquals(MainActivity::class.java.name, shadowOf(web).nextStartedActivity.component?.className)
        assertTrue(web.isFinishing)
    }

    @Test
    fun withoutNetworkTheErrorDialogRetriesOrCancels() {
        val connectivity = RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val web = Robolectric.buildActivity(WebActivity::class.java).setup().get()
        assertEquals(null, shadowOf(web.webView).lastLoadedUrl)

        val first = ShadowDialog.getLatestDialog() as AlertDialog
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val second = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(second !== first && second.isShowing)

        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(web.isFinishing)
    }
}
