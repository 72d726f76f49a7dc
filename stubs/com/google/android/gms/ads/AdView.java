// Stand-in for the ads SDK's banner: a plain, empty view; loading an ad reaches no ad service.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
    public AdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Empty here; the SDK's loadAd requests and shows an ad.
     */
    public void loadAd(AdRequest adRequest)
    {
    }
}
