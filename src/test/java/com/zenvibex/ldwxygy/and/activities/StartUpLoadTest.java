package com.zenvibex.ldwxygy.and.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvibex.ldwxygy.and.R;

import geocloud.GeoCloudStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartUpLoadTest {

    private GeoCloudStub stub;

    @Before
    public void startStub() throws Exception {
        stub = GeoCloudStub.start();
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    @Test
    public void launchLoadsTheFirstPage() throws Exception {
        MainMapActivity activity = Robolectric.buildActivity(MainMapActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.tv_main_map_title);
        for (int i = 0; i < 200 && title.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("石家庄市,唐山市(共2条结果)", title.getText().toString());
        assertEquals(2, ((ListView) activity.findViewById(R.id.lv_main_bottom)).getAdapter().getCount());
    }
}
