package com.veltetra.insapp.ui.splash.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.veltetra.insapp.MainActivity
import com.veltetra.insapp.R
import com.veltetra.insapp.ui.base.activity.BaseActivity
import com.veltetra.insapp.ui.intro.activity.IntroActivity

/**
 * Waits briefly, then routes to the main screen or the intro depending on login state.
 */
class SplashActivity : BaseActivity() {

    /**
     * The no-argument constructor binds to the looper of the creating thread, which here is the
     * main thread.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        supportActionBar?.hide()

        // The callback is removed when the splash is destroyed, so leaving it earlier opens
        // nothing.
        handler.postDelayed({
            if (prefs.isLogin()) {
                startActivity(Intent(this, MainActivity::class.java))
            } else {
                startActivity(Intent(this, IntroActivity::class.java))
            }
            // Finishing keeps the splash out of the back stack.
            finish()
        }, 1200)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
