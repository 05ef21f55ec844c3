// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served and not rebuilt
// here. Nothing is ever fetched or shown: banners are plain grey placeholders and no interstitial
// ever finishes loading.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

object MobileAds {
    /** True once initialize has been called; nothing else happens. */
    var isInitialized: Boolean = false
        private set

    /**
     * Context and appId are ignored. The real SDK starts its ad services with them.
     */
    fun initialize(context: Context, appId: String) {
        isInitialized = true
    }
}

class AdRequest private constructor() {

    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

/** A banner placeholder, inflated from layout XML. */
class AdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    init {
        setBackgroundColor(Color.LTGRAY)
    }

    fun loadAd(request: AdRequest) {
        // No ad is ever loaded.
    }
}

class InterstitialAd(private val context: Context) {

    var adUnitId: String? = null

    /** Always false: no ad loads here. */
    val isLoaded: Boolean
        get() = false

    fun loadAd(request: AdRequest) {
        // No ad is ever loaded.
    }

    fun show() {
        // Nothing to show.
    }
}
