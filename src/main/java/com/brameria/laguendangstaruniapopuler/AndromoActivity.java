/*
 * Gives each audio screen a shared lifecycle: a subclass supplies its layout, parent classes,
 * toolbar choice and hooks, and onCreate, onPostCreate and onOptionsItemSelected call them in a
 * fixed order. Up navigation depends on isParentReachable together with getParentClassNamesArray,
 * whose first entry is the target when Up is tapped. ParentChecker offers a way to work out
 * reachability by resolving each parent class name inside this app.
 */
package com.brameria.laguendangstaruniapopuler;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the audio screens. Its onCreate calls the screen's {@link #setContentView()}, sets
 * up the action bar (Up leads to the first of {@link #getParentClassNamesArray()}), hands the
 * theme's colours to {@link #onToolbarSwatchReady} once the screen is created, and then calls
 * {@link #onDelayedAdLoad()} once from the message queue.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether an activity's parent screen can be reached for Up. */
    public static class ParentChecker {

        /** True when one of the activity's parent classes is an activity of this app. */
        public boolean isReachable(AndromoActivity activity, String style) {
            // Names are tried in array order and the first one that resolves wins; an empty array
            // gives false.
            for (String name : activity.getParentClassNamesArray()) {
                Intent parent = new Intent().setClassName(activity, name);
                // resolveActivity returns null when nothing installed matches the class name, so
                // an unknown name is skipped rather than failing.
                if (parent.resolveActivity(activity.getPackageManager()) != null) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Drives both the Up arrow and the Up handling below; when it returns true,
     * getParentClassNamesArray must have at least one entry, because element 0 is read.
     */
    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    /** Called once with the toolbar colour and its text colour; -1 (white) means none. */
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
    }

    /** Called once, after the screen has been created and shown. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the action bar is fetched, so the bar set up below is whatever the screen's
        // layout step leaves in place.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // The Up setting is applied even when the bar has just been hidden.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // The Handler is bound to the thread running onCreate, so onDelayedAdLoad runs once that
        // thread's current message is done, after onCreate has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Read in onPostCreate, after onCreate and the screen's layout, then paired with a
        // contrasting text colour before both go to the hook.
        int toolbarColor = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
        onToolbarSwatchReady(toolbarColor, ThemeUtils.getContrastColor(toolbarColor));
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
        else {
            // Without an action bar the title goes to the activity window instead, so the call
            // works for a screen that has no bar.
            setTitle(titleId);
        }
    }

    /** The screen has inflated its own menu into menu; nothing is added here. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detailItem) {
        // Always reports success to the caller and adds nothing to menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item with a reachable parent is handled here; every other item, and home
        // without a parent, goes to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent parent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP reuses the parent if it is already in the task and drops the screens above
            // it; finish then removes this screen even when the parent was started fresh.
            startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
