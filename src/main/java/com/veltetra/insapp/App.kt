/*
 * Initializes the OneSignal push SDK when the process starts, before any activity or service is
 * created.
 */
package com.veltetra.insapp

import android.app.Application

import com.onesignal.OneSignal

class App : Application() {

    override fun onCreate() {
        super.onCreate()

        // OneSignal Initialization
        OneSignal.startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .init()
    }
}
