/*
 * Gives every screen the same start-up order. onCreate calls the subclass's setContentView() hook,
 * then makes R.id.toolbar the action bar, with the Up arrow shown according to
 * isParentReachable(). onPostCreate runs after the subclass's own onCreate; it passes the theme's
 * colorPrimary to onToolbarSwatchReady and posts onDelayedAdLoad to the decor view's message
 * queue. Choosing the home item finishes the screen. ParentChecker works on its own: it answers
 * reachability by trying to load each class name the screen lists.
 */
package com.normerio.AlanWalkerBestSOng;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. It inflates the screen's layout through the setContentView() hook,
 * makes the layout's toolbar the action bar, hands the theme's toolbar colours to
 * onToolbarSwatchReady once the screen's views exist and calls onDelayedAdLoad once after the start.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen in this program to go up to.
     */
    public static class ParentChecker {

        /**
         * Whether a class named by the activity's getParentClassNamesArray exists in this program.
         * The theme name does not change the answer.
         */
        public boolean isReachable(Activity activity, String themeName) {
            // Any other Activity gives false, and so does an AndromoActivity with an empty array.
            // The first name that loads ends the loop: with two names where only the second loads,
            // the first throws, is skipped, and the second returns true.
            if (activity instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        Class.forName(name);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // Not part of this program; the next name may be.
                    }
                }
            }
            return false;
        }
    }

    /**
     * Inflates the screen's layout with setContentView(int).
     */
    protected abstract void setContentView();

    /**
     * Whether the layout's R.id.toolbar becomes the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Whether the screen colours its window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The screen's title for analytics.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * The screen's type for analytics.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Class names of the screens this one can go up to.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Whether the screen shows the detail of one entry.
     */
    protected abstract boolean isDetailActivity();

    /**
     * Whether a parent screen exists, which shows the Up arrow.
     */
    protected abstract boolean isParentReachable();

    /**
     * Receives the toolbar colour (-1 for none) and the toolbar text colour (-1 lets the theme decide)
     * once the screen's views exist.
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook must inflate the layout before findViewById; otherwise the toolbar lookup finds
        // nothing and no action bar is set here.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // When the flag is off or the layout has no toolbar, this method configures no action bar
        // and no Up arrow.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's onCreate has built its views by now, so the hook finds the controls.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        // Posting to the decor view defers the ad hook until the queue reaches it, after the
        // current start-up work. It runs once per onPostCreate, so a recreated screen calls it
        // again.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Called once after the screen has started, when ads may load. The base loads none itself.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes the options menu the screen has inflated. This base adds no items of its own,
     * whatever the flag says, and the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        // Returning true asks for the menu to be displayed; neither the inflater nor the flag
        // changes that.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow shows only when a parent screen is reachable, and going up leaves this one.
        if (item.getItemId() == android.R.id.home) {
            // finish() closes this screen instead of starting the parent, so whatever is below it
            // in the back stack shows again.
            finish();
            return true;
        }
        // Other items are left to the superclass's handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the title on the toolbar (or the window when there is none).
     */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }
}
