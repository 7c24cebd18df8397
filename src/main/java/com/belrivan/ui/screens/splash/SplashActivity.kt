/*
 * Shows a splash screen, waits a delay and then either plays the how-to tutorial once or checks
 * subscriptions before opening the main screen. A Handler posts the delay on resume and removes it
 * on pause, so the check runs only while the activity is in the foreground. The billing path
 * connects the client, queries "subs" purchases and rewrites the subscription fields in AppPrefs
 * from the result. Every billing outcome, success or error, ends in openMain, which finishes the
 * splash.
 */
package com.belrivan.ui.screens.splash

import android.content.Context
import android.os.Handler
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.belrivan.analytics.AnalyticsEvent
import com.belrivan.analytics.AnalyticsTracker
import com.belrivan.viewmodel.BaseActivity
import com.belrivan.filter.LanguageType
import com.belrivan.filter.TutorialVideo
import com.belrivan.prefs.AppPrefs
import com.belrivan.ui.screens.fullscreen.FullScreenActivity
import com.belrivan.ui.screens.main.MainActivity
import com.belrivan.ui.screens.premium.subscription.SubscriptionPlan
import com.voomie.videolivewallpaper.R
import java.util.Locale

class SplashActivity : BaseActivity<SplashViewModel>() {

    // Purchase updates are not handled on the splash screen.
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { _, _ -> }

    /**
     * Built on the first getBillingClient call and reused after that. Pending purchases are
     * enabled, and purchase updates go to the empty listener above.
     */
    private val billingClientLazy = lazy {
        BillingClient.newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()
    }

    override val layoutId: Int
        get() = R.layout.activity_splash
    override val containerId: Int
        get() = R.id.flContainer
    override val viewModelClass: Class<SplashViewModel>
        get() = SplashViewModel::class.java

    override fun suspendAds() {

    }

    override fun resumeAds() {

    }

    override val useBackNavigation: Boolean
        get() = false

    override fun attachBaseContext(newBase: Context) {
        // The device language is taken only when it differs from the saved AppPrefs language code.
        // If LanguageType.fromCode gives null, setLanguage is not called. This happens before
        // super.attachBaseContext, so any language set is in place before the base context is
        // attached.
        val systemLanguage = Locale.getDefault().language.takeIf { it != AppPrefs.language.code }
        systemLanguage
            ?.let(LanguageType::fromCode)
            ?.let(::setLanguage)

        super.attachBaseContext(newBase)
    }

    /**
     * Created together with the activity, so the delayed runnable runs on the looper of the thread
     * that built it.
     */
    private val handler = Handler()
    private val splashDelayFinished = Runnable { onSplashDelayFinished() }

    override fun onResume() {
        super.onResume()
        // Posted on every resume, so coming back here schedules another check; after the tutorial
        // the delay is 0. onPause removes a check that has not run yet.
        handler.postDelayed(splashDelayFinished, splashDelayMs)
    }

    override fun onPause() {
        handler.removeCallbacks(splashDelayFinished)
        super.onPause()
    }

    /**
     * Worked case: on first launch isVideoTutorial is false, so the tutorial opens after 2000 ms.
     * When the user returns, onResume posts again with a delay of 0, and because the flag is now
     * true, billing runs.
     */
    private fun onSplashDelayFinished() {
        if (AppPrefs.isVideoTutorial.not()) {
            openTutorial()
        } else {
            connectBilling()
        }
    }

    private fun connectBilling() {
        startBillingConnection()
    }

    /**
     * splashDelayMs lives in the companion, so the 0 set here lasts for the whole process and also
     * affects later SplashActivity instances.
     */
    private fun openTutorial() {
        AnalyticsTracker.logEvent(AnalyticsEvent.SHOW_VIDEO_TUTORIAL_AFTER_SPLASH)
        FullScreenActivity.startVideo(this, TutorialVideo.HOW_TO)
        AppPrefs.isVideoTutorial = true
        splashDelayMs = 0
    }

    /**
     * The "url" extra may be null and is passed to MainActivity unchanged. Calling finish removes
     * the splash from the back stack.
     */
    private fun openMain() {
        val url = intent.getStringExtra("url")
        MainActivity.startWithLink(this, url)
        finish()
    }

    private fun queryPurchases() {
        // "subs" limits the query to subscription purchases.
        getBillingClient()?.queryPurchasesAsync("subs") { billingResult, purchases ->
            onPurchasesQueried(billingResult, purchases)
        }
    }

    private fun startBillingConnection() {
        getBillingClient()?.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                // Uses -1 so that the mapping below picks the disconnected message. The main
                // screen still opens.
                showBillingErrorMessage(billingResultCode = -1)
                openMain()
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Only response code 0 continues to the purchase query. Any other code shows its
                // message and opens the main screen without touching the premium fields.
                if (billingResult.responseCode == 0) {
                    queryPurchases()
                } else {
                    showBillingErrorMessage(billingResultCode = billingResult.responseCode)
                    openMain()
                }
            }
        })
    }

    private fun getBillingClient(): BillingClient? {
        return billingClientLazy.value
    }

    private fun showBillingErrorMessage(billingResultCode: Int) {
        // Maps billing response codes to string resources. Any code without an entry, such as 0,
        // gives null, and no dialog is shown.
        val message = when (billingResultCode) {
            -1 -> R.string.service_disconnected
            2 -> R.string.service_unavailable
            -3 -> R.string.service_timeout
            3 -> R.string.billing_unavailable
            4 -> R.string.item_unavailable
            5 -> R.string.developer_error
            6 -> R.string.billing_error
            7 -> R.string.item_already_owned
            8 -> R.string.item_not_owned
            1 -> R.string.user_canceled
            -2 -> R.string.feature_not_supported
            else -> null
        }

        // The dialog is created with cancelable set to false.
        message?.let { showAlertDialog(it, cancelable = false) }
    }

    private fun onPurchasesQueried(
        billingResult: BillingResult,
        purchases: MutableList<Purchase?>
    ) {
        // A non-zero response code gives null here, so nothing is applied and premium ends up
        // cleared below. Otherwise only non-null purchases in the PURCHASED state are kept.
        val activeSubscriptionPurchases = purchases.takeIf {
            billingResult.responseCode == 0
        }?.mapNotNull { purchase ->
            purchase.takeIf { purchase?.purchaseState == Purchase.PurchaseState.PURCHASED }
        }

        // Both fields are cleared before the loop, so a subscription saved earlier does not
        // survive when the query finds no matching purchase.
        AppPrefs.currentSubscriptionType = null

        AppPrefs.currentPurchaseToken = null

        // When fromSubId returns null for the first sku, that purchase is skipped; with several
        // matches the last one wins.
        activeSubscriptionPurchases?.forEach { purchase ->
            val subscriptionType = SubscriptionPlan.fromSubId(purchase.skus.firstOrNull())

            if (subscriptionType == null) {
                return@forEach
            }

            // The plan, token and premium flag are written only for a purchase whose first sku
            // maps to a plan.
            AppPrefs.currentSubscriptionType = subscriptionType

            AppPrefs.currentPurchaseToken = purchase.purchaseToken

            AppPrefs.isPremiumVersion = true
        }

        // Example: with an empty purchase list, or a failed query, the type stays null and
        // isPremiumVersion becomes false.
        if (AppPrefs.currentSubscriptionType == null) {
            AppPrefs.isPremiumVersion = false
        }

        // Reached for every query result, so the user always moves on to the main screen.
        openMain()
    }

    companion object {
        /**
         * Starts at 2000 ms. openTutorial sets it to 0 for the rest of the process.
         */
        private var splashDelayMs = 2000L

    }
}
