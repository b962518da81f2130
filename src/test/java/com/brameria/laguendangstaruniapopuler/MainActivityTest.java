/*
 * Launches the app as the launcher does and walks every row of the main list. Each row's text must
 * match MainActivity.TITLES. A click on the row must start MainActivity.SCREENS at the same index,
 * and that activity must resolve through the manifest. The row text and count are printed so the
 * run shows what the launcher screen lists.
 */
package com.brameria.laguendangstaruniapopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the program as Android does, from its MAIN/LAUNCHER entry, prints the rows it shows, and checks that each row's intent resolves to a declared activity. */
    @Test
    public void startsFromLauncherAndOpensEachScreen() throws Exception {
        // setPackage limits resolution to this app's own launcher activity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertNotNull("no launcher in the manifest", launcher);
        // The class is taken from the manifest rather than named here, so the test follows
        // whichever activity is declared as the launcher.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();

        // Expects the ListView to be the first child of the content root; otherwise the cast
        // fails.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(activity.getTitle() + ": " + list.getCount() + " rows");
        assertEquals(MainActivity.SCREENS.length, list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            // getView with a null convertView builds a new row view for index i.
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            System.out.println("  " + row.getText());
            assertEquals(activity.getString(MainActivity.TITLES[i]), row.getText().toString());
            shadowOf(list).performItemClick(i);
            // Each click queues one started activity, and it is taken off the queue here.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.SCREENS[i].getName(), started.getComponent().getClassName());
            // An explicit component resolves only if the manifest declares it.
            ResolveInfo declared = activity.getPackageManager().resolveActivity(started, 0);
            assertNotNull(row.getText() + " is not declared in the manifest", declared);
            assertEquals(MainActivity.SCREENS[i].getName(), declared.activityInfo.name);
        }
    }
}
