// Stand-in for Google Mobile Ads' AdView: an empty view that never loads an ad, so its listener's
// onAdLoaded is never called.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void destroy() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
