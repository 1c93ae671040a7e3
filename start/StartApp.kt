// The start: runs the app's launcher under Robolectric as a device would, with the stand-ins of
// stubs/ in place of Instagram and randomuser.me, and prints the screen it reaches.
//   mvn -q test -Dtest=StartApp                      guest: Splash, Intro's Start, main screen
//   mvn -q test -Dtest=StartApp -Dinsapp.login=1001  then the footer's login, as a user of stubs/instagram.json
package start

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltetra.insapp.R
import com.veltetra.insapp.ui.splash.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubServers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Builds and sets up (create, start, resume) the activity named by the intent the given
     * activity started, passing the intent on so its extras arrive; the intent must name a
     * component class.
     */
    private fun next(activity: Activity): Activity {
        val intent = shadowOf(activity).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            .setup().get()
    }

    /**
     * Each pass runs 100 ms of queued main-thread work and then sleeps 100 ms of real time, so
     * network threads can post their results; it stops when progressMain is no longer visible or
     * after 20 s. A screen without progressMain gets one pass, and the final 2 s let work posted
     * after the spinner hides finish.
     */
    private fun settle(screen: Activity) {
        val end = System.currentTimeMillis() + 20000
        do {
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        } while (screen.findViewById<View>(R.id.progressMain)?.visibility == View.VISIBLE && System.currentTimeMillis() < end)
        looper.idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun start() {
        // Must come first, so the screens' Fuel requests reach the local servers.
        StubServers.route()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Runs the tasks the splash posted with delays of up to 1.2 s, so it has started the next
        // activity.
        looper.idleFor(Duration.ofMillis(1200))
        val intro = next(splash)
        intro.findViewById<View>(R.id.btnStart).performClick()
        var screen = next(intro)
        settle(screen)
        System.getProperty("insapp.login")?.takeIf { it.isNotEmpty() }?.let { userId ->
            ShadowDialog.getLatestDialog()?.dismiss()
            screen.findViewById<View>(R.id.btnFooter).performClick()
            val web = next(screen)
            // The login page's part: Instagram sets these cookies once the user has logged in.
            val url = "https://www.instagram.com/"
            CookieManager.getInstance().setCookie(url, "ds_user_id=$userId")
            // The session must be the one instagram.json gives this user, or the local Instagram
            // server answers 403 login_required.
            CookieManager.getInstance().setCookie(url, "sessionid=${StubServers.sessionOf(userId)}")
            val webView = web.findViewById<WebView>(R.id.webView)
            // Robolectric's WebView loads no page, so the finished load is reported to the
            // activity's client by hand.
            shadowOf(webView).webViewClient.onPageFinished(webView, url)
            screen = next(web)
            settle(screen)
        }
        println("== ${screen.javaClass.simpleName}")
        print(screen.window.decorView, "")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("== dialog")
            print(it.window!!.decorView, "")
        }
    }

    private fun print(view: View, indent: String) {
        // A hidden or gone view is skipped together with all its children.
        if (view.visibility != View.VISIBLE) return
        if (view.parent is RecyclerView) {
            println(indent + "row: " + texts(view).joinToString("  "))
            return
        }
        if (view is TextView && view.text.isNotEmpty()) println(indent + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), indent)
    }

    /**
     * Collects texts depth-first, including empty ones and those of hidden children, since it does
     * not check visibility.
     */
    private fun texts(view: View): List<String> = when {
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
