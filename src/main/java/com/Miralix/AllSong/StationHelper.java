/*
 * Serves the app's single station. The index is always 0, and the name comes from the application
 * label whatever index is passed.
 */
package com.Miralix.AllSong;

import android.content.Context;

/**
 * Gives the station the app plays. The app is one station, named by its label.
 */
public class StationHelper
{
    /**
     * Gets the station of the app.
     * @param context A context of the app.
     * @return The station index, for getStationName.
     */
    public static int getStationIndex(Context context)
    {
        return 0;
    }

    /**
     * Gets the name of a station, e.g. for the share text.
     * @param context A context of the app.
     * @param stationIndex The index from getStationIndex; the app has the one station.
     * @return The app's label.
     */
    public static String getStationName(Context context, int stationIndex)
    {
        // loadLabel resolves the manifest label through the package manager, so a label given as a
        // resource follows the device's language.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
