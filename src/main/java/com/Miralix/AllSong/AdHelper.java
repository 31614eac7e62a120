package com.Miralix.AllSong;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad and fetches nothing, so the content ad container
 * stays empty.
 */
public class AdHelper
{
    /**
     * Would fill the screen's content ad container; the stand-in leaves it empty.
     * @param activity The screen.
     * @param adLayout The content ad container, or null.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout)
    {
    }

    /** Would refresh the ads when a screen restarts; the stand-in has none. */
    public static void onActivityRestart()
    {
    }
}
