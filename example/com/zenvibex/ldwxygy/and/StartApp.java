package com.zenvibex.ldwxygy.and;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.blankj.utilcode.util.UtilsFileProvider;
import com.zenvibex.ldwxygy.and.activities.MainMapActivity;

import geocloud.GeoCloudStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, with Robolectric as its Android host: starts the back-end stand-in
 * (stubs/geocloud), launches MainMapActivity, runs the main looper until the start-up load has
 * filled the list and prints what the screen shows. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The stub must be serving before the activity is built, since setup() runs onCreate and
        // starts the first load. The finally block stops it even when the launch throws.
        GeoCloudStub stub = GeoCloudStub.start();
        try {
            // Android creates the manifest's providers (utilcode's among them) before the app runs
            Robolectric.buildContentProvider(UtilsFileProvider.class).create();
            MainMapActivity activity = Robolectric.buildActivity(MainMapActivity.class).setup().get();
            TextView title = activity.findViewById(R.id.tv_main_map_title);
            // At most 400 rounds of idle plus a 50 ms sleep, about 20 s in all, ending once the
            // title has text. The sleep gives background work time to answer, and idle() runs what
            // it posts back. On timeout the prints still run and show empty values.
            for (int i = 0; i < 400 && title.getText().length() == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            System.out.println("title: " + title.getText());
            System.out.println("stage: " + ((TextView) activity.findViewById(R.id.tv_main_stage_year)).getText()
                    + "-" + ((TextView) activity.findViewById(R.id.tv_main_stage_month)).getText());
            ListView listView = activity.findViewById(R.id.lv_main_bottom);
            ListAdapter adapter = listView.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // A null convertView makes the adapter inflate and bind a fresh row for each
                // position, whether or not the ListView has laid it out.
                View row = adapter.getView(i, null, listView);
                System.out.println("row: " + ((TextView) row.findViewById(R.id.tv_adapter_bottom_code)).getText()
                        + " | " + ((TextView) row.findViewById(R.id.tv_adapter_bottom_type)).getText()
                        + " | " + ((TextView) row.findViewById(R.id.tv_adapter_bottom_area)).getText());
            }
        } finally {
            stub.stop();
        }
    }
}
