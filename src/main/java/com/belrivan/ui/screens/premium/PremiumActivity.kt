/*
 * Hosts the premium screens in a BaseActivity tied to PremiumStateViewModel, placing fragments
 * into flContainer. onCreate opens with PremiumFragment, and when that fragment asks to go back
 * through PremiumFragmentListener the activity swaps in PlansFragment. Launcher.start opens the
 * activity with an explicit intent.
 */
package com.belrivan.ui.screens.premium

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.belrivan.viewmodel.BaseActivity
import com.belrivan.ui.screens.premium.plans.PlansFragment
import com.belrivan.ui.screens.premium.purchase.PremiumFragment
import com.belrivan.ui.screens.premium.purchase.PremiumFragmentListener
import com.belrivan.ui.screens.premium.purchase.PremiumStateViewModel
import com.voomie.videolivewallpaper.R

class PremiumActivity : BaseActivity<PremiumStateViewModel>(),
    PremiumFragmentListener {

    override val containerId: Int = R.id.flContainer

    override val layoutId: Int = R.layout.activity_premium


    override val viewModelClass: Class<PremiumStateViewModel>
        get() = PremiumStateViewModel::class.java


    override fun onBackRequested() {
        // Base activity's showFragment, called with its default flag
        showFragment(PlansFragment.createInstance())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs on every onCreate and passes addToBackStack = false for this opening
        // PremiumFragment, unlike the PlansFragment shown later.
        showFragment(PremiumFragment.create(), addToBackStack = false)
    }

    companion object Launcher {

        private fun createIntent(context: Context): Intent = Intent(context, PremiumActivity::class.java)

        /**
         * A null context makes this a no-op, so callers need not check for one.
         */
        fun start(context: Context?) {
            context?.apply {
                startActivity(createIntent(this))
            }
        }
    }
}
