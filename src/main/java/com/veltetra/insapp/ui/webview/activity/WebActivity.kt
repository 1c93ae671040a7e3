package com.veltetra.insapp.ui.webview.activity

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.veltetra.insapp.MainActivity
import com.veltetra.insapp.R
import com.veltetra.insapp.common.isNetworkAvailable
import com.veltetra.insapp.ui.base.activity.BaseActivity
import kotlinx.android.synthetic.main.activity_webview.*

class WebActivity : BaseActivity() {
    companion object {
        /**
         * Instagram session identity is read from these two cookie names once the login page sets
         * them.
         */
        private val INSTAGRAM_LOGIN_URL = "https://instagram.com/accounts/login"
        private val INSTAGRAM_USER_ID = "ds_user_id"
        private val INSTAGRAM_SESSION_ID = "sessionid"

        private val INSTAGRAM_COOKIE_ITEM_SEPARATOR = "="
        private val INSTAGRAM_COOKIE_SEPARATOR = ";"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        initWebView()

        findViewById<TextView>(R.id.txtAlertWebView).text = getString(R.string.alert_webview, getString(R.string.app_name))
    }

    private fun initWebView() {
        // Without a network the page is not loaded at all. The dialog offers a retry or closes the
        // screen.
        if (this.isNetworkAvailable()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop on, third-party cookies must be enabled for each WebView
                // separately.
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
            } else {
                CookieManager.getInstance().setAcceptCookie(true)
            }
            with(webView) {
                settings.javaScriptEnabled = true

                webChromeClient = WebChromeClient()
                webViewClient = InstagramWebViewClient()

                loadUrl(INSTAGRAM_LOGIN_URL)
            }
        } else showErrorDialog()
    }

    private fun showErrorDialog() {
        MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.error))
                .setMessage(getString(R.string.an_error_occurred))
                .setPositiveButton(getString(R.string.try_again)) { dialog, _ ->
                    dialog.dismiss()
                    // Retry runs the network check again rather than reloading directly.
                    initWebView()
                }
                .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                    dialog.dismiss()
                    finish()
                }
                .show()
    }

    override fun onBackPressed() {
        // Back walks the WebView history first and only closes the screen when no page is left.
        if (webView.canGoBack())
            webView.goBack()
        else finish()
    }

    // Leaves no login session behind once the ids have been stored.
    private fun destroyWebView() {
        clearCookies()
        webView.clearHistory()
        webView.clearCache(true)
        webView.onPause()
        webView.removeAllViews()
        webView.destroy()
    }

    @Suppress("DEPRECATION")
    private fun clearCookies() {
        // API 22 and later use the asynchronous CookieManager calls. Older versions go through
        // CookieSyncManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else {
            val cookieSyncMngr = CookieSyncManager.createInstance(this)
            cookieSyncMngr.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncMngr.stopSync()
            cookieSyncMngr.sync()
        }
    }

    inner class InstagramWebViewClient : WebViewClient() {

        /**
         * Runs after every page load, so the ids are captured on the first page where both cookies
         * exist.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            val cookies = CookieManager.getInstance()?.getCookie(url)

            if (cookies != null && cookies.contains(INSTAGRAM_USER_ID) && cookies.contains(INSTAGRAM_SESSION_ID)) {
                // With "ds_user_id=123; sessionid=abc", the matching item " ds_user_id=123" splits
                // on "=" and gives "123".
                val userId = cookies.split(INSTAGRAM_COOKIE_SEPARATOR)
                    .firstOrNull { it.contains(INSTAGRAM_USER_ID) }?.split(INSTAGRAM_COOKIE_ITEM_SEPARATOR)?.last() ?: ""

                val sessionId = cookies.split(INSTAGRAM_COOKIE_SEPARATOR)
                    .firstOrNull { it.contains(INSTAGRAM_SESSION_ID) }?.split(INSTAGRAM_COOKIE_ITEM_SEPARATOR)?.last() ?: ""

                if (userId.isNotEmpty() && sessionId.isNotEmpty()) {
                    prefs.setInstagramUserId(userId)
                    prefs.setInstagramSessionId(sessionId)

                    // The ids are saved before destroyWebView clears the cookies they came from.
                    startActivity(Intent(this@WebActivity, MainActivity::class.java))
                    finish()
                    destroyWebView()
                }
            }
        }
    }

    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.LOLLIPOP..Build.VERSION_CODES.N_MR1) {
            // On API 21 to 25 this comparison always holds, so the override is skipped there.
            if (resources.configuration.uiMode == resources.configuration.uiMode) return
        }

        super.applyOverrideConfiguration(overrideConfiguration)
    }
}
