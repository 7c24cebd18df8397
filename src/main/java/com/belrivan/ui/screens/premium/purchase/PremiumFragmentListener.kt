/*
 * Callback the premium screen's host implements to handle its premium-button click.
 */
package com.belrivan.ui.screens.premium.purchase

interface PremiumFragmentListener {

    fun onBackRequested()
}
