/*
 * Launcher screen that turns the string resources in TITLES into a plain list and starts the
 * matching screen from SCREENS when a row is tapped. The two arrays are read by the same index, so
 * they must keep the same length and order.
 */
package com.Miralix.AllSong;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Launcher activity: lists the audio screens by their titles and opens the one tapped. It is the
 * parent the audio screens go Up to.
 */
public class MainActivity extends AppCompatActivity
{
    /** The audio screens, in list order. */
    private static final Class<?>[] SCREENS = { Audio526649.class, Audio526650.class, Audio526654.class, Audio526658.class };

    /** The titles of the audio screens, in the order of SCREENS. */
    private static final int[] TITLES = { R.string.Audio526649_activity_title, R.string.Audio526650_activity_title,
            R.string.Audio526654_activity_title, R.string.Audio526658_activity_title };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Titles are resolved once at creation and handed to the adapter as plain strings in
        // SCREENS order, so a row's position is also its array index.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++)
            titles[i] = getString(TITLES[i]);

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position is the row index and indexes SCREENS directly; tapping row 2, for
                // example, starts Audio526654.
                startActivity(new Intent(MainActivity.this, SCREENS[position]));
            }
        });
    }
}
