/*
 * Builds a ListView of screen titles from TITLES and starts the matching class from SCREENS when a
 * row is tapped. The two arrays run in parallel: entry i of TITLES labels entry i of SCREENS.
 * Adding, removing or reordering a screen therefore means changing both arrays at the same index.
 */
package com.brameria.laguendangstaruniapopuler;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The program's start: a plain list of the audio screens by title, each opening its screen.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /** The audio screens, in the order they are listed. */
    static final Class<?>[] SCREENS = {
            Audio360540.class,
            Audio360541.class,
            Audio360543.class,
            Audio360544.class,
            Audio360545.class,
            Audio360546.class,
            Audio360548.class,
            Audio360549.class,
            Audio360551.class,
            Audio360553.class,
            Audio360554.class,
            Audio360555.class,
            Audio360556.class,
            Audio360557.class,
    };
    /** Their titles, one for each screen. */
    static final int[] TITLES = {
            R.string.Audio360540_activity_title,
            R.string.Audio360541_activity_title,
            R.string.Audio360543_activity_title,
            R.string.Audio360544_activity_title,
            R.string.Audio360545_activity_title,
            R.string.Audio360546_activity_title,
            R.string.Audio360548_activity_title,
            R.string.Audio360549_activity_title,
            R.string.Audio360551_activity_title,
            R.string.Audio360553_activity_title,
            R.string.Audio360554_activity_title,
            R.string.Audio360555_activity_title,
            R.string.Audio360556_activity_title,
            R.string.Audio360557_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list length comes from TITLES. SCREENS must be at least as long, or a tap on a later
        // row throws ArrayIndexOutOfBoundsException.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        // The list is built in code and set as the whole content view, so this screen has no
        // layout resource.
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes SCREENS directly; for example, the third row opens SCREENS[2].
        startActivity(new Intent(this, SCREENS[position]));
    }
}
