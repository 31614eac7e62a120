/*
 * Base activity for the audio screens. onCreate calls the subclass's setContentView, then shows
 * the action bar with Up enabled or hides it, and posts onToolbarSwatchReady(-1, -1) to the main
 * looper. Up navigation and ParentChecker both use findParentClass, which tries the names from
 * getParentClassNamesArray in order and returns the first class that loads. setContentView,
 * isToolbarEnabled and isParentReachable run inside super.onCreate, before the subclass's own
 * onCreate body, so these hooks must not depend on fields that body sets.
 */
package com.Miralix.AllSong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the audio screens. It sets the screen's content and action bar up, offers Up
 * navigation to the parent screen, and calls the screens' toolbar hooks. The analytics getters are
 * hooks only: nothing is sent anywhere.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** Utility for checking if the parent activity of a screen is reachable. */
    public static class ParentChecker
    {
        /**
         * Tells whether the activity's parent can be reached by Up navigation.
         * @param activity The activity; only an AndromoActivity names parents.
         * @param style The navigation style; every style reaches the parent the same way.
         * @return True when getParentClassNamesArray() names a class that exists.
         */
        public boolean isReachable(Activity activity, String style)
        {
            // Any other activity gets false without a class lookup. Otherwise Class.forName runs
            // on the parent names each time this is called.
            return (activity instanceof AndromoActivity) && (((AndromoActivity) activity).findParentClass() != null);
        }
    }

    /**
     * Sets the content view, shows the action bar with Up enabled when the parent is reachable, and
     * posts onToolbarSwatchReady so it runs once the subclass's onCreate has finished.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs before getSupportActionBar and before the subclass's own onCreate body, so the
        // subclass finds its views in place once super.onCreate returns.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar gives null here; then Up is neither enabled nor hidden.
        if (actionBar != null)
        {
            // isParentReachable is asked during super.onCreate, while the subclass's own fields
            // are still unset.
            if (isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                actionBar.hide();
        }

        // There is no image to take a swatch from, so -1 asks the screen to keep its own background
        // and to take its colours from the toolbar theme.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // The posted task can run after the screen has started finishing, for example when
                // its onCreate called finish(); the hook is then skipped.
                if (!isFinishing())
                    onToolbarSwatchReady(-1, -1);
            }
        });
    }

    /**
     * Goes Up to the first existing parent class, clearing the screens above it; other items are
     * left to AppCompatActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // The parent is looked up again at each tap rather than cached from onCreate.
            Class<?> parentClass = findParentClass();
            if (parentClass != null)
            {
                Intent intent = new Intent(this, parentClass);
                // If the parent is already in the task, the screens above it are closed instead of
                // a second copy being stacked; finish() then ends this screen in either case.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // When no parent class loads, Home falls through to AppCompatActivity's handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes the options menu that the screen has filled.
     * @param inflater The inflater the screen used.
     * @param menu The options menu.
     * @param hideMenu True keeps the menu from being shown.
     * @return True when the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu)
    {
        // super.onCreateOptionsMenu is still called when hideMenu is true. The inflater is not
        // read here.
        return super.onCreateOptionsMenu(menu) && !hideMenu;
    }

    /** Called when group of ads are rotated in. The stand-in AdHelper rotates none. */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Called after onCreate when the toolbar colours are known.
     * @param swatchColor The swatch color, or -1 if none.
     * @param primaryColor The color for the media controls, or -1 to take it from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
    {
    }

    /**
     * Shows a title in the action bar.
     * @param resId The string resource of the title.
     */
    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    /**
     * Finds the parent activity class.
     * @return The first class named by getParentClassNamesArray() that exists, or null.
     */
    private Class<?> findParentClass()
    {
        String[] classNames = getParentClassNamesArray();
        if (classNames == null)
            return null;

        // A name that fails to load is skipped. With two names of which only the second exists,
        // the second class is returned.
        for (String className : classNames)
        {
            try
            {
                return Class.forName(className);
            }
            catch (ClassNotFoundException e)
            {
                // Try the next name.
            }
        }
        // An empty array, or one whose names all fail to load, ends here and gives null, which
        // turns Up navigation off.
        return null;
    }

    /** Sets the content view; called by onCreate before it returns. */
    protected abstract void setContentView();

    /** @return The activity title for analytics (a hook; nothing is sent). */
    protected abstract String getActivityTitleForAnalytics();

    /** @return The activity type for analytics (a hook; nothing is sent). */
    protected abstract String getActivityTypeForAnalytics();

    /** @return True when the screen colours the window itself; this class colours none either way. */
    protected abstract boolean getHandleCustomWindowColor();

    /** @return The class names of the parent activities, first choice first. */
    public abstract String[] getParentClassNamesArray();

    /** @return True when the screen shows the detail of one item. */
    protected abstract boolean isDetailActivity();

    /** @return True when Up navigation to the parent is offered. */
    protected abstract boolean isParentReachable();

    /** @return True to show the action bar; false hides it. */
    protected abstract boolean isToolbarEnabled();
}
