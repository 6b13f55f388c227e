/*
 * Gives every screen one fixed creation sequence. onCreate initialises NetworkChecker, calls the
 * subclass's setContentView hook, then hides the toolbar or shows an up arrow, and tints the
 * status bar. onPostCreate resolves the primary colour and hands it, with a contrasting text
 * colour, to onToolbarSwatchReady. One second later it calls onDelayedAdLoad unless the screen is
 * finishing, and onDestroy drops that pending call. ActivityHelper lets a subclass answer
 * isParentReachable by matching its parent class names against the activities declared in the
 * package.
 */
package com.weldania.lgucirebonanofln;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets up the content view and the toolbar through the hooks that a
 * screen overrides, and hands the toolbar's colours to the screen once its onCreate has run.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Created with the activity on its thread, so the delayed ad callback runs there. onDestroy
     * removes every message it holds, so no ad load runs after the screen is gone.
     */
    private final Handler adHandler = new Handler();

    /** Finds out whether a screen's parent can be navigated to. */
    public static class ActivityHelper
    {
        /**
         * True when one of the screen's parent classes, other than the screen itself, is an
         * activity of this package. The theme names the look that the parent has to offer.
         */
        public boolean isReachable(AndromoActivity activity, String theme)
        {
            String[] parents = activity.getParentClassNamesArray();
            if (parents == null)
                return false;
            String pkg = activity.getPackageName();
            for (String parent : parents)
            {
                String className = pkg + "." + parent;
                // Skipping the screen's own class keeps a screen that lists itself as a parent
                // from counting as reachable.
                if (className.equals(activity.getClass().getName()))
                    continue;
                try
                {
                    // Only the lookup matters: getActivityInfo throws NameNotFoundException for a
                    // class that is not a declared activity, so reaching the return means the
                    // parent exists.
                    activity.getPackageManager().getActivityInfo(new ComponentName(pkg, className), 0);
                    return true;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // not an activity of this package
                }
            }
            return false;
        }
    }

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    /** True when the screen colours the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Called once the screen is created, with the toolbar's colour and a text colour on it. */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        NetworkChecker.init(this);
        // The action bar is read only after the content hook has run, so a toolbar installed by
        // that hook is the one configured below.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // A hidden toolbar never gets an up arrow. A shown one gets it only on detail screens
            // whose parent is reachable.
            if (!isToolbarEnabled())
                actionBar.hide();
            else if (isDetailActivity() && isParentReachable())
                actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Screens that colour the window themselves are left alone. The others get the theme's
        // colorPrimaryDark, and setStatusBarColor exists only from Lollipop on.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after the subclass's onCreate has finished, so the swatch callback can
        // use views the subclass set up.
        int swatchColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        onToolbarSwatchReady(swatchColor, ThemeUtils.contrastColor(swatchColor));
        adHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Skips the ad load when the screen began closing during the one-second delay.
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        }, 1000);
    }

    @Override
    protected void onDestroy()
    {
        adHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId)
    {
        setTitle(titleResId);
    }

    /**
     * Finishes the options menu once the screen has inflated its own.
     *
     * @param withDefaultItems true when the screen wants the base's items; the base has none
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withDefaultItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow finishes this screen rather than starting the parent, so the user returns
        // to whatever screen lies beneath it.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called a moment after the screen is shown, when ads may load. */
    public void onDelayedAdLoad()
    {
    }
}
