package com.mivorio.dev663676.app715551;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the audio screens: it sets the screen's layout and toolbar, navigates Up to the
 * screen's parent, loads the interstitial ad a while after the screen starts and shows it when the
 * user leaves the screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether the screens' Up parent, the first class of activity_000_classes, can be opened. */
    public static class ParentLookup {
        /** style is the kind of parent the screen asks for; this app has one parent, the launcher. */
        public boolean isReachable(Context context, String style) {
            String[] parents = context.getResources().getStringArray(R.array.activity_000_classes);
            return parents.length > 0
                    && new Intent().setClassName(context, parents[0]).resolveActivity(context.getPackageManager()) != null;
        }
    }

    /** The screen's name for analytics. */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's kind for analytics. */
    protected abstract String getActivityTypeForAnalytics();

    /** Whether the screen colours its window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The class names of the screen's possible parents; Up opens the first. */
    public abstract String[] getParentClassNamesArray();

    /** Whether the screen shows the detail of an item of another screen. */
    protected abstract boolean isDetailActivity();

    /** Whether Up can open the parent; the Up arrow shows only then. */
    protected abstract boolean isParentReachable();

    /** Whether the layout's toolbar (id toolbar) becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; onCreate calls it before the screen looks up its views. */
    protected abstract void setContentView();

    /**
     * The toolbar's colour and its text colour, -1 for none, for the screen to colour its own
     * controls. Called once the screen's onCreate has finished; this app has no swatch, so both are -1.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    /** Called a while after the screen starts: loads the interstitial. Screens reload their content ad. */
    public void onDelayedAdLoad() {
        AdHelper.loadInterstitial(this);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Shows the menu the screen inflated. The base has no items of its own; every screen passes false. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            AdHelper.showInterstitial(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (isFinishing()) {
            AdHelper.showInterstitial(this);
        }
    }
}
