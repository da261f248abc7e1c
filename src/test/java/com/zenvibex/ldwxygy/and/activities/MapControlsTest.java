/*
 * Robolectric tests of the main map screen's controls. Each test launches MainMapActivity against
 * GeoCloudStub through LaunchedAppTest, then drives the screen with clicks, touch events and
 * looper idling. They cover the road-net toggle, the sliding bottom list, paging with
 * pull-to-refresh, the stage picker, locating, refusing the location permission and emptying the
 * tile cache. Some read private fields by reflection (SplitLineView's ratioShow,
 * BGARefreshLayout's status, TilesOverlay's provider), so renaming those fields breaks these
 * tests.
 */
package com.zenvibex.ldwxygy.and.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.blankj.utilcode.util.SPUtils;
import com.zenvibex.ldwxygy.and.R;
import com.zenvibex.ldwxygy.and.customview.SplitLineView;

import geocloud.GeoCloudStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MapControlsTest extends LaunchedAppTest {

    /** The stand-in's data with 150 more spots of stage 201906 in 130102: two pages. */
    private static JSONObject twoPages() throws Exception {
        // Data with two pages of spots: the two stage-201906 spots of region 130102 already in the
        // data plus 150 copies make 152 results, one page of 100 and one of 52.
        JSONObject data = GeoCloudStub.readData();
        JSONArray spots = data.getJSONArray("spots");
        for (int i = 0; i < 150; i++) {
            // The toString round trip gives an independent copy, so the puts leave spot 0
            // unchanged. For i = 149 the code is 1301022019069249, which becomes the last row
            // after loading more.
            spots.put(new JSONObject(spots.getJSONObject(0).toString()).put("id", "m" + i).put("code", "1301022019069" + (100 + i)));
        }
        return data;
    }

    private void launchTwoPages() throws Exception {
        launch(twoPages());
        // A full first page holds 100 rows, so waiting for 100 means the start-up load has
        // finished.
        idleUntil(() -> listView.getAdapter().getCount() == 100);
    }

    private int bottomMargin() {
        // Showing and hiding the list only changes this bottom margin: 0 when shown, the negative
        // dp_m_181 size when hidden.
        return ((RelativeLayout.LayoutParams) activity.findViewById(R.id.ll_main_bottomscrollregion).getLayoutParams()).bottomMargin;
    }

    private int arrow() throws ReflectiveOperationException {
        // The split line's arrow as a value in thousandths: 0 when the list is shown, |margin| *
        // 1000 / dp_221 when it is hidden. For example, with a margin of -181 px and a span of 221
        // px that is 181000 / 221 = 819 in integer division.
        Field ratioShow = SplitLineView.class.getDeclaredField("ratioShow");
        ratioShow.setAccessible(true);
        return ratioShow.getInt(activity.findViewById(R.id.a_main));
    }

    @Test
    public void roadNetButtonRemovesAndAddsTheAnnotationLayer() throws Exception {
        launch();
        View roadnet = activity.findViewById(R.id.rl_main_roadnet);
        ImageView icon = activity.findViewById(R.id.iv_main_roadnet);
        // Right after launch the annotation tile layer sits at index 0 of the overlays.
        TilesOverlay annotation = (TilesOverlay) mapView.getOverlays().get(0);
        assertEquals("Tian Di Tu Cia", tileSource(annotation).name());

        // The first click removes the layer and turns the button gray with the light icon; the
        // second click adds it back with the white background.
        roadnet.performClick();
        assertFalse(mapView.getOverlays().contains(annotation));
        assertEquals(R.drawable.bg_gray, shadowOf(roadnet.getBackground()).getCreatedFromResId());
        assertEquals(R.mipmap.ic_roadnet_light, shadowOf(icon.getDrawable()).getCreatedFromResId());

        roadnet.performClick();
        assertTrue(mapView.getOverlays().contains(annotation));
        assertEquals(R.drawable.bg_white, shadowOf(roadnet.getBackground()).getCreatedFromResId());
        assertEquals(R.mipmap.ic_roadnet, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void bottomListShowsAndHidesByButtonTapDragAndFling() throws Exception {
        launch();
        int hidden = activity.getResources().getDimensionPixelSize(R.dimen.dp_m_181);
        // Computed with the same integer division as the view, so the two results match exactly.
        int hiddenArrow = Math.abs(hidden) * 1000 / activity.getResources().getDimensionPixelSize(R.dimen.dp_221);
        assertEquals(hidden, bottomMargin());

        activity.findViewById(R.id.rl_main_list).performClick();
        assertEquals(0, bottomMargin());
        assertEquals(0, arrow());
        activity.findViewById(R.id.rl_main_list).performClick();
        assertEquals(hidden, bottomMargin());
        assertEquals(hiddenArrow, arrow());

        View button = activity.findViewById(R.id.rl_main_bottombutton);
        // A press and release with no movement toggles the list, just as the list button does.
        touch(button, MotionEvent.ACTION_DOWN, 0, 100, 500);
        touch(button, MotionEvent.ACTION_UP, 50, 100, 500);
        assertEquals(0, bottomMargin());

        // a slow drag follows the finger, then settles by position: short of half way it springs back
        touch(button, MotionEvent.ACTION_DOWN, 1000, 100, 500);
        touch(button, MotionEvent.ACTION_MOVE, 1500, 100, 540);
        // The margin follows the finger, so 40 px down gives -40.
        assertEquals(-40, bottomMargin());
        touch(button, MotionEvent.ACTION_UP, 1500, 100, 540);
        // Released at 40 px, short of half the hidden distance, the list springs back open.
        assertEquals(0, bottomMargin());
        assertEquals(0, arrow());

        // a fast fling down hides it, though short of half way
        touch(button, MotionEvent.ACTION_DOWN, 3000, 100, 500);
        // 60 px in 15 ms is fast enough to count as a fling, which hides the list even though it
        // is short of half way.
        touch(button, MotionEvent.ACTION_MOVE, 3005, 100, 520);
        touch(button, MotionEvent.ACTION_MOVE, 3010, 100, 540);
        touch(button, MotionEvent.ACTION_MOVE, 3015, 100, 560);
        touch(button, MotionEvent.ACTION_UP, 3015, 100, 560);
        assertEquals(hidden, bottomMargin());
        assertEquals(hiddenArrow, arrow());
    }

    private static String refreshStatus(BGARefreshLayout refreshLayout) throws ReflectiveOperationException {
        // Reads BGARefreshLayout's private status, an enum whose name is compared as text.
        Field status = BGARefreshLayout.class.getDeclaredField("mCurrentRefreshStatus");
        status.setAccessible(true);
        return String.valueOf(status.get(refreshLayout));
    }

    @Test
    public void pullingDownReloadsThePageAndLoadingMoreAppendsTheNext() throws Exception {
        launchTwoPages();
        // 152 counts every match, not only the 100 rows loaded so far.
        assertTrue(text(R.id.tv_main_map_title).endsWith("(共152条结果)"));
        BGARefreshLayout refreshLayout = activity.findViewById(R.id.bga_main_bottom);

        // Loading more appends the 52 rows of page two after the first 100.
        refreshLayout.beginLoadingMore();
        idleUntil(() -> listView.getAdapter().getCount() == 152);
        // Gives the layout time to leave its loading-more state before the check below.
        idle(500);
        assertFalse(refreshLayout.isLoadingMore());
        assertEquals("1301022019069249", text(row(151), R.id.tv_adapter_bottom_code));

        // A refresh replaces the rows with page one, so the count drops back to 100 and row 0 is
        // the first original spot.
        refreshLayout.beginRefreshing();
        idleUntil(() -> listView.getAdapter().getCount() == 100);
        assertEquals("130102201906001", text(row(0), R.id.tv_adapter_bottom_code));
        assertEquals("IDLE", refreshStatus(refreshLayout));
    }

    @Test
    public void pullingBeforeTheStagesHaveLoadedEndsTheRefresh() throws Exception {
        // For an unknown user the stages never load. A pull or a load-more must still end, or the
        // spinner would stay.
        launchAsUnknownUser();
        BGARefreshLayout refreshLayout = activity.findViewById(R.id.bga_main_bottom);

        refreshLayout.beginRefreshing();
        refreshLayout.beginLoadingMore();
        idle(500);
        assertEquals("IDLE", refreshStatus(refreshLayout));
        assertFalse(refreshLayout.isLoadingMore());
    }

    @Test
    public void choosingAStageReloadsTheSpotLayerAndTheFirstPage() throws Exception {
        launchTwoPages();
        ((BGARefreshLayout) activity.findViewById(R.id.bga_main_bottom)).beginLoadingMore();
        idleUntil(() -> listView.getAdapter().getCount() == 152);

        // The calendar button opens a popup listing the data's two stages. The latest, 201906 at
        // position 1, is the current one and gets the blue text.
        activity.findViewById(R.id.rl_main_calendar).performClick();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView stages = (ListView) popup.getContentView();
        assertEquals(2, stages.getAdapter().getCount());
        TextView latest = (TextView) stages.getAdapter().getView(1, null, stages);
        assertEquals("201906", latest.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.loginbtblue), latest.getCurrentTextColor());

        // Choosing 201903 closes the popup, splits the stage into 2019 and 03, changes the stage
        // parameter of the spot tiles and reloads page one, which holds one spot in region 130104.
        stages.performItemClick(stages.getAdapter().getView(0, null, stages), 0, 0);
        assertFalse(popup.isShowing());
        assertEquals("2019", text(R.id.tv_main_stage_year));
        assertEquals("03", text(R.id.tv_main_stage_month));
        // Any tile index works here (zoom 5, x 26, y 12); only the stage parameter in the URL is
        // checked.
        assertTrue(tileSource(activity.polygonTiles).getTileURLString(MapTileIndex.getTileIndex(5, 26, 12)).contains("&stage=201903&"));
        idleUntil(() -> text(R.id.tv_main_map_title).endsWith("(共1条结果)"));
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals("130104201903001", text(row(0), R.id.tv_adapter_bottom_code));
        // The list region is shown again after the reload.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_main_bottomscrollregion).getVisibility());
    }

    /**
     * Clicks locate, feeds one GPS fix through the shadow LocationManager, waits 1.5 s and returns
     * the only Marker among the overlays, or null if there is none.
     */
    private Marker locateAt(double latitude, double longitude) throws Exception {
        activity.findViewById(R.id.rl_main_locate).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle(1500);
        Marker marker = null;
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof Marker) {
                // A second Marker in the overlays fails here, so repeated locates must reuse one
                // marker.
                assertEquals(null, marker);
                marker = (Marker) overlay;
            }
        }
        return marker;
    }

    @Test
    public void locateMovesTheMapToTheFixAndShowsOneMarker() throws Exception {
        launch();
        // Permissions are granted beforehand, so locate uses the fix directly instead of opening a
        // request screen.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        Marker marker = locateAt(38.04, 114.51);
        assertNotNull(marker);
        assertEquals(new GeoPoint(38.04, 114.51), marker.getPosition());
        assertEquals(114.51, mapView.getMapCenter().getLongitude(), 0.005);
        assertEquals(38.04, mapView.getMapCenter().getLatitude(), 0.005);
        // Locating zooms in: the visible width must be under 0.2 degrees.
        assertTrue(mapView.getBoundingBox().getLonEast() - mapView.getBoundingBox().getLonWest() < 0.2);

        // A second fix moves the same Marker object rather than adding another one.
        assertEquals(marker, locateAt(39.63, 118.18));
        assertEquals(new GeoPoint(39.63, 118.18), marker.getPosition());

        // the road-net layer comes back below the marker
        activity.findViewById(R.id.rl_main_roadnet).performClick();
        activity.findViewById(R.id.rl_main_roadnet).performClick();
        List<Overlay> overlays = mapView.getOverlays();
        assertEquals(marker, overlays.get(overlays.size() - 1));
    }

    @Test
    public void refusingTheLocationPermissionShowsTheError() throws Exception {
        launch();
        // Without a grant, locate starts an activity that asks for the permission.
        activity.findViewById(R.id.rl_main_locate).performClick();
        idle(200);
        Intent request = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The asking activity is built from the class named in the intent, whichever class that
        // is.
        Activity asking = Robolectric.buildActivity(Class.forName(request.getComponent().getClassName()).asSubclass(Activity.class), request).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(asking).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        // Every requested permission is denied, which must end in the refusal toast.
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        asking.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        idle(200);
        assertEquals("您拒绝了授权，将无法使用定位功能", latestToast());
    }

    @Test
    public void changedRegionsEmptyTheTileCacheAndMissingTilesAreFetchedIntoIt() throws Exception {
        // A tile at zoom 12, x 3370, y 1552 is cached before launch, and the stored region set is
        // changed to 110000 so that launch sees different regions.
        long tile = MapTileIndex.getTileIndex(12, 3370, 1552);
        SqlTileWriter cache = new SqlTileWriter();
        cache.saveFile(TileSourceFactory.MAPNIK, tile, new ByteArrayInputStream(new byte[]{1, 2, 3}), null);
        assertTrue(cache.exists(TileSourceFactory.MAPNIK, tile));
        SPUtils.getInstance().put("arearegionids", Collections.singleton("110000"));

        launch();
        // Launching with changed regions empties the whole cache, including tiles of other
        // sources.
        assertFalse(cache.exists(TileSourceFactory.MAPNIK, tile));

        // Asking for the URL of a tile that is not cached must fetch it into the cache under the
        // app's imagery source.
        activity.tianDiTuImgTileSource.getTileURLString(tile);
        idleUntil(() -> cache.exists(activity.tianDiTuImgTileSource, tile));
    }
}
