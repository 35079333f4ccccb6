// Stand-in for the AdMob SDK's full-screen ad activity (no ad service is reached from this app's
// build). It shows a plain placeholder ad; Back or a tap closes it.
package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/** Shows the interstitial that InterstitialAd.show() opened, until the user leaves it. */
public class AdActivity extends Activity {
    static final String EXTRA_AD_UNIT_ID = "com.google.android.gms.ads.AD_UNIT_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView ad = new TextView(this);
        ad.setText("Ad\n\n" + getIntent().getStringExtra(EXTRA_AD_UNIT_ID) + "\n\nTap or press Back to close");
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(Color.rgb(55, 71, 79));
        ad.setTextColor(Color.WHITE);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(ad);
    }

    /** Back closes the ad, even when it is the root of its task. */
    @Override
    public void onBackPressed() {
        finish();
    }

    /** Leaving the ad, by Back or a tap, closes it. */
    @Override
    public void finish() {
        super.finish();
        InterstitialAd.closeShowing();
    }
}
