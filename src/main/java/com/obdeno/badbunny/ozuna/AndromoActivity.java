/*
 * Sets every screen up the same way. onCreate lets the subclass set its content view, then makes
 * the layout's toolbar the action bar, with an up arrow when a parent is reachable. onPostCreate
 * reports the toolbar's background color to the subclass and posts onDelayedAdLoad to run later.
 * Pressing up resolves the parent from the class names in getParentClassNamesArray, starts it with
 * FLAG_ACTIVITY_CLEAR_TOP and finishes this screen.
 */
package com.obdeno.badbunny.ozuna;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: it sets the screen's content view, makes the layout's toolbar the
 * action bar, and leads up to the screen's parent when one is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached: one of the classes that
     * getParentClassNamesArray names is a screen of this build.
     */
    public static class ParentChecker {
        /**
         * navigationStyle is not read; the answer depends only on whether getParentClass finds a
         * loadable Activity class, so an empty names array gives no up arrow.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return activity.getParentClass() != null;
        }
    }

    private Toolbar toolbar;

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    /**
     * Called with the toolbar's background color and its text color once the toolbar is laid
     * out; -1 for a color that is not known.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Called once the screen is showing, so ads load after the screen's own content. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // Null when the layout has no R.id.toolbar view; then no action bar is set and
        // onPostCreate skips the swatch callback. setContentView must run first or this lookup
        // finds nothing.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // Only a plain ColorDrawable background yields a color; any other background gives -1.
            // The text color argument is always -1 here.
            onToolbarSwatchReady(background instanceof ColorDrawable
                    ? ((ColorDrawable) background).getColor() : -1, -1);
        }
        // Posted through the decor view so it runs later on the main thread, after the creation
        // steps; a screen that is already finishing by then skips the ad load.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The showOverflow flag keeps the overflow menu's items as they are; the screens' items are
     * already in the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showOverflow) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP reuses a parent already in the back stack and drops the screens above it;
            // finishing keeps this screen off the stack when a new parent is started instead.
            startActivity(new Intent(this, getParentClass())
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Class<?> getParentClass() {
        // The first name that loads and extends Activity wins, so array order sets priority; names
        // that fail to load are skipped, and null means none matched.
        for (String name : getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(name);
                if (Activity.class.isAssignableFrom(parent)) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // not a screen of this build; try the next name
            }
        }
        return null;
    }
}
