/*
 * Row actions plus onSelectionChanged, which the adapter calls when every row is selected.
 */
package com.belrivan.ui.screens.bluetb.voomies.adapter

interface VoomieSelectionCallback : VoomieActionListener {
    fun onSelectionChanged()
}
