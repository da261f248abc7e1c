/*
 * Checks what start-up leaves behind: the saved username and region ids, the stage shown, the
 * map's base tiles and overlays, the WMS query, the zoomed extent, the first page of spots and the
 * title. It also covers region lookups that fail and a user the back end does not know.
 */
package com.zenvibex.ldwxygy.and.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.blankj.utilcode.util.SPUtils;
import com.zenvibex.ldwxygy.and.R;

import geocloud.GeoCloudStub;

import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class StartUpLoadTest extends LaunchedAppTest {

    @Test
    public void launchLoadsUserRegionsStagesLayersAndFirstPage() throws Exception {
        launch();

        assertEquals("hbuser", SPUtils.getInstance().getString("username"));
        assertEquals(new HashSet<>(Arrays.asList("130100", "130200")), SPUtils.getInstance().getStringSet("arearegionids"));
        assertEquals("2019", text(R.id.tv_main_stage_year));
        // Year 2019 and month 06 together give stage 201906, which the WMS URL below must carry.
        assertEquals("06", text(R.id.tv_main_stage_month));

        // imagery as the map's tiles, road-net and spot WMS as overlays
        assertEquals("Tian Di Tu Img", mapView.getTileProvider().getTileSource().name());
        Set<String> layers = new HashSet<>();
        // Only TilesOverlay instances have a tile source, and the set makes their order
        // irrelevant.
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof TilesOverlay) {
                layers.add(tileSource((TilesOverlay) overlay).name());
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("Tian Di Tu Cia", "polygons wms")), layers);
        String wmsUrl = tileSource(activity.polygonTiles).getTileURLString(MapTileIndex.getTileIndex(5, 26, 12));
        assertTrue(wmsUrl, wmsUrl.contains("&stage=201906&"));
        // Each city id such as 130100 becomes a LIKE pattern with its last two digits as _
        // wildcards, and %20 is an encoded space.
        assertTrue(wmsUrl, wmsUrl.contains("xzqdm%20like%201301__") && wmsUrl.contains("xzqdm%20like%201302__"));
        assertTrue(wmsUrl, wmsUrl.contains("&CQL_FILTER=") && !wmsUrl.endsWith("%20or%20"));

        // zoomed to the union of the regions' extents
        assertEquals(116.4, mapView.getMapCenter().getLongitude(), 0.3);
        // The west and east edges below, 114.2 and 118.6, average to the 116.4 centre longitude;
        // the centre gets a 0.3 tolerance and the edges 0.01.
        assertEquals(38.85, mapView.getMapCenter().getLatitude(), 0.3);
        assertEquals(114.2, mapView.getBoundingBox().getLonWest(), 0.01);
        assertEquals(118.6, mapView.getBoundingBox().getLonEast(), 0.01);

        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("130102201906001", text(row(0), R.id.tv_adapter_bottom_code));
        assertEquals("130203201906001", text(row(1), R.id.tv_adapter_bottom_code));
        // The region names are joined by commas and followed by the result count.
        assertEquals("石家庄市,唐山市(共2条结果)", text(R.id.tv_main_map_title));
    }

    @Test
    public void regionsThatCannotBeFetchedStillLeaveTheSpotList() throws Exception {
        JSONObject data = GeoCloudStub.readData();
        // Without "regions", the stub's getJSONObject("regions") throws JSONException, so each
        // region lookup gets a 500, while stages and spots still answer.
        data.remove("regions");
        launchLoaded(data);
        assertEquals("(共2条结果)", text(R.id.tv_main_map_title));
        assertEquals(2, listView.getAdapter().getCount());
    }

    @Test
    public void anAnswerWithANonZeroCodeShowsItsMessage() throws Exception {
        launchAsUnknownUser();
        // This is the stub's answer to an arearange request for a user id missing from its data:
        // code 1 and 用户不存在: plus the id.
        assertEquals("用户不存在: nobody", latestToast());
        assertEquals("", text(R.id.tv_main_map_title));
    }
}
