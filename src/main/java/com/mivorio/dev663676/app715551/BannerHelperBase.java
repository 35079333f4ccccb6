package com.mivorio.dev663676.app715551;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** One ad network's banner for a screen's content ad slot; AdHelper tries them in order. */
public abstract class BannerHelperBase {
    protected abstract boolean initializeBanner(Activity activity, View view);

    /** Puts the banner into the container; position is the helper's place in AdHelper's order. */
    public abstract boolean showBanner(Activity activity, ViewGroup container, int position);

    /** One of the AdType constants. */
    protected abstract int getAdNetwork();

    protected abstract boolean isEnabled();
}
