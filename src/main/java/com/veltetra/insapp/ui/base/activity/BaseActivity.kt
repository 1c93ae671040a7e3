/*
 * Base activity that gives each subclass a Prefs instance, built on first access without
 * synchronization.
 */
package com.veltetra.insapp.ui.base.activity

import androidx.appcompat.app.AppCompatActivity
import com.veltetra.insapp.util.Prefs

open class BaseActivity : AppCompatActivity() {
    val prefs: Prefs by lazy(LazyThreadSafetyMode.NONE) { Prefs(this) }
}
