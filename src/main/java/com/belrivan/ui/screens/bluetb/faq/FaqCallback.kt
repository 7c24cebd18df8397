/*
 * Marker interface with no methods; FaqFragment requires its host context to implement it.
 */
package com.belrivan.ui.screens.bluetb.faq

interface FaqCallback
