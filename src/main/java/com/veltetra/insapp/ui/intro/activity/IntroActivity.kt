package com.veltetra.insapp.ui.intro.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.veltetra.insapp.MainActivity
import com.veltetra.insapp.R
import com.veltetra.insapp.ui.base.activity.BaseActivity

/**
 * Entry screen shown to users who are not logged in. Tapping start opens the main screen.
 */
class IntroActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        supportActionBar?.hide()

        findViewById<Button>(R.id.btnStart).setOnClickListener {
            // Finishing here means back from the main screen exits instead of returning to the
            // intro.
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }
}
