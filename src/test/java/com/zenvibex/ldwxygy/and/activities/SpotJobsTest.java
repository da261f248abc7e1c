/*
 * Tests of the actions on single spots: tapping a list row, the compare and magnifier buttons of a
 * row, tapping a spot on the map and a spot image that cannot be fetched. The helpers treat the
 * first Polygon overlay as the highlight, detect compare mode by a MyGroundOverlay at overlay
 * index 0, and read a row's background colour. The row buttons work in two steps: a first tap on
 * an unchecked row only checks and highlights it, and a second tap compares or opens the details.
 * Back leaves compare mode before it finishes the activity.
 */
package com.zenvibex.ldwxygy.and.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenvibex.ldwxygy.and.R;
import com.zenvibex.ldwxygy.and.beans.PolygonBean;
import com.zenvibex.ldwxygy.and.others.MyGroundOverlay;

import geocloud.GeoCloudStub;

import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;

public class SpotJobsTest extends LaunchedAppTest {

    private Polygon highlight() {
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof Polygon) {
                // The first Polygon among the overlays, or null when no spot is highlighted.
                return (Polygon) overlay;
            }
        }
        return null;
    }

    private boolean comparing() {
        // Compare mode puts its ground overlay first, under every other overlay.
        return !mapView.getOverlays().isEmpty() && mapView.getOverlays().get(0) instanceof MyGroundOverlay;
    }

    private static int background(View row) {
        // Assumes the adapter sets a ColorDrawable background on the row container; any other
        // drawable would fail this cast.
        return ((ColorDrawable) row.findViewById(R.id.ll_adapter_bottom_container).getBackground()).getColor();
    }

    @Test
    public void rowTapChecksTheRowZoomsToItsImageAndHighlightsItsBoundary() throws Exception {
        launch();
        // Row 1 is spot s2, whose image and boundary are checked below.
        listView.performItemClick(row(1), 1, 1);
        idleUntil(() -> highlight() != null);
        idle(1000);

        // The checked row turns gray and the other rows stay white.
        assertEquals(activity.getResources().getColor(R.color.gray_btn_bg_color), background(row(1)));
        assertEquals(Color.WHITE, background(row(0)));
        // s2_now.jpg: 64x48 pixels of 0.0001 degrees from (118.18, 39.63)
        assertEquals(118.1832, mapView.getMapCenter().getLongitude(), 0.0005);
        // 48 rows of 0.0001 put the centre 0.0024 south of 39.63, at 39.6276, so the image extends
        // down from its corner; likewise 118.18 + 64 * 0.0001 / 2 = 118.1832.
        assertEquals(39.6276, mapView.getMapCenter().getLatitude(), 0.0005);
        List<GeoPoint> boundary = highlight().getActualPoints();
        assertEquals(new GeoPoint(39.626, 118.181), boundary.get(0));
        assertEquals(new GeoPoint(39.626, 118.185), boundary.get(1));
    }

    @Test
    public void aSpotImageThatCannotBeFetchedShowsTheErrorAndLeavesTheMap() throws Exception {
        JSONObject data = GeoCloudStub.readData();
        // Points spot s2's after-image at a link that cannot be fetched.
        data.getJSONArray("spots").getJSONObject(1).put("domJpgNow", "http://www.geocloud.example/images/gone.jpg");
        launchLoaded(data);
        // The map centre is kept so the test can prove that the failure leaves the map where it
        // was.
        GeoPoint centre = new GeoPoint(mapView.getMapCenter());

        listView.performItemClick(row(1), 1, 1);
        idleUntil(() -> highlight() != null);
        idle(1000);
        // The message is the image path with .jgw in place of .jpg, the file whose fetch fails
        // here.
        assertEquals("http://www.geocloud.example/images/gone.jgw", latestToast());
        assertEquals(centre.getLongitude(), mapView.getMapCenter().getLongitude(), 1e-6);
        assertEquals(centre.getLatitude(), mapView.getMapCenter().getLatitude(), 1e-6);
    }

    @Test
    public void compareOfTheCheckedRowShowsTheSwipeComparison() throws Exception {
        launch();
        // The first tap on the unchecked row 0 only checks and highlights it; it does not compare.
        row(0).findViewById(R.id.rl_adapter_bottom_compare).performClick();
        idleUntil(() -> highlight() != null);
        idle(1000);
        assertFalse(comparing());

        // The second tap on the now-checked row opens the comparison: one view in the container
        // and date labels for the before and after images.
        row(0).findViewById(R.id.rl_adapter_bottom_compare).performClick();
        idleUntil(this::comparing);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.rl_icv_container)).getChildCount());
        assertEquals("前时相 2018-11-20", text(R.id.tv_compare_qsx));
        assertEquals("后时相 2019-05-28", text(R.id.tv_compare_hsx));

        // up and down moves the button only
        View button = activity.findViewById(R.id.iv_compare_button);
        // A vertical drag of 20 px moves only the button; scrollY is -20 because scrolling by a
        // negative amount moves the content down.
        touch(button, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), 10, 10);
        touch(button, MotionEvent.ACTION_MOVE, SystemClock.uptimeMillis(), 10, 30);
        assertEquals(-20, activity.findViewById(R.id.rl_compare_button).getScrollY());
        assertEquals(0, activity.findViewById(R.id.rl_compare_divider).getScrollX());

        // sideways moves the divider, the text and the overlay's divider line
        Field xcenter = MyGroundOverlay.class.getDeclaredField("xcenter");
        xcenter.setAccessible(true);
        long before = xcenter.getLong(mapView.getOverlays().get(0));
        // A sideways drag of 30 px scrolls the divider and the text by -30 and moves the overlay's
        // divider line by +30.
        touch(button, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), 10, 10);
        touch(button, MotionEvent.ACTION_MOVE, SystemClock.uptimeMillis(), 40, 10);
        assertEquals(-30, activity.findViewById(R.id.rl_compare_divider).getScrollX());
        assertEquals(-30, activity.findViewById(R.id.rl_compare_text).getScrollX());
        assertEquals(before + 30, xcenter.getLong(mapView.getOverlays().get(0)));

        // The first back leaves compare mode and empties the container without finishing; the
        // second back finishes the activity.
        activity.onBackPressed();
        assertFalse(comparing());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.rl_icv_container)).getChildCount());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void magnifierOfTheCheckedRowOpensTheDetailScreen() throws Exception {
        launch();
        // On the unchecked row 1 the magnifier first only checks and highlights the row, so no
        // activity starts.
        row(1).findViewById(R.id.rl_adapter_bottom_magnifier).performClick();
        idleUntil(() -> highlight() != null);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // The second tap opens PolygonDetailActivity, with spot s2's bean in the extra.
        row(1).findViewById(R.id.rl_adapter_bottom_magnifier).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PolygonDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("s2", ((PolygonBean) intent.getSerializableExtra("polygonbean")).getId());

        // The detail screen built from that same intent must show s2's code, region, type name,
        // date and remark.
        PolygonDetailActivity detail = Robolectric.buildActivity(PolygonDetailActivity.class, intent).setup().get();
        String shown = text(detail.getWindow().getDecorView(), R.id.tv_polygon_detail);
        assertTrue(shown, shown.contains("130203201906001") && shown.contains("路北区") && shown.contains("耕地变化")
                && shown.contains("2019-06-03") && shown.contains("推填土"));
    }

    @Test
    public void mapTapShowsTheSpotThereOrGoesBackToTheList() throws Exception {
        launch();
        // Zoom 17 centred on a point inside spot 130102201906001, so that a tap in the middle of
        // the map lands on it.
        mapView.getController().setZoom(17.0);
        mapView.getController().setCenter(new GeoPoint(38.0475, 114.503));
        View single = activity.findViewById(R.id.ll_main_bottom_singleitemview);
        View list = activity.findViewById(R.id.ll_main_bottomscrollregion);

        // A tap on the spot swaps the list for the single-item view and highlights the spot's
        // outline.
        tapMap(mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        idleUntil(() -> single.getVisibility() == View.VISIBLE && highlight() != null);
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertEquals("130102201906001", text(single, R.id.tv_adapter_bottom_code));
        // The type column shows "1" and the area column shows 1.55 for this spot.
        assertEquals("1", text(single, R.id.tv_adapter_bottom_type));
        assertEquals("1.55", text(single, R.id.tv_adapter_bottom_area));
        assertEquals(new GeoPoint(38.046, 114.501), highlight().getActualPoints().get(0));

        single.findViewById(R.id.rl_adapter_bottom_compare).performClick();
        idleUntil(this::comparing);

        // A tap near the corner hits no spot: the list comes back, and both the highlight and the
        // comparison are removed.
        tapMap(5, 5);
        idleUntil(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, single.getVisibility());
        assertEquals(null, highlight());
        assertFalse(comparing());
    }

    /**
     * Press and release at one point and one time count as a tap; the 500 ms idle lets the map
     * handle it.
     */
    private void tapMap(float x, float y) throws InterruptedException {
        touch(mapView, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis(), x, y);
        touch(mapView, MotionEvent.ACTION_UP, SystemClock.uptimeMillis(), x, y);
        idle(500);
    }
}
