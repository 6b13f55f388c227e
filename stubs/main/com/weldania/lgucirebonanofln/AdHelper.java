package com.weldania.lgucirebonanofln;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad, and the ad layout
 * stays empty and hidden.
 */
final class AdHelper
{
    private AdHelper()
    {
    }

    static void attachAd(Activity activity, LinearLayout adLayout)
    {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    static void refresh()
    {
    }
}
