package com.zenvibex.ldwxygy.and.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.blankj.utilcode.util.UtilsFileProvider;
import com.zenvibex.ldwxygy.and.R;

import geocloud.GeoCloudStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the back-end stand-in and launches MainMapActivity, the way a user starts the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedAppTest {

    GeoCloudStub stub;
    MainMapActivity activity;
    MapView mapView;
    ListView listView;

    /** Creates the providers of the app's manifest, as Android does before the app runs. */
    @Before
    public void installProviders() {
        // Runs before each test, so the provider exists before any activity is built, in the same
        // order as on a device.
        Robolectric.buildContentProvider(UtilsFileProvider.class).create();
    }

    @After
    public void stopStub() throws Exception {
        // Null when the test failed before launch().
        if (stub != null) {
            stub.stop();
        }
    }

    /** Launches on the stand-in's own data and waits for the start-up load to fill the list. */
    void launch() throws Exception {
        launchLoaded(GeoCloudStub.readData());
    }

    /** Launches on the given data and waits for the start-up load to fill the list. */
    void launchLoaded(JSONObject data) throws Exception {
        launch(data);
        idleUntil(() -> text(R.id.tv_main_map_title).length() > 0);
        // One more second lets start-up work that finishes after the title, such as the list rows,
        // settle.
        idle(1000);
    }

    /** Launches as a user the server does not know, whose area range is refused with a message. */
    void launchAsUnknownUser() throws Exception {
        JSONObject data = GeoCloudStub.readData();
        // A username GeoCloudStub does not know. The load ends in a refusal toast instead of a
        // title, so the wait is for the toast.
        data.getJSONObject("user").put("username", "nobody");
        launch(data);
        idleUntil(() -> ShadowToast.getLatestToast() != null);
    }

    void launch(JSONObject data) throws Exception {
        // Started before setup(), because onCreate begins loading at once.
        stub = GeoCloudStub.start(data);
        activity = Robolectric.buildActivity(MainMapActivity.class).setup().get();
        mapView = activity.findViewById(R.id.mv_main);
        listView = activity.findViewById(R.id.lv_main_bottom);
    }

    String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The tile source of a tile overlay (osmdroid keeps its provider protected). */
    static OnlineTileSourceBase tileSource(TilesOverlay overlay) throws ReflectiveOperationException {
        Field provider = TilesOverlay.class.getDeclaredField("mTileProvider");
        provider.setAccessible(true);
        // Throws ClassCastException if the overlay's source is not an online tile source.
        return (OnlineTileSourceBase) ((MapTileProviderBase) provider.get(overlay)).getTileSource();
    }

    /** The list's row at the given position, bound by the app's adapter. */
    View row(int position) {
        return listView.getAdapter().getView(position, null, listView);
    }

    static void touch(View view, int action, long time, float x, float y) {
        // Down time and meta state are 0. Callers pass the event time explicitly, so drag speed is
        // computed from their timestamps.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    static String latestToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs the main looper (and its clock) while background work answers, until done. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 300 rounds of 50 ms of looper clock each: at most 15 s of simulated time, plus 20 ms
        // real sleep per round so background threads can answer. Fails with "timed out".
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static void idle(long millis) throws InterruptedException {
        // Steps of 50 ms, rounded up: idle(1000) runs 20 steps, while idle(120) would run 3 steps,
        // or 150 ms.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
