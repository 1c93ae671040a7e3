package com.veltetra.insapp

import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.veltetra.insapp.model.Stalker
import com.veltetra.insapp.model.response.Image
import com.veltetra.insapp.model.response.ImageResponse
import com.veltetra.insapp.model.response.Post
import com.veltetra.insapp.ui.home.dialog.StalkerInfoDialogFragment
import com.veltetra.insapp.ui.intro.activity.IntroActivity
import com.veltetra.insapp.util.Prefs
import com.veltetra.insapp.viewmodel.MainViewModel
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.item_stalker_layout.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainControlsTest {
    private lateinit var main: MainActivity
    private lateinit var viewModel: MainViewModel

    @Before
    fun openLoggedInMain() {
        StubServers.route()
        forgetEarlierApplication()
        Prefs(RuntimeEnvironment.getApplication()).apply {
            setInstagramUserId("1002")
            setInstagramSessionId("session-1002")
        }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        viewModel = ViewModelProvider(main).get(MainViewModel::class.java)
        waitUntil { main.recyclerviewStalkers.childCount == 3 }
    }

    private fun premiumDialogShowing() =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.txtPriceSub1) != null

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Nothing draws here, so the drawer's slide is moved on by hand once its time is up. */
    private fun settleDrawer() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        main.drawer_layout.computeScroll()
        idle()
    }

    @Test
    fun rowsAreMaskedUntilPremiumAndTapsFollowTheRules() {
        val labels = listOf(R.string.friend to R.color.colorAccent, R.string.secret_stalker to R.color.hasPremium,
            R.string.fan to R.color.colorPrimary)
        viewModel.getStalkers().value!!.forEachIndexed { index, stalker ->
            val row = main.recyclerviewStalkers.getChildAt(index)
            assertEquals("****** *****", row.txtFullNameItem.text)
            assertEquals("@********", row.txtUserNameItem.text)
            assertEquals(main.getString(labels[stalker.type].first), row.btnActionItem.text)
            assertEquals(ContextCompat.getColor(main, labels[stalker.type].second), row.btnActionItem.currentTextColor)
        }
        // Billing has no store here: it answers unpaid.
        assertFalse(Prefs(main).isPremium())
        assertTrue(main.nav_view.menu.findItem(R.id.premium_menu_main).isVisible)
        assertEquals(View.VISIBLE, main.lineFooter.visibility)
        main.recyclerviewStalkers.getChildAt(0).imgProfileItem.performClick()
        assertTrue(premiumDialogShowing())
        assertNull(main.supportFragmentManager.findFragmentByTag(StalkerInfoDialogFragment::class.java.simpleName))

        viewModel.isPremium().value = true
        idle()
        val row = main.recyclerviewStalkers.getChildAt(0)
        assertEquals(viewModel.getStalkers().value!![0].fullName, row.txtFullNameItem.text)
        assertEquals(View.GONE, main.lineFooter.visibility)
        assertFalse(main.btnPremium.isEnabled)
        row.btnActionItem.performClick()
        idle()
        assertTrue(main.supportFragmentManager.findFragmentByTag(StalkerInfoDialogFragment::class.java.simpleName) != null)
    }

    @Test
    fun infoDialogShowsThePostImageOnlyForFansAndOkCloses() {
        val post = Post(ImageResponse(listOf(Image("https://i.instagram.com/posts/1.jpg"))))
        for ((type, text) in listOf(2 to R.string.viewed_your_photo, 0 to R.string.viewed_your_profile)) {
            val dialog = StalkerInfoDialogFragment.newInstance(Stalker("Ada L", "ada", "", true, type), post, null)
            dialog.show(main.supportFragmentManager, "info")
            idle()
            val view = dialog.requireView()
            assertEquals("Ada L", view.findViewById<TextView>(R.id.textViewName).text)
            assertEquals(main.getString(text), view.findViewById<TextView>(R.id.textViewStalkerLog).text)
            assertEquals(if (type == 2) View.VISIBLE else View.GONE, view.findViewById<View>(R.id.imageViewPostPhoto).visibility)
            view.findViewById<View>(R.id.btnOkInfo).performClick()
            idle()
            assertFalse(dialog.isAdded)
        }
    }

    @Test
    fun premiumDialogOpensFromEveryEntryAndPlansNeedPrices() {
        main.btnPremium.performClick()
        assertTrue(premiumDialogShowing())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.lineSub1).performClick()
        assertNull(shadowOf(main).nextStartedActivity)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.imgClose).performClick()
        assertFalse(premiumDialogShowing())

        main.btnFooter.performClick()
        assertTrue(premiumDialogShowing())
        ShadowDialog.getLatestDialog().dismiss()
        main.onNavigationItemSelected(main.nav_view.menu.findItem(R.id.premium_menu_main))
        assertTrue(premiumDialogShowing())
        ShadowDialog.getLatestDialog().dismiss()
        main.onNavigationItemSelected(main.nav_view.menu.findItem(R.id.home_menu_main))
        assertTrue(premiumDialogShowing())
        ShadowDialog.getLatestDialog().dismiss()

        viewModel.isPremium().value = true
        main.drawer_layout.openDrawer(Gravity.START, false)
        main.onNavigationItemSelected(main.nav_view.menu.findItem(R.id.home_menu_main))
        settleDrawer()
        assertFalse(premiumDialogShowing())
        assertFalse(main.drawer_layout.isDrawerOpen(Gravity.START))
    }

    @Test
    fun drawerOpensBrowserPagesAndMailOnlyWhenAnAppHandlesIt() {
        for ((item, url) in listOf(R.id.privacy_menu_main to "https://site.example/privacy/",
                R.id.termOfUse_menu_main to "https://site.example/terms-of-use/")) {
            main.onNavigationItemSelected(main.nav_view.menu.findItem(item))
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
        val contact = main.nav_view.menu.findItem(R.id.contact_menu_main)
        main.onNavigationItemSelected(contact)
        assertNull(shadowOf(main).nextStartedActivity)

        val mail = Intent(Intent.ACTION_SENDTO).apply { type = "text/plain"; data = Uri.parse("mailto:support@mail.example") }
        shadowOf(main.packageManager).addResolveInfoForIntent(mail, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "mail.app"; name = "Mail" }
        })
        main.onNavigationItemSelected(contact)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("mailto:support@mail.example", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
    }

    @Test
    fun logoutClearsTheLoginAndOpensIntroAsNewTask() {
        main.btnLogoutMenu.performClick()
        waitUntil { !Prefs(main).isLogin() }
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(IntroActivity::class.java.name, intent.component?.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(main.isFinishing)
    }

    @Test
    fun backClosesTheDrawerElseAsksBeforeExit() {
        main.drawer_layout.openDrawer(Gravity.START, false)
        main.onBackPressed()
        settleDrawer()
        assertFalse(main.drawer_layout.isDrawerOpen(Gravity.START))
        assertFalse(main.isFinishing)

        for (button in listOf(R.id.imgCloseLogout, R.id.btnNoLogout)) {
            main.onBackPressed()
            ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        }
        assertFalse(main.isFinishing)
        main.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnExitLogout).performClick()
        assertTrue(main.isFinishing)
    }
}
