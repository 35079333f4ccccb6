package com.mivorio.dev663676.app715551;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Banner helper that stays disabled. It reports AdType.NONE, and both init and show return false.
 */
public final class DisabledBannerHelper extends BannerHelperBase {
    @Override
    protected final boolean initializeBanner(Activity activity, View view) {
        return false;
    }

    @Override
    public final boolean showBanner(Activity activity, ViewGroup viewGroup, int position) {
        return false;
    }

    @Override
    protected final int getAdNetwork() {
        return AdType.NONE;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }
}
