/*
 * Runs the app's main screen: it sets up the toolbar, drawer, stalker list and footer, then keeps
 * them in step with MainViewModel LiveData while a Play Billing client restores, sells and
 * acknowledges subscriptions. Premium state moves one way. Billing results reach updatePremium,
 * which writes prefs and the view model's isPremium LiveData, and that observer then refreshes the
 * adapter, the premium button and the footer. The price TextViews exist only after showIAPDialog
 * assigns them, so it must run before querySkuDetails, which it calls itself.
 */
package com.veltetra.insapp

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.view.GravityCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.google.android.material.navigation.NavigationView
import com.veltetra.insapp.model.MyProfile
import com.veltetra.insapp.model.Stalker
import com.veltetra.insapp.ui.base.activity.BaseActivity
import com.veltetra.insapp.ui.home.adapter.StalkerAdapter
import com.veltetra.insapp.ui.home.dialog.StalkerInfoDialogFragment
import com.veltetra.insapp.ui.intro.activity.IntroActivity
import com.veltetra.insapp.ui.listener.StalkerListener
import com.veltetra.insapp.ui.webview.activity.WebActivity
import com.veltetra.insapp.util.Security
import com.veltetra.insapp.viewmodel.MainViewModel
import com.onesignal.OneSignal
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_main.*
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * The activity is its own drawer, purchase-update and stalker-row listener, so callbacks from all
 * three sources land on this instance.
 */
class MainActivity : BaseActivity(),
    NavigationView.OnNavigationItemSelectedListener,
    PurchasesUpdatedListener, StalkerListener {
    /**
     * Formats as day.month.year hour:minute in the device locale; it is used only for the
     * last-update label.
     */
    private val simpleDateFormat: SimpleDateFormat =
        SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())

    private val disposable = CompositeDisposable()
    /**
     * Stays null until initIAP builds it, and every use goes through a safe call, so billing calls
     * made before then do nothing.
     */
    private var billingClient: BillingClient? = null
    private val stalkerAdapter = StalkerAdapter(arrayListOf(), this)
    /**
     * Local copy of the premium flag, kept current by the isPremium observer; onClickButton and
     * the adapter read it.
     */
    private var isPremium: Boolean = false
    /**
     * Set only by a successful SKU query; onClickSubs checks isInitialized before reading it.
     */
    private lateinit var skuDetailsList: List<SkuDetails>
    /**
     * Reassigned every time showIAPDialog inflates a dialog; querySkuDetails writes prices into
     * whichever views were assigned last.
     */
    private lateinit var txtPriceSub1: TextView
    private lateinit var txtPriceSub2: TextView
    private lateinit var txtPriceSub3: TextView
    private val viewModel by viewModels<MainViewModel>()
    /**
     * Holds the most recently shown IAP dialog so the acknowledgement callback can dismiss it; it
     * stays unset until the dialog first opens, hence the isInitialized check there.
     */
    lateinit var dialog: Dialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Observers are attached in observeLiveData before the premium value is seeded and
        // stalkers are loaded below, so they receive both values.
        initIAP()
        initFooter()
        initToolbar()
        initRecyclerView()
        initController()
        observeLiveData()
        // Seeds premium from saved prefs; restoreSubscriptions later overwrites it through
        // updatePremium with what the billing client reports.
        viewModel.isPremium().value = prefs.isPremium()
        viewModel.loadStalkers()
    }

    private fun observeLiveData() {
        // Each non-null list shows the content, stamps the current time and renders the list with
        // the premium flag plus a flag that is true for guests. Guests also get the info dialog
        // every time a list arrives.
        viewModel.getStalkers().observe(this, Observer {
            if (it != null) {
                scrollViewMain.visibility = View.VISIBLE
                progressMain.visibility = View.GONE
                textViewLastUpdate.text =
                    getString(R.string.last_update_date, simpleDateFormat.format(Date()))
                stalkerAdapter.update(it, isPremium, !viewModel.isLogged())
                if (viewModel.isLogged().not())
                    showInfoDialog()
            }
        })
        viewModel.getMyProfile().observe(this, Observer {
            if (it != null) {
                initUser(it)
            }
        })
        // Footer is hidden only when the user is both premium and logged in, the same rule
        // initFooter applies; the prefs write here also persists values that were seeded directly.
        viewModel.isPremium().observe(this, Observer {
            if (it != null) {
                isPremium = it
                stalkerAdapter.updatePremium(isPremium)
                btnPremium.isEnabled = !it
                prefs.setPremium(isPremium)
                if (it && viewModel.isLogged())
                    lineFooter.visibility = View.GONE
                else
                    lineFooter.visibility = View.VISIBLE
            }
        })
        // The retry button is hidden when loading starts but is not shown again when loading ends;
        // only the isError observer shows it.
        viewModel.isLoading().observe(this, Observer {
            if (it != null) {
                if (it) {
                    btnRetry.visibility = View.GONE
                    progressMain.visibility = View.VISIBLE
                    scrollViewMain.visibility = View.GONE
                } else {
                    progressMain.visibility = View.GONE
                    scrollViewMain.visibility = View.VISIBLE
                }
            }
        })
        // Runs on every emission, including null, because the value is never checked.
        viewModel.isError().observe(this, Observer {
            btnRetry.visibility = View.VISIBLE
            scrollViewMain.visibility = View.GONE
        })
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_menu_white)
        toolbar.setNavigationOnClickListener {
            drawer_layout.openDrawer(GravityCompat.START)
        }
        nav_view.setNavigationItemSelectedListener(this)
    }

    private fun initRecyclerView() {
        recyclerviewStalkers.setHasFixedSize(true)
        recyclerviewStalkers.isNestedScrollingEnabled = false
        recyclerviewStalkers.layoutManager = LinearLayoutManager(baseContext)
        recyclerviewStalkers.adapter = stalkerAdapter
    }

    private fun initFooter() {
        // Guests are offered login and logged-in users the profile-viewer upsell; for logged-in
        // users the footer's visibility follows the premium value already in the view model.
        if (viewModel.isLogged()) {
            btnFooter.text = getString(R.string.see_people_looking_at_my_profile)
            if (viewModel.isPremium().value == true)
                lineFooter.visibility = View.GONE
            else
                lineFooter.visibility = View.VISIBLE
        } else {
            btnFooter.text = getString(R.string.login_with_your_profile)
            lineFooter.visibility = View.VISIBLE
        }
    }

    private fun initController() {
        // Clearing the task means back cannot return to this screen after logout.
        btnLogoutMenu.setOnClickListener {
            viewModel.logout()
            startActivity(Intent(this@MainActivity, IntroActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            })
            finish()
        }
        btnPremium.setOnClickListener {
            showIAPDialog()
        }

        // Guests go to WebActivity and this activity finishes; logged-in users get the
        // subscription dialog instead.
        btnFooter.setOnClickListener {
            if (viewModel.isLogged().not()) {
                startActivity(Intent(this@MainActivity, WebActivity::class.java))
                finish()
            } else {
                showIAPDialog()
            }
        }

        btnRetry.setOnClickListener {
            viewModel.loadStalkers()
        }
    }

    private fun initIAP() {
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases()
            .build()

        billingClient?.startConnection(object : BillingClientStateListener {
            // Restore runs whatever the setup response code is, so a failed setup still reaches
            // updatePremium, with false if no purchases come back.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                restoreSubscriptions()
            }

            override fun onBillingServiceDisconnected() {
                // Reconnects with the same listener, so restoreSubscriptions runs again after
                // every successful reconnection.
                billingClient?.startConnection(this)
            }
        })
    }

    /**
     * Reads the client's cached subscription purchases synchronously. Premium is granted only if
     * at least one is PURCHASED and passes verification. A null client, a null result or an empty
     * list all lead to updatePremium(false). Example: one PENDING purchase plus one verified
     * PURCHASED purchase gives restored = true.
     */
    private fun restoreSubscriptions() {
        val purchasesResult: Purchase.PurchasesResult? =
            billingClient?.queryPurchases(BillingClient.SkuType.SUBS)
        var restored = false
        if (purchasesResult != null) {
            val purchasesList = purchasesResult.purchasesList
            if (purchasesList != null) {
                for (purchase in purchasesList) {
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        // Checks the purchase JSON and signature against the embedded key string;
                        // only a true result leads to acknowledgement and counts toward restored.
                        val isVerified: Boolean = Security.verifyPurchase(
                            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAle+6+XgO+3QXOss5sq9C5xzqfYBxJEFVcgYh8TlCQrKasrzwBRhl2xVn570r1eFQq/ZZ1dfnapUun7yUGVjrPhTOLV7X/Zxkhgree/HHESr7eG1WDax6+5NXiMhqHaefyPv1DYs9gnzrY8Z9Ul/sK40i9UHxu38V71bYD1l55/Uavf7hNX5msHRo5zJPgRXpBvzzqJ8IAz98FJ5bFysfPmEFFNvpaWMXBZFK8qpC6akDzML0jYrJHiYesDIgNhyJIknsnRrRMFdcBL66r/3utT01eNMhdv7+hLMv/Mmm7gcl4ZbJHCFrIRXqoVisUH39MKhHiP0hi1ly+37nDPSWYwIDAQAB",
                            purchase.originalJson, purchase.signature
                        )
                        if (isVerified) {
                            // Called even for purchases that are already acknowledged;
                            // acknowledgePurchase sends a request only for those that are not.
                            acknowledgePurchase(purchase)
                            restored = true
                        }
                    }
                }
            }
        }
        updatePremium(restored)
    }

    private fun querySkuDetails() {
        val skuList: MutableList<String> = ArrayList()
        // The three SKU ids must match the ids compared in onClickSubs: uc_aylik feeds price 1,
        // bir_aylik price 2 and bir_hafta price 3.
        skuList.add("uc_aylik")
        skuList.add("bir_hafta")
        skuList.add("bir_aylik")
        val params: SkuDetailsParams = SkuDetailsParams.newBuilder()
            .setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build()
        billingClient?.querySkuDetailsAsync(params, object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(
                billingResult: BillingResult,
                skuDetailsList: List<SkuDetails?>?
            ) {
                // Process the result.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                    && skuDetailsList != null
                ) {
                    // The listener's element type is nullable, hence the cast, the ?. and the !!;
                    // null entries match no branch and are skipped.
                    this@MainActivity.skuDetailsList = skuDetailsList as List<SkuDetails>
                    for (skuDetail in skuDetailsList) {
                        when (skuDetail?.sku) {
                            "uc_aylik" -> {
                                txtPriceSub1.text = skuDetail!!.price
                            }
                            "bir_aylik" -> {
                                txtPriceSub2.text = skuDetail!!.price
                            }
                            "bir_hafta" -> {
                                txtPriceSub3.text = skuDetail!!.price
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Callers set exactly one flag. Every loaded detail is checked, and a billing flow is launched
     * for each one whose SKU matches the set flag. If the client is not ready or no details have
     * arrived yet (for example, a tap before the query returns), nothing happens.
     */
    private fun onClickSubs(
        isMonthly: Boolean = false,
        isThreeMonthly: Boolean = false,
        isWeekly: Boolean = false
    ) {
        if (billingClient != null && billingClient!!.isReady
            && this::skuDetailsList.isInitialized && skuDetailsList.isNotEmpty()
        ) {
            skuDetailsList.forEach {
                var chosenSkuDetail: SkuDetails? = null
                if (it.sku == "bir_hafta" && isWeekly) {
                    chosenSkuDetail = it
                } else if (it.sku == "uc_aylik" && isThreeMonthly) {
                    chosenSkuDetail = it
                } else if (it.sku == "bir_aylik" && isMonthly) {
                    chosenSkuDetail = it
                }
                val billingFlowParams: BillingFlowParams? = chosenSkuDetail?.let { skuDetail ->
                    BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetail).build()
                }
                if (billingFlowParams != null) {
                    billingClient?.launchBillingFlow(this@MainActivity, billingFlowParams)
                }
            }
        }
    }

    /**
     * Header and drawer get the same photo and names; counts animate from zero. The drawer half
     * sits in a try, so a failure there only prints and leaves the header as already set.
     */
    private fun initUser(value: MyProfile) {
        Glide.with(this).asBitmap()
            .load(value.profilePhotoUrl)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(BitmapImageViewTarget(imgProfile))
        txtFullName.text = value.fullName
        txtUserName.text = "@${value.userName}"
        animateValue(txtPostCount, value.mediaCount)
        animateValue(txtFollowersCount, value.followerCount)
        animateValue(txtFollowingCount, value.followingCount)
        try {
            Glide.with(this).asBitmap()
                .load(value.profilePhotoUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(BitmapImageViewTarget(imgProfileMenu))
            txtFullNameMenu.text = value.fullName
            txtUserNameMenu.text = "@${value.userName}"
        } catch (e: Exception) {
            println("Drawer is not init $e")
        }
    }

    /**
     * Parses the text as an Int, so non-numeric text throws NumberFormatException. Counts up from
     * 0 over 1500 ms, and the format groups digits, so 12345 ends as 12,345 with comma grouping.
     */
    private fun animateValue(view: TextView, value: String) {
        val df = DecimalFormat("###,###.###")
        val animator = ValueAnimator.ofInt(0, Integer.parseInt(value))
        animator.duration = 1500
        animator.addUpdateListener {
            view.text = df.format(it.animatedValue)
        }
        animator.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    /**
     * Closes the drawer first. Home only closes it for premium users and opens the subscription
     * dialog for everyone else. Returning false means the tapped item is not shown as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        closeDrawer()
        when (item.itemId) {
            R.id.home_menu_main -> {
                if (viewModel.isPremium().value == true)
                    closeDrawer()
                else
                    showIAPDialog()
            }
            R.id.premium_menu_main -> showIAPDialog()
            R.id.privacy_menu_main -> openBrowser("https://site.example/privacy/")
            R.id.termOfUse_menu_main -> openBrowser("https://site.example/terms-of-use/")
            R.id.contact_menu_main -> sendMail()
        }
        return false
    }

    private fun closeDrawer() {
        drawer_layout.closeDrawer(GravityCompat.START)
    }

    private fun openBrowser(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }

    /**
     * The chooser starts only if some app can handle the mailto intent; otherwise nothing happens.
     */
    private fun sendMail() {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            type = "text/plain"
            data = Uri.parse("mailto:support@mail.example")
            putExtra(Intent.EXTRA_SUBJECT, "VelteTra")
        }
        if (intent.resolveActivity(packageManager) != null)
            startActivity(Intent.createChooser(intent, "Send Email"))
    }

    /**
     * Builds a new dialog on each call at 90% of the screen width (e.g. 1080 px gives 972 px). It
     * replaces dialog and the price views, so price results and later dismissal apply to this
     * newest dialog.
     */
    private fun showIAPDialog() {
        val dialogWidth = (resources.displayMetrics.widthPixels * 0.9).toInt()
        dialog = Dialog(this@MainActivity, android.R.style.Theme_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.setContentView(R.layout.premium_dialog_layout)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.setLayout(dialogWidth, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.show()
        val imgCancel = dialog.findViewById<ImageView>(R.id.imgClose)
        val lineSub1 = dialog.findViewById<LinearLayout>(R.id.lineSub1)
        val lineSub2 = dialog.findViewById<LinearLayout>(R.id.lineSub2)
        val lineSub3 = dialog.findViewById<LinearLayout>(R.id.lineSub3)
        val txtBottomDialog = dialog.findViewById<TextView>(R.id.txtBottomDialog)
        txtPriceSub1 = dialog.findViewById(R.id.txtPriceSub1)
        txtPriceSub2 = dialog.findViewById(R.id.txtPriceSub2)
        txtPriceSub3 = dialog.findViewById(R.id.txtPriceSub3)
        // Must follow the price view assignments above, because the query callback writes into
        // them.
        querySkuDetails()
        txtBottomDialog.linksClickable = true
        txtBottomDialog.movementMethod = LinkMovementMethod.getInstance()
        imgCancel.setOnClickListener {
            dialog.cancel()
        }

        // Row 1 buys the three-month SKU, row 2 the monthly SKU and row 3 the weekly SKU, matching
        // where querySkuDetails writes each price.
        lineSub1.setOnClickListener {
            onClickSubs(isThreeMonthly = true)
        }
        lineSub2.setOnClickListener {
            onClickSubs(isMonthly = true)
        }
        lineSub3.setOnClickListener {
            onClickSubs(isWeekly = true)
        }

    }

    /**
     * Exit confirmation: Exit finishes the activity, while the close icon and No only dismiss the
     * dialog.
     */
    private fun showExitDialog() {
        val dialogLogout = Dialog(this@MainActivity, android.R.style.Theme_Dialog)
        dialogLogout.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogLogout.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialogLogout.setContentView(R.layout.dialog_logout)
        dialogLogout.setCanceledOnTouchOutside(true)
        dialogLogout.show()
        val imgCancel = dialogLogout.findViewById<ImageView>(R.id.imgCloseLogout)
        val btnNo = dialogLogout.findViewById<Button>(R.id.btnNoLogout)
        val btnExit = dialogLogout.findViewById<Button>(R.id.btnExitLogout)

        imgCancel.setOnClickListener {
            dialogLogout.dismiss()
        }
        btnNo.setOnClickListener {
            dialogLogout.dismiss()
        }
        btnExit.setOnClickListener {
            dialogLogout.dismiss()
            finish()
        }
    }

    /**
     * Shown to guests each time a stalker list arrives; OK simply cancels it.
     */
    private fun showInfoDialog() {
        val dialogInfo = Dialog(this@MainActivity, android.R.style.Theme_Dialog)
        dialogInfo.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogInfo.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialogInfo.setContentView(R.layout.dialog_guest_info)
        dialogInfo.setCanceledOnTouchOutside(true)
        dialogInfo.show()
        val btnOk = dialogInfo.findViewById<Button>(R.id.btnOkInfo)
        val txtMessage = dialogInfo.findViewById<TextView>(R.id.txtMessageInfo)
        txtMessage.text = getString(R.string.message_info_dialog)


        btnOk.setOnClickListener {
            dialogInfo.cancel()
        }
    }

    /**
     * Back closes an open drawer first; otherwise it asks for exit confirmation instead of leaving
     * at once.
     */
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START))
            closeDrawer()
        else
            showExitDialog()
    }

    /**
     * Handles results of a launched billing flow. Non-OK codes, such as a user cancel, are
     * ignored. Premium is not set here; it changes only when the acknowledgement callback reruns
     * restoreSubscriptions.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            purchases.forEach {
                if (it.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    val isVerified: Boolean =
                        Security.verifyPurchase(
                            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAle+6+XgO+3QXOss5sq9C5xzqfYBxJEFVcgYh8TlCQrKasrzwBRhl2xVn570r1eFQq/ZZ1dfnapUun7yUGVjrPhTOLV7X/Zxkhgree/HHESr7eG1WDax6+5NXiMhqHaefyPv1DYs9gnzrY8Z9Ul/sK40i9UHxu38V71bYD1l55/Uavf7hNX5msHRo5zJPgRXpBvzzqJ8IAz98FJ5bFysfPmEFFNvpaWMXBZFK8qpC6akDzML0jYrJHiYesDIgNhyJIknsnRrRMFdcBL66r/3utT01eNMhdv7+hLMv/Mmm7gcl4ZbJHCFrIRXqoVisUH39MKhHiP0hi1ly+37nDPSWYwIDAQAB",
                            it.originalJson, it.signature
                        )
                    if (isVerified) {
                        acknowledgePurchase(it)
                    }
                }
            }
        }
    }

    /**
     * Already acknowledged purchases trigger nothing, not even a restore. Otherwise the callback
     * reruns restoreSubscriptions whatever the result is, then closes the subscription dialog if
     * it is showing.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        if (!purchase.isAcknowledged) {
            val acknowledgePurchaseParams: AcknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken).build()
            billingClient?.acknowledgePurchase(
                acknowledgePurchaseParams,
                object : AcknowledgePurchaseResponseListener {
                    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                        restoreSubscriptions()
                        if (this@MainActivity::dialog.isInitialized && dialog.isShowing)
                            dialog.dismiss()
                    }
                })
        }
    }

    /**
     * Logged-in non-premium users get the subscription dialog; premium users and guests see the
     * stalker details.
     */
    override fun onClickButton(stalker: Stalker) {
        if (viewModel.isLogged()) {
            if (!isPremium) {
                showIAPDialog()
            } else {
                showStalkerInfoDialog(stalker)
            }
        } else {
            showStalkerInfoDialog(stalker)
        }
    }

    /**
     * The single place where premium is written: prefs, the LiveData that drives the observer, the
     * OneSignal user_type tag, and the drawer's premium item, which is hidden once premium.
     */
    private fun updatePremium(premium: Boolean) {
        prefs.setPremium(premium)
        viewModel.isPremium().value = premium
        OneSignal.sendTag("user_type", if (premium) "premium" else "standart")
        nav_view.menu.findItem(R.id.premium_menu_main).isVisible = !premium
    }

    private fun showStalkerInfoDialog(stalker: Stalker) {
        // The profile photo passed on is null when the profile has not loaded yet.
        val randomImagePost = viewModel.getRandomImagePost(stalker.userName)
        val myProfile = viewModel.getMyProfile().value
        StalkerInfoDialogFragment.newInstance(stalker, randomImagePost, myProfile?.profilePhotoUrl)
            .show(supportFragmentManager, StalkerInfoDialogFragment::class.java.simpleName)
    }
}
