/*
 * Runs the app's main map screen: an osmdroid map, a draggable bottom panel listing polygon
 * records, and overlays for base imagery, labels, a WMS polygon layer, a tap-selected highlight,
 * an image compare layer and the user's location. Once the map is first laid out and the network
 * is reachable, a chain of server calls runs in a fixed order: user detail, then the user's region
 * ids, then the stage dictionary (which adds the map layers), then each region's extent, then page
 * 1 of the polygon list. Each step reads what the one before it stored in SPUtils (token,
 * username, arearegionids, regionnames), so the order of the chain matters. The stage entry marked
 * checked in stageBeans picks the stage for both the WMS layer and the list query, and the refresh
 * and load-more handlers do nothing until stageBeans exists. Tapping the map or a list row fetches
 * one polygon, highlights its boundary and switches the bottom area between list mode and a
 * single-item card.
 */
package com.zenvibex.ldwxygy.and.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.Utils;
import com.zenvibex.ldwxygy.and.R;
import com.zenvibex.ldwxygy.and.adapter.MainPolygonListAdapter;
import com.zenvibex.ldwxygy.and.beans.PolygonBean;
import com.zenvibex.ldwxygy.and.beans.StageBean;
import com.zenvibex.ldwxygy.and.customview.SplitLineView;
import com.zenvibex.ldwxygy.and.customview.SmoothScrollView;
import com.zenvibex.ldwxygy.and.others.MyGroundOverlay;
import com.zenvibex.ldwxygy.and.others.OnClickOverlay;
import com.zenvibex.ldwxygy.and.others.StagePopuWindow;
import com.zenvibex.ldwxygy.and.utils.UtilCommon;
import com.zenvibex.ldwxygy.and.utils.UtilLocation;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.cachemanager.CacheManager;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.wms.WMSTileSource;

/**
 * 功能: 主界面地图浏览
 */
public class MainMapActivity extends BaseActivity implements View.OnClickListener,
        BGARefreshLayout.BGARefreshLayoutDelegate, AdapterView.OnItemClickListener {

    /**
     * Map that holds every layer; the order of its overlay list matters, because the compare
     * overlay is inserted at index 0 and loadTdtCia assumes the location marker is the last entry
     * once it has been added.
     */
    private MapView mapViewMain;
    private MapController mapController;
    /**
     * Label tile overlay, created lazily on the first toggle in loadTdtCia and reused after that;
     * it stays null until then, which is why the lifecycle methods check it before forwarding.
     */
    private TilesOverlay tdtCia = null;
    /**
     * Created at the end of onCreate and used by both tile sources' getTileURLString to check and
     * download tiles; its download jobs are cancelled in onDestroy.
     */
    private CacheManager tileCacheManager;

    private RelativeLayout rlRoadnet;
    private ImageView ivRoadnet;
    /**
     * True while tdtCia is in the overlay list; loadTdtCia reads it to decide whether to add or
     * remove and flips it on each call.
     */
    private boolean isCiaShow = false;
    private BGARefreshLayout bgaRefreshLayout;
    private ListView listView;
    private RelativeLayout rlList;
    private RelativeLayout rlBottomButton;
    private SmoothScrollView llBottomScrollRegion;
    /**
     * Obtained on the first ACTION_DOWN on the bottom button and then cleared and reused for each
     * later gesture, so one tracker serves every drag.
     */
    private VelocityTracker bottomButtonVelocityTracker;
    private SplitLineView progressView;
    private Marker locateMarker;
    /**
     * Set once the location marker is in the overlay list; loadTdtCia uses it to insert the label
     * overlay below the marker instead of on top of it.
     */
    private boolean hasAddLocateMarker = false;
    private TextView tvTitle;

    private static final String tag = "MainMapActivity";
    /**
     * Backing list of the bottom ListView; the adapter gets this same instance, so the list is
     * mutated in place and then notifyDataSetChanged is called, never replaced.
     */
    private List<PolygonBean> polygonBeans;
    private MainPolygonListAdapter mainPolygonListAdapter;
    private RelativeLayout rlICVContainer;
    private RelativeLayout rlLocate;
    private RelativeLayout rlCalendar;
    /**
     * Stage dictionary entries, null until getStageInfo succeeds; the checked entry supplies the
     * stage value for the WMS layer and the list query, and later loads clear and refill this same
     * list object.
     */
    private List<StageBean> stageBeans;
    private TextView tvStageMonth;
    private TextView tvStageYear;

    /**
     * Binds views and listeners, builds the compare view, loads the osmdroid configuration and
     * sets the map's zoom range and start view, then defers all network work until the map's first
     * layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_map);

        rlRoadnet = findViewById(R.id.rl_main_roadnet);
        ivRoadnet = findViewById(R.id.iv_main_roadnet);
        bgaRefreshLayout = findViewById(R.id.bga_main_bottom);
        listView = findViewById(R.id.lv_main_bottom);
        rlList = findViewById(R.id.rl_main_list);
        llBottomScrollRegion = findViewById(R.id.ll_main_bottomscrollregion);
        progressView = findViewById(R.id.a_main);
        rlBottomButton = findViewById(R.id.rl_main_bottombutton);
        tvTitle = findViewById(R.id.tv_main_map_title);
        rlICVContainer = findViewById(R.id.rl_icv_container);
        rlLocate = findViewById(R.id.rl_main_locate);
        rlCalendar = findViewById(R.id.rl_main_calendar);
        tvStageMonth = findViewById(R.id.tv_main_stage_month);
        tvStageYear = findViewById(R.id.tv_main_stage_year);

        rlRoadnet.setOnClickListener(this);

        // The activity is the refresh delegate, so pull-to-refresh and load-more reach
        // onBGARefreshLayoutBeginRefreshing and onBGARefreshLayoutBeginLoadingMore.
        bgaRefreshLayout.setDelegate(this);
        bgaRefreshLayout.setRefreshViewHolder(new BGANormalRefreshViewHolder(this, true));

        polygonBeans = new ArrayList<>();
        // The adapter is built over the empty list; getPolygonInfo fills it later.
        mainPolygonListAdapter = new MainPolygonListAdapter(this, polygonBeans);
        listView.setAdapter(mainPolygonListAdapter);
        listView.setOnItemClickListener(this);

        rlList.setOnClickListener(this);
        rlLocate.setOnClickListener(this);
        rlCalendar.setOnClickListener(this);

        // 拖动底部按钮展开或收起列表
        rlBottomButton.setOnTouchListener(new View.OnTouchListener() {

            // Per-gesture state: xDown and yDown are the raw screen coordinates of the press, used
            // on release to tell a tap from a drag, and yLast is the previous y, used to move the
            // panel step by step.
            private float yDown;
            private float xDown;
            private float yLast;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    // A new gesture starts with an empty velocity history, so the fling speed on
                    // release reflects only this drag.
                    case MotionEvent.ACTION_DOWN:
                        if (bottomButtonVelocityTracker == null) {
                            // 如果为空就实例化
                            bottomButtonVelocityTracker = VelocityTracker.obtain();
                        } else {
                            // 清空追踪轨迹，重新追踪此次移动事件
                            bottomButtonVelocityTracker.clear();
                        }

                        // Raw screen coordinates are used because the panel moves under the finger
                        // during the drag, which would shift view-relative coordinates.
                        xDown = event.getRawX();
                        yDown = event.getRawY();
                        yLast = yDown;
                        break;
                    // Each move shifts the panel by how far the finger moved since the last event.
                    case MotionEvent.ACTION_MOVE:
                        // 把此次触屏事件的坐标位置传递进来
                        bottomButtonVelocityTracker.addMovement(event);

                        float rawY = event.getRawY();
                        // deltaY is positive when the finger moves up; for example, with yLast 800
                        // and rawY 780, deltaY is 20, and a bottom margin of -300 becomes -280,
                        // raising the panel by 20 px.
                        float deltaY = yLast - rawY;
                        yLast = rawY;

                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) llBottomScrollRegion.getLayoutParams();
                        // The new margin is clamped between the dp_m_181 dimension and 0: anything
                        // above 0 becomes 0 (fully raised), and anything below that dimension is
                        // set to it (fully lowered).
                        int i = (int) (lp.bottomMargin + (deltaY));
                        if (i > 0) {
                            i = 0;
                        }
                        lp.bottomMargin = (i < getResources().getDimensionPixelSize(R.dimen.dp_m_181)) ? getResources().getDimensionPixelSize(R.dimen.dp_m_181) : i;
                        llBottomScrollRegion.setLayoutParams(lp);
                        // 更新 progressView
                        updateProgressView(lp.bottomMargin);

                        break;
                    case MotionEvent.ACTION_UP:

                        // A release at exactly the press coordinates counts as a tap and toggles
                        // the panel; any movement at all, even one pixel, takes the fling path
                        // below.
                        if ((event.getRawY() == yDown && event.getRawX() == xDown)) {

                            if (isBottomViewShow) {
                                hideBottomList();
                            } else {
                                showBottomList();
                            }
                            return true;
                        }

                        // With units of 1 the velocity is in pixels per millisecond, so the
                        // thresholds of 3 and -3 below mean 3 px/ms.
                        bottomButtonVelocityTracker.computeCurrentVelocity(1);
                        float yVelocity = bottomButtonVelocityTracker.getYVelocity();

                        int bottomMargin = ((RelativeLayout.LayoutParams) llBottomScrollRegion.getLayoutParams()).bottomMargin;

                        // The collapsed margin; the snap logic settles the panel either here or at
                        // 0.
                        int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.dp_m_181);

                        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) llBottomScrollRegion.getLayoutParams();

                        // Negative y velocity means the finger was moving up; a fast upward fling
                        // (below -3 px/ms) opens the panel wherever it is, and a slower one falls
                        // back to the halfway test.
                        if (yVelocity < 0) {
                            if (yVelocity < -3) {
                                lp2.bottomMargin = 0;
                                isBottomViewShow = true;
                                updateProgressView(0);
                            } else {
                                // Halfway test: with the collapsed margin at, say, -500 px, a
                                // margin of -200 is above -250 and the panel opens, while -300 is
                                // below it and the panel collapses.
                                if (bottomMargin > dimensionPixelSize / 2) {
                                    lp2.bottomMargin = 0;
                                    isBottomViewShow = true;
                                    updateProgressView(0);
                                } else {
                                    lp2.bottomMargin = dimensionPixelSize;
                                    isBottomViewShow = false;
                                    updateProgressView(dimensionPixelSize);
                                }
                            }
                        } else if (yVelocity > 3) {
                            lp2.bottomMargin = dimensionPixelSize;
                            isBottomViewShow = false;
                            updateProgressView(dimensionPixelSize);
                        } else {

                            // Near-zero speed in either direction uses the same halfway rule as a
                            // slow upward drag.
                            if (bottomMargin > dimensionPixelSize / 2) {
                                lp2.bottomMargin = 0;
                                isBottomViewShow = true;
                                updateProgressView(0);
                            } else {
                                lp2.bottomMargin = dimensionPixelSize;
                                isBottomViewShow = false;
                                updateProgressView(dimensionPixelSize);
                            }
                        }

                        // The snapped margin is applied only after isBottomViewShow and the
                        // progress line have been updated, so all three agree.
                        llBottomScrollRegion.setLayoutParams(lp2);
                        break;
                }
                // 消费掉事件
                return true;
            }
        });

        // The compare view is inflated once here, so showICV and the touch handler can rely on its
        // child views existing.
        initCompareLayoutView();

        Context context = getApplicationContext();
        // Loads osmdroid settings from the default shared preferences; the tile cache path that
        // clearTileCacheSize later reads comes from this same Configuration instance.
        Configuration.getInstance().load(context, PreferenceManager.getDefaultSharedPreferences(context));

        mapViewMain = findViewById(R.id.mv_main);

        // Network work waits for the first layout, so the bounding-box zooms later in the chain
        // run against a map that already has a size.
        mapViewMain.addOnFirstLayoutListener(new MapView.OnFirstLayoutListener() {
            @Override
            public void onFirstLayout(View v, int left, int top, int right, int bottom) {
                // Checks connectivity without blocking; when it is unavailable, the chain never
                // starts and only an error is shown.
                NetworkUtils.isAvailableAsync(new Utils.Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean isAvailable) {
                        if (isAvailable) {
                            // Starts the call chain: user detail, area range, stage dictionary,
                            // region extents, polygon list.
                            getUserInfoDetail();
                        } else {
                            error("当前网络不可用");
                        }
                    }
                });
            }
        });

        mapController = new MapController(mapViewMain);
        // Zoom is limited to levels 5 to 18, whatever the tile sources themselves allow.
        mapViewMain.setMinZoomLevel(5.0);
        mapViewMain.setMaxZoomLevel(18.0);

        //关闭缩放按钮
        mapViewMain.setBuiltInZoomControls(false);
        //设置支持多点触屏
        mapViewMain.setMultiTouchControls(true);
        // Starts zoomed out at level 5 over a fixed point; getRegionsInfo replaces this view with
        // the union of the user's regions once their extents arrive.
        mapController.setZoom(5);

        GeoPoint startPoint = new GeoPoint(39.9150, 116.4040);
        mapController.setCenter(startPoint);

        // Bound to the map view; both tile sources call it on every URL request, and they are
        // installed only after the stage dictionary loads, by which time this field is set.
        tileCacheManager = new CacheManager(mapViewMain);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The map and each tile overlay get the pause call; the overlays created later in the
        // chain may still be null here.
        mapViewMain.onPause();
        if (tdtCia != null) {
            tdtCia.onPause();
        }

        // The WMS overlay is replaced on every loadPolygonWMS call, so this pauses whichever
        // instance is current.
        if (polygonTiles != null) {
            polygonTiles.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapViewMain.onResume();
        if (tdtCia != null) {
            tdtCia.onResume();
        }

        if (polygonTiles != null) {
            polygonTiles.onResume();
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Stops pending tile downloads and removes any location listener still waiting for a first
        // fix.
        tileCacheManager.cancelAllJobs();
        UtilLocation.unregister();

        if (locateMarker != null) {
            locateMarker.onDestroy();
        }

        // Frees the compare button bitmap decoded in initCompareLayoutView, skipping it if it was
        // already recycled.
        if (bmpCompareButton != null && !bmpCompareButton.isRecycled()) {
            bmpCompareButton.recycle();
        }
    }

    @Override
    public void onClick(View v) {

        // Dispatches by view id for the four buttons registered in onCreate.
        switch (v.getId()) {
            case R.id.rl_main_roadnet:
                loadTdtCia();
                break;
            case R.id.rl_main_list:
                // The list button first leaves single-item mode (hiding the card and any compare
                // layer), then toggles the panel.
                switchToMultyItem();
                if (isBottomViewShow) {
                    hideBottomList();
                } else {
                    showBottomList();
                }
                break;
            case R.id.rl_main_locate:
                // 定位功能
                gpsEnablePermission();
                break;
            case R.id.rl_main_calendar:
                // 日历功能
                showStagePopuwindow();
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // Back first closes the image compare mode if its bottom view is showing; only without it
        // does the activity finish.
        if (isICVShowing) {
            removeImageCompareLayer();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Base imagery tile source with zoom levels 1 to 22, 256-pixel tiles and six base URLs that
     * osmdroid chooses among through getBaseUrl.
     */
    OnlineTileSourceBase tianDiTuImgTileSource = new OnlineTileSourceBase(
            "Tian Di Tu Img",
            1,
            22,
            256,
            "",
            new String[]
                    {"http://t1.tianditu.com/DataServer?T=img_w&tk=YOUR_TIANDITU_KEY",
                            "http://t2.tianditu.com/DataServer?T=img_w&tk=YOUR_TIANDITU_KEY",
                            "http://t3.tianditu.com/DataServer?T=img_w&tk=YOUR_TIANDITU_KEY",
                            "http://t4.tianditu.com/DataServer?T=img_w&tk=YOUR_TIANDITU_KEY",
                            "http://t5.tianditu.com/DataServer?T=img_w&tk=YOUR_TIANDITU_KEY",
                            "http://t6.tianditu.com/DataServer?T=img_w&tk=YOUR_TIANDITU_KEY"}) {
        // Builds the tile URL and, when the tile is not yet in the cache, also queues a background
        // download of it through CacheManager so it is stored locally.
        @Override
        public String getTileURLString(final long pMapTileIndex) {

            // checkTile looks only in the local tile cache and makes no network request.
            boolean b = tileCacheManager.checkTile(pMapTileIndex);
            if (!b) {
                ThreadUtils.Task<String> task = new ThreadUtils.Task<String>() {
                    @Override
                    public String doInBackground() throws Throwable {
                        tileCacheManager.loadTile(tianDiTuImgTileSource, pMapTileIndex);
                        return null;
                    }

                    @Override
                    public void onSuccess(String result) {

                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onFail(Throwable t) {

                    }
                };
                // The task goes to ThreadUtils' fixed pool of 100 threads; its success, cancel and
                // failure callbacks do nothing, so the result of the download has no effect here.
                ThreadUtils.executeByFixed(100, task);
            }

            // Tile coordinates become query parameters; for example, zoom 3, x 6, y 2 gives the
            // base URL followed by "&X=6&Y=2&L=3".
            return getBaseUrl()
                    + "&X=" + MapTileIndex.getX(pMapTileIndex)
                    + "&Y=" + MapTileIndex.getY(pMapTileIndex)
                    + "&L=" + MapTileIndex.getZoom(pMapTileIndex);

        }
    };

    /**
     * Label tile source with the same limits, base URL choice and cache-then-download behaviour as
     * the imagery source, but using its own six base URLs.
     */
    OnlineTileSourceBase tianDiTuCiaTileSource = new OnlineTileSourceBase(
            "Tian Di Tu Cia",
            1,
            22,
            256,
            "",
            new String[]
                    {"http://t1.tianditu.com/DataServer?T=cia_w&tk=YOUR_TIANDITU_KEY",
                            "http://t2.tianditu.com/DataServer?T=cia_w&tk=YOUR_TIANDITU_KEY",
                            "http://t3.tianditu.com/DataServer?T=cia_w&tk=YOUR_TIANDITU_KEY",
                            "http://t4.tianditu.com/DataServer?T=cia_w&tk=YOUR_TIANDITU_KEY",
                            "http://t5.tianditu.com/DataServer?T=cia_w&tk=YOUR_TIANDITU_KEY",
                            "http://t6.tianditu.com/DataServer?T=cia_w&tk=YOUR_TIANDITU_KEY"}) {
        @Override
        public String getTileURLString(final long pMapTileIndex) {

            boolean b = tileCacheManager.checkTile(pMapTileIndex);
            if (!b) {
                ThreadUtils.Task<String> task = new ThreadUtils.Task<String>() {
                    @Override
                    public String doInBackground() throws Throwable {
                        // Downloads through this source itself, so label tiles are cached under
                        // this source and not under the imagery one.
                        tileCacheManager.loadTile(tianDiTuCiaTileSource, pMapTileIndex);
                        return null;
                    }

                    @Override
                    public void onSuccess(String result) {

                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onFail(Throwable t) {

                    }
                };
                ThreadUtils.executeByFixed(100, task);
            }

            return getBaseUrl()
                    + "&X=" + MapTileIndex.getX(pMapTileIndex)
                    + "&Y=" + MapTileIndex.getY(pMapTileIndex)
                    + "&L=" + MapTileIndex.getZoom(pMapTileIndex);

        }
    };

    private void loadTdtImg() {
        // Replaces the map's base layer; overlays already in the list stay where they are.
        mapViewMain.setTileSource(tianDiTuImgTileSource);
    }

    /**
     * Toggles the label overlay on and off, keeping the overlay object for reuse and updating the
     * button's look.
     */
    private void loadTdtCia() {

        if (!isCiaShow) {
            // One provider and overlay are created the first time and reused on every later show.
            if (tdtCia == null) {
                tdtCia = new TilesOverlay(new MapTileProviderBasic(this, tianDiTuCiaTileSource), this);
            }

            // 定位图标保持在最上层
            if (hasAddLocateMarker) {
                // The marker sits at the last index, so inserting at size-1 puts the labels just
                // below it; for example, with 3 overlays and the marker at index 2, the labels
                // take index 2 and the marker moves to 3.
                mapViewMain.getOverlayManager().add(mapViewMain.getOverlayManager().size() - 1, tdtCia);
            } else {
                mapViewMain.getOverlayManager().add(mapViewMain.getOverlayManager().size(), tdtCia);
            }

            // After 150 ms the map is zoomed, without animation, to the box it already shows, so
            // the view is set again with the new overlay in place.
            mapViewMain.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mapViewMain.zoomToBoundingBox(mapViewMain.getBoundingBox(), false);
                }
            }, 150);

            // White background and the normal icon mean the labels are shown; gray and the light
            // icon mean hidden.
            rlRoadnet.setBackgroundResource(R.drawable.bg_white);
            ivRoadnet.setImageResource(R.mipmap.ic_roadnet);

            isCiaShow = true;
        } else {
            // Only removed from the list; tdtCia keeps its provider, so showing it again needs no
            // new object.
            mapViewMain.getOverlayManager().remove(tdtCia);
            rlRoadnet.setBackgroundResource(R.drawable.bg_gray);
            ivRoadnet.setImageResource(R.mipmap.ic_roadnet_light);

            isCiaShow = false;
        }

        mapViewMain.invalidate();
    }

    /**
     * Current WMS polygon overlay; the stage and region filter are built into its tile source, so
     * a new overlay is made on each load instead of changing this one.
     */
    TilesOverlay polygonTiles = null;
    boolean hasAddPolygonWMS = false;

    /**
     * Rebuilds the WMS polygon layer for the checked stage and the stored region ids, replacing
     * any earlier instance, then re-zooms to the current box.
     */
    public void loadPolygonWMS() {
        if (hasAddPolygonWMS) {
            mapViewMain.getOverlayManager().remove(polygonTiles);
            // The old overlay is detached once it is out of the list, which releases its tile
            // provider.
            polygonTiles.onDetach(mapViewMain);
            hasAddPolygonWMS = false;
            polygonTiles = null;
        }

        String stage = null;
        // Takes the value of the checked stage; if several were checked, the last one in the list
        // would win.
        for (StageBean stageBean : stageBeans) {
            if (stageBean.isChecked()) {
                stage = stageBean.getValue();
            }
        }

        /**
         * 获取指定请求面的 CQL_FILTER字段内容，用于对矢量数据进行过滤，例：CQL_FILTER=xzqdm like 13____
         */
        Set<String> stringSet = SPUtils.getInstance().getStringSet("arearegionids");

        // Builds an OR chain with one term per region id, URL-encoded (%20 for space, %3D for =),
        // and skips null or blank ids; an empty or missing set adds no filter at all.
        StringBuffer cqlFilterBuffer = null;
        if (stringSet != null && stringSet.size() > 0) {
            cqlFilterBuffer = new StringBuffer();
            cqlFilterBuffer.append("&CQL_FILTER=");
            for (String arearegionid : stringSet) {
                if (arearegionid == null || arearegionid.trim().equals("")) {
                    continue;
                }

                // The ids are read as 6-character codes, and trailing zeros widen the match: if
                // characters 1 to 5 are all zero the term matches everything (1=1), for example
                // "100000"; "130000" gives "xzqdm like 13____"; "130100" gives "xzqdm like
                // 1301__"; "130102" gives "xzqdm = 130102". The checks run from widest to
                // narrowest, so the first one that matches wins.
                if (arearegionid.substring(1, 6).equals("00000")) {
                    cqlFilterBuffer.append("1%3D1%20or%20");
                } else if (arearegionid.substring(2, 6).equals("0000")) {
                    cqlFilterBuffer.append("xzqdm%20like%20" + arearegionid.substring(0, 2) + "____%20or%20");
                } else if (arearegionid.substring(4, 6).equals("00")) {
                    cqlFilterBuffer.append("xzqdm%20like%20" + arearegionid.substring(0, 4) + "__%20or%20");
                } else {
                    cqlFilterBuffer.append("xzqdm%20=%20" + arearegionid + "%20or%20");
                }
            }
        }
        // Copied to a final local so the anonymous tile source can capture it.
        final StringBuffer cqlFilter = cqlFilterBuffer;

        // WMS GetMap source whose single base URL carries the layer, style and stage and ends with
        // "BBOX=", so each tile only appends its own box and the filter.
        OnlineTileSourceBase onlineTileSourceBase = new OnlineTileSourceBase(
                "polygons wms",
                1,
                22,
                256,
                "",
                new String[]
                        {
                                "http://www.geocloud.example/map/cloudPlatform/wms?SERVICE=WMS&VERSION=1.1.0&REQUEST=GetMap&FORMAT=image%2Fpng&TRANSPARENT=true&tiled=true&srs=EPSG%3A4326&layers=cloudPlatform%3Aspot_meta&exceptions=application%2Fvnd.ogc.se_inimage&STYLES=cloudPlatform%3Aspot_meta_style_spot_type&WIDTH=256&HEIGHT=256&SRS=EPSG%3A4326&stage="
                                        + stage + "&BBOX="
                        }) {
            @Override
            public String getTileURLString(final long pMapTileIndex) {

                // Per-tile URL: the base, then the tile's box as west,south,east,north in degrees,
                // then the region filter.
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append(getBaseUrl());
                // Turns the tile's x, y and zoom into the geographic box that tile covers, which
                // is what a WMS request needs instead of tile indices.
                BoundingBox boundingBox = WMSTileSource.tile2boundingBox(MapTileIndex.getX(pMapTileIndex), MapTileIndex.getY(pMapTileIndex), MapTileIndex.getZoom(pMapTileIndex));
                stringBuffer.append(boundingBox.getLonWest());
                stringBuffer.append(",");
                stringBuffer.append(boundingBox.getLatSouth());
                stringBuffer.append(",");
                stringBuffer.append(boundingBox.getLonEast());
                stringBuffer.append(",");
                stringBuffer.append(boundingBox.getLatNorth());

                // 去掉末尾多余的 "%20or%20"
                if (cqlFilter != null) {
                    String cql = cqlFilter.toString();
                    // Each term ends with "%20or%20", which is 8 characters; for example
                    // "...xzqdm%20like%201301__%20or%20" loses its last 8 characters and ends at
                    // "1301__".
                    stringBuffer.append(cql.substring(0, cql.length() - 8));
                }

                Log.i("hehe", "//////////////// : " + stringBuffer.toString());
                return stringBuffer.toString();
            }
        };

        // A new provider is built each time, since the tile source it wraps is new.
        polygonTiles =
                new TilesOverlay(new MapTileProviderBasic(this, onlineTileSourceBase), this);

        mapViewMain.getOverlayManager().add(polygonTiles);
        hasAddPolygonWMS = true;

        // An animated zoom to the current box makes the map draw the new overlay without the user
        // moving it.
        mapViewMain.zoomToBoundingBox(mapViewMain.getBoundingBox(), true);

    }

    /**
     * First step of the chain: fetches the user's detail with the stored token, stores the
     * username, then asks for the user's region range.
     */
    private void getUserInfoDetail() {
        OkGo.<String>get("https://www.geocloud.example/api/usercenter/v1/userinfo/detail")
                .headers("token", SPUtils.getInstance().getString("token"))
                .execute(new StringCallback() {
                    @Override
                    public void onStart(Request<String, ? extends Request> request) {
                        super.onStart(request);
                        show();
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        // The loading indicator shown in onStart is dismissed in onFinish, which
                        // runs after success or error.
                        Log.i(tag, " 获取用户详情 ： " + response.body());


                        int code = -1;
                        String message = null;
                        String username = null;

                        // jsonObject is set only after every field has been read, so a body that
                        // is missing any field leaves it null and ends in the parse error path.
                        JSONObject jsonObject = null;
                        try {
                            JSONObject parsed = new JSONObject(response.body());
                            code = parsed.getInt("code");
                            message = parsed.getString("message");

                            JSONObject data = parsed.getJSONObject("data");
                            username = data.getString("username");
                            jsonObject = parsed;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (jsonObject == null) {
                            error("json 解析异常");
                            return;
                        }

                        if (code == 0) {
                            // 1、用户名
                            SPUtils.getInstance().put("username", username);

                            getUserAreaRange();
                        } else {
                            error(message);
                        }

                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        error(response.body());
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        dismiss();
                    }
                });

    }

    /**
     * Second step: fetches the region ids the user may see, saves them, clears the tile cache when
     * they changed, then loads the stage dictionary.
     */
    private void getUserAreaRange() {
        OkGo.<String>get("https://www.geocloud.example/api/usercenter/v1/arearange/userid/"
                + SPUtils.getInstance().getString("username") + "/0")
                .headers("token", SPUtils.getInstance().getString("token"))
                .execute(new StringCallback() {
                    @Override
                    public void onStart(Request<String, ? extends Request> request) {
                        super.onStart(request);
                        show();
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        Log.i(tag, " 获取用户空间范围 ： " + response.body());

                        // Ids come from the "regionId" field of each element of the data array, in
                        // server order.
                        List<String> regionids = new ArrayList<>();

                        int code = -1;
                        String message = null;
                        JSONObject jsonObject = null;
                        try {
                            JSONObject parsed = new JSONObject(response.body());

                            code = parsed.getInt("code");
                            message = parsed.getString("message");

                            JSONArray regionInfo = parsed.getJSONArray("data");
                            JSONObject jsonObject1;
                            for (int i = 0; i < regionInfo.length(); i++) {
                                jsonObject1 = regionInfo.getJSONObject(i);
                                regionids.add(jsonObject1.getString("regionId"));
                            }
                            jsonObject = parsed;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // A missing code, message or data array leaves jsonObject null and stops
                        // the chain here with a toast and an error.
                        if (jsonObject == null) {
                            ToastUtils.showLong("获取用户空间范围 接口 json 解析错误");
                            error("获取用户空间范围 接口 json 解析错误");
                            return;
                        }

                        if (code == 0) {

                            // Duplicates collapse into a set, which is also the form SPUtils
                            // stores and the later steps read.
                            Set<String> regionidsnew = new HashSet<>();
                            for (String regionid : regionids) {
                                regionidsnew.add(regionid);
                            }

                            // 区域发生变化时清空瓦片缓存
                            Set<String> arearegionids = SPUtils.getInstance().getStringSet("arearegionids");
                            // On the first run there is no stored set, so nothing is cleared;
                            // after that, any difference from the stored ids, added or removed,
                            // drops cached tiles.
                            if (arearegionids != null && !arearegionids.equals(regionidsnew)) {
                                clearTileCacheSize();
                            }

                            // Stored before getStageInfo runs, because loadPolygonWMS inside it
                            // reads the ids from SPUtils and not from the argument.
                            SPUtils.getInstance().put("arearegionids", regionidsnew);

                            getStageInfo(regionidsnew);

                        } else {
                            error(message);
                            ToastUtils.showLong(message);
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        error(response.body());
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        dismiss();
                    }

                });

    }

    /**
     * 获取指定 regionid 的区域信息
     *
     * @param regionid
     */
    private String getRegionInfo(String regionid) {

        // Blocking HTTP GET of one region's info with the stored token header; getRegionsInfo
        // calls it on an IO thread and never on the main thread.
        BufferedReader bufferedReader = null;
        StringBuilder stringBuilder = null;
        URL url = null;
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;

        String result = null;

        try {
            url = new URL("https://www.geocloud.example/api/region/v1/region/id/"
                    + regionid);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestProperty("token", SPUtils.getInstance().getString("token"));

            inputStream = urlConnection.getInputStream();
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            stringBuilder = new StringBuilder();
            String tmp;

            // readLine drops line breaks, so a multi-line body is joined into one line; JSON
            // parsing is not affected.
            while ((tmp = bufferedReader.readLine()) != null) {
                stringBuilder.append(tmp);
            }

            result = stringBuilder.toString();

        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        } finally {
            // Each stream is closed in its own try, so a failure closing one does not stop the
            // others from being closed.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;

    }

    /**
     * Third step: fetches each region one after another off the main thread, then on the main
     * thread collects the region names and the union of their extents, zooms to it and loads page
     * 1 of the polygon list.
     */
    private void getRegionsInfo(Set<String> regionids) {

        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // Requests run one at a time in the set's iteration order; regions whose request
                // failed emit nothing.
                Iterator<String> iterator = regionids.iterator();
                while (iterator.hasNext()) {
                    String next = iterator.next();
                    String regionInfo = getRegionInfo(next);
                    if (regionInfo != null) {
                        emitter.onNext(regionInfo);
                    }
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Observer<String>() {

                    // Bounds start inverted (west 180, east -180, south 90, north -90), so the
                    // first parsed extent replaces all four and later ones only widen them.
                    double westboundcoord = 180;
                    double southboundcoord = 90;
                    double eastboundcoord = -180;
                    double northboundcoord = -90;

                    // Names are kept in a set, so duplicate region names appear once in the title.
                    Set<String> regionnames = new HashSet<>();


                    @Override
                    public void onSubscribe(Disposable d) {
                        show();
                    }

                    @Override
                    public void onNext(String s) {


                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(s);
                            int code = jsonObject.getInt("code");
                            String message = jsonObject.getString("message");

                            JSONObject data = jsonObject.getJSONObject("data");
                            String regionname = data.getString("regionName");
                            regionnames.add(regionname);
                            String extent = data.getString("extent");

                            // The extent text is read as a 4-character prefix, then "west
                            // south,east north", then one closing character; for example
                            // "ABC(115.4 39.4,117.5 41.1)" becomes "115.4 39.4,117.5 41.1".
                            extent = extent.substring(4, extent.length() - 1);

                            // The comma separates the two corners and whitespace separates
                            // longitude from latitude within each; the example gives west 115.4,
                            // south 39.4, east 117.5 and north 41.1.
                            double west = Double.parseDouble(extent.split(",")[0].split("\\s+")[0]);
                            double south = Double.parseDouble(extent.split(",")[0].split("\\s+")[1]);

                            double east = Double.parseDouble(extent.split(",")[1].split("\\s+")[0]);
                            double north = Double.parseDouble(extent.split(",")[1].split("\\s+")[1]);

                            // Union by min and max; adding a second region of 116 38 to 118 40 to
                            // the example widens the bounds to 115.4, 38, 118, 41.1.
                            westboundcoord = (west < westboundcoord) ? west : westboundcoord;
                            southboundcoord = (south < southboundcoord) ? south : southboundcoord;

                            eastboundcoord = (east > eastboundcoord) ? east : eastboundcoord;
                            northboundcoord = (north > northboundcoord) ? north : northboundcoord;

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        error(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        // updateTitle reads these names back from SPUtils once each list page
                        // arrives.
                        SPUtils.getInstance().put("regionnames", regionnames);
                        dismiss();

                        // 一个区域范围也没取到时不缩放
                        if (westboundcoord <= eastboundcoord) {
                            mapZoomTo(northboundcoord, eastboundcoord, southboundcoord, westboundcoord);
                        }
                        // Passes the same set on, so page 1 queries exactly the regions just
                        // zoomed to.
                        getPolygonInfo(1, regionids);
                    }

                }
        );
    }

    /**
     * 页码
     */
    private static final long pageSize = 100;
    /**
     * Current page number, 1-based; reset to 1 on refresh and incremented by load-more before each
     * request.
     */
    private long pageNum = 1;

    /**
     * Loads one page of polygon records for the given regions and the checked stage; flag 1 means
     * refresh (page 1, replace the list) and flag 2 means load more (append); a null set means the
     * ids stored in SPUtils.
     */
    public void getPolygonInfo(final int flag, final Set<String> regionidss) {

        String content = " 分页获取图斑数据 : ";
        if (flag == 1) {
            pageNum = 1;
        }
        Set<String> regionids = null;
        if (regionidss == null) {
            regionids = SPUtils.getInstance().getStringSet("arearegionids");
        } else {
            regionids = regionidss;
        }

        StringBuffer allregionids = null;
        // Joins the ids with commas in the set's iteration order, so {130100, 130200} gives
        // "130100,130200".
        for (String s : regionids) {
            if (allregionids == null) {
                allregionids = new StringBuffer();
                allregionids.append(s);
            } else {
                allregionids.append(",");
                allregionids.append(s);
            }
        }

        String stage = null;
        for (StageBean stageBean : stageBeans) {
            if (stageBean.isChecked()) {
                stage = stageBean.getValue();
            }
        }

        OkGo.<String>get("https://www.geocloud.example/api/spot/v1/spotmeta?"
                + "regionId=" + allregionids.toString()
                + "&stage=" + stage
                + "&pageSize=" + pageSize
                + "&pageNum=" + pageNum
        ).headers("token", SPUtils.getInstance().getString("token"))
                .execute(new StringCallback() {
                             @Override
                             public void onStart(Request<String, ? extends Request> request) {
                                 super.onStart(request);
                                 show();
                             }

                             @Override
                             public void onSuccess(Response<String> response) {

                                 Log.i(tag, content + response.body());

                                 try {
                                     JSONObject jsonObject = new JSONObject(response.body());
                                     int code = jsonObject.getInt("code");
                                     String message = jsonObject.getString("message");

                                     JSONArray data = jsonObject.getJSONArray("data");

                                     // The list is cleared only after a response has parsed, so a
                                     // failed refresh leaves the old rows on screen.
                                     if(flag == 1) {
                                         polygonBeans.clear();
                                     }

                                     for (int i = 0; i < data.length(); i++) {
                                         JSONObject jsonObject1 = data.getJSONObject(i);

                                         PolygonBean polygonBean = new PolygonBean();

                                         polygonBean.setId(jsonObject1.getString("id"));
                                         polygonBean.setCode(jsonObject1.getString("code"));
                                         polygonBean.setRegionId(jsonObject1.getString("regionId"));
                                         polygonBean.setRegionName(jsonObject1.getString("regionName"));
                                         polygonBean.setLongitude(jsonObject1.getString("longitude"));
                                         polygonBean.setLatitude(jsonObject1.getString("latitude"));
                                         polygonBean.setArea(jsonObject1.getString("area"));
                                         polygonBean.setImageType(jsonObject1.getString("imageType"));
                                         polygonBean.setImageTypeName(jsonObject1.getString("imageTypeName"));
                                         polygonBean.setTimeImageBefore(jsonObject1.getString("timeImageBefore"));
                                         polygonBean.setTimeImageAfter(jsonObject1.getString("timeImageAfter"));
                                         polygonBean.setSceneNumBefore(jsonObject1.getString("sceneNumBefore"));
                                         polygonBean.setSceneNumNow(jsonObject1.getString("sceneNumNow"));
                                         polygonBean.setRemark(jsonObject1.getString("remark"));
                                         polygonBean.setDomJpgBefore(jsonObject1.getString("domJpgBefore"));
                                         polygonBean.setDomJpgNow(jsonObject1.getString("domJpgNow"));
                                         polygonBean.setTaskType(jsonObject1.getString("taskType"));
                                         polygonBean.setStage(jsonObject1.getString("stage"));

                                         polygonBeans.add(polygonBean);
                                     }

                                     // 更新UI
                                     mainPolygonListAdapter.notifyDataSetChanged();


                                     // The total from pageInfo, not the number of rows loaded so
                                     // far, goes into the title.
                                     JSONObject pageInfo = jsonObject.getJSONObject("pageInfo");
                                     String total = pageInfo.getString("total");
                                     updateTitle(total);

                                     // A new page closes any compare layer and makes sure the map
                                     // tap overlay exists; addOnClickOverlay adds it only once.
                                     removeImageCompareLayer();
                                     addOnClickOverlay();



                                 } catch (JSONException e) {
                                     e.printStackTrace();
                                 }
                             }

                             @Override
                             public void onError(Response<String> response) {
                                 super.onError(response);
                                 error(response.body());
                             }

                             @Override
                             public void onFinish() {
                                 super.onFinish();
                                 dismiss();
                                 // Stops the indicator that matches the request kind; being in
                                 // onFinish, this runs after both success and error.
                                 if (flag == 1) {
                                     bgaRefreshLayout.endRefreshing();
                                 } else if (flag == 2) {
                                     bgaRefreshLayout.endLoadingMore();
                                 }
                             }

                         }
                );
    }

    /**
     * Fourth step: loads the stage dictionary, marks its last entry checked, shows that entry's
     * year and month, installs the map layers, then goes on to the region extents.
     */
    private void getStageInfo(final Set<String> regionids) {
        OkGo.<String>get("https://www.geocloud.example/api/system/v1/dic/code/SPOT_META_STAGE/item/s")
                .headers("token", SPUtils.getInstance().getString("token"))
                .execute(new StringCallback() {
                    @Override
                    public void onStart(Request<String, ? extends Request> request) {
                        super.onStart(request);
                        show();
                    }

                    @Override
                    public void onSuccess(Response<String> response) {

                        Log.i(tag, " 期数 ： " + response.body());

                        try {
                            JSONObject jsonObject = new JSONObject(response.body());
                            int code = jsonObject.getInt("code");
                            String message = jsonObject.getString("message");

                            if (code == 0) {

                                // The list object is reused when it exists, so a StagePopuWindow
                                // already holding it sees the new entries.
                                if (stageBeans == null) {
                                    stageBeans = new ArrayList<>();
                                } else {
                                    stageBeans.clear();
                                }

                                JSONArray data = jsonObject.getJSONArray("data");
                                JSONObject jsonObject1 = null;
                                int size = data.length();
                                for (int i = 0; i < size; i++) {
                                    jsonObject1 = data.getJSONObject(i);
                                    StageBean stageBean = new StageBean();
                                    stageBean.setValue(jsonObject1.getString("value"));
                                    stageBean.setLabel(jsonObject1.getString("label"));
                                    stageBean.setStatus(jsonObject1.getString("status"));
                                    stageBeans.add(stageBean);
                                }

                                // The last entry returned becomes the default stage; the WMS layer
                                // and the first list query both use it.
                                stageBeans.get(stageBeans.size() - 1).setChecked(true);

                                // The value's first four characters fill the year label and
                                // characters 4 and 5 the month label; for example "123456" gives
                                // "1234" and "56".
                                tvStageYear.setText(stageBeans.get(stageBeans.size() - 1).getValue().substring(0, 4));
                                tvStageMonth.setText(stageBeans.get(stageBeans.size() - 1).getValue().substring(4, 6));

                                // 加载影像
                                loadTdtImg();
                                // 加载路网
                                loadTdtCia();
                                // 加载图斑 WMS 服务
                                loadPolygonWMS();

                                getRegionsInfo(regionids);

                            } else {
                                error(message);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        error(response.body());
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        dismiss();
                    }
                });
    }

    /**
     * Map tap listener, created and added once; each tap queries the polygon under the tapped
     * point.
     */
    private OnClickOverlay onClickOverlay = null;

    private void addOnClickOverlay() {
        if (onClickOverlay == null) {
            onClickOverlay = new OnClickOverlay(new OnClickOverlay.OnClickLis() {
                @Override
                public void onClick(GeoPoint geoPoint) {
                    Log.i("hehe", " " + geoPoint.getLongitude() + " " + geoPoint.getLatitude());
                    getPolygonInfoByLonLat(geoPoint, true);
                }
            });
            // Added at the end of the overlay list, above everything added before it.
            mapViewMain.getOverlayManager().add(onClickOverlay);
        }
    }


    /**
     * Queries the polygon that contains a point, using the first record returned; it either
     * switches to single-item mode and highlights it, or only highlights it; a miss clears the
     * highlight and returns to list mode.
     */
    private void getPolygonInfoByLonLat(final GeoPoint geoPoint, final boolean isSwitchToSingle) {

        // The point is sent as "longitude,latitude".
        OkGo.<String>get("https://www.geocloud.example/api/spot/v1/spotmeta?"
                + "position=" + geoPoint.getLongitude() + "," + geoPoint.getLatitude()
        ).headers("token", SPUtils.getInstance().getString("token"))
                .execute(new StringCallback() {
                    @Override
                    public void onStart(Request<String, ? extends Request> request) {
                        super.onStart(request);
                        show();
                    }

                    @Override
                    public void onSuccess(Response<String> response) {

                        Log.i(tag, " 点击的图斑的详情 : " + response.body());

                        try {
                            JSONObject jsonObject = new JSONObject(response.body());
                            int code = jsonObject.getInt("code");
                            String message = jsonObject.getString("message");

                            if (code == 0) {
                                JSONArray data = jsonObject.getJSONArray("data");
                                if (data.length() > 0) {
                                    JSONObject singlePolygon = data.getJSONObject(0);

                                    PolygonBean singlePolygonBean = new PolygonBean();

                                    singlePolygonBean.setId(singlePolygon.getString("id"));
                                    singlePolygonBean.setCode(singlePolygon.getString("code"));
                                    singlePolygonBean.setRegionId(singlePolygon.getString("regionId"));
                                    singlePolygonBean.setRegionName(singlePolygon.getString("regionName"));
                                    singlePolygonBean.setLongitude(singlePolygon.getString("longitude"));
                                    singlePolygonBean.setLatitude(singlePolygon.getString("latitude"));
                                    singlePolygonBean.setArea(singlePolygon.getString("area"));
                                    singlePolygonBean.setImageType(singlePolygon.getString("imageType"));
                                    singlePolygonBean.setImageTypeName(singlePolygon.getString("imageTypeName"));
                                    singlePolygonBean.setTimeImageBefore(singlePolygon.getString("timeImageBefore"));
                                    singlePolygonBean.setTimeImageAfter(singlePolygon.getString("timeImageAfter"));
                                    singlePolygonBean.setSceneNumBefore(singlePolygon.getString("sceneNumBefore"));
                                    singlePolygonBean.setSceneNumNow(singlePolygon.getString("sceneNumNow"));
                                    singlePolygonBean.setRemark(singlePolygon.getString("remark"));
                                    singlePolygonBean.setDomJpgBefore(singlePolygon.getString("domJpgBefore"));
                                    singlePolygonBean.setDomJpgNow(singlePolygon.getString("domJpgNow"));
                                    singlePolygonBean.setTaskType(singlePolygon.getString("taskType"));
                                    singlePolygonBean.setStage(singlePolygon.getString("stage"));

                                    JSONObject boundary = singlePolygon.getJSONObject("boundary");
                                    JSONArray coordinates = boundary.getJSONArray("coordinates");
                                    // Only the first ring of the boundary coordinates is used,
                                    // read as a list of [longitude, latitude] pairs.
                                    JSONArray jsonArray = coordinates.getJSONArray(0);

                                    List<GeoPoint> gps = new ArrayList<>();

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        double longitude = jsonArray.getJSONArray(i).getDouble(0);
                                        double latitude = jsonArray.getJSONArray(i).getDouble(1);
                                        // GeoPoint takes latitude first, so each pair is swapped;
                                        // the pair [116.3, 39.9] becomes GeoPoint(39.9, 116.3).
                                        GeoPoint gp = new GeoPoint(latitude, longitude);
                                        gps.add(gp);
                                    }

                                    singlePolygonBean.setBoundary(gps);

                                    if (isSwitchToSingle) {

                                        removeImageCompareLayer();
                                        switchToSingleItemClick(singlePolygonBean);
                                        // 突出显示点击的图斑面
                                        showClickPolygonBoundary(singlePolygonBean);
                                    } else {
                                        //不需要切换到 singleItem 模式 ，直接显示图斑信息
                                        showClickPolygonBoundary(singlePolygonBean);
                                    }


                                } else {
                                    // A tap on empty ground undoes the selection: no compare
                                    // layer, no highlight, list panel back.
                                    removeImageCompareLayer();
                                    removePolygonHighLight();
                                    switchToMultyItem();

                                }
                            } else {
                                error(message);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        error(response.body());
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        dismiss();
                    }
                });


    }

    /**
     * Fetches one polygon by id and highlights its boundary; onItemClick calls it alongside
     * zoomToPolygon, so the two requests run at the same time.
     */
    public void getPolygonDetailById(String imgId) {

        OkGo.<String>get("https://www.geocloud.example/api/spot/v1/spotmeta/id/"
                + imgId
        ).headers("token", SPUtils.getInstance().getString("token"))
                .execute(new StringCallback() {
                    @Override
                    public void onStart(Request<String, ? extends Request> request) {
                        super.onStart(request);
                        show();
                    }

                    @Override
                    public void onSuccess(Response<String> response) {

                        Log.i(tag, " 图斑详情 ： " + response.body());

                        try {
                            JSONObject jsonObject = new JSONObject(response.body());
                            int code = jsonObject.getInt("code");
                            String message = jsonObject.getString("message");

                            JSONObject data = jsonObject.getJSONObject("data");

                            PolygonBean polygonBean = new PolygonBean();

                            polygonBean.setId(data.getString("id"));
                            polygonBean.setCode(data.getString("code"));
                            polygonBean.setRegionId(data.getString("regionId"));
                            polygonBean.setRegionName(data.getString("regionName"));
                            polygonBean.setLongitude(data.getString("longitude"));
                            polygonBean.setLatitude(data.getString("latitude"));
                            polygonBean.setArea(data.getString("area"));
                            polygonBean.setImageType(data.getString("imageType"));
                            polygonBean.setImageTypeName(data.getString("imageTypeName"));
                            polygonBean.setTimeImageBefore(data.getString("timeImageBefore"));
                            polygonBean.setTimeImageAfter(data.getString("timeImageAfter"));
                            polygonBean.setSceneNumBefore(data.getString("sceneNumBefore"));
                            polygonBean.setSceneNumNow(data.getString("sceneNumNow"));
                            polygonBean.setRemark(data.getString("remark"));
                            polygonBean.setDomJpgBefore(data.getString("domJpgBefore"));
                            polygonBean.setDomJpgNow(data.getString("domJpgNow"));
                            polygonBean.setTaskType(data.getString("taskType"));
                            polygonBean.setStage(data.getString("stage"));

                            // The same boundary parsing as getPolygonInfoByLonLat: first ring,
                            // with [longitude, latitude] pairs swapped into GeoPoint order.
                            JSONObject boundary = data.getJSONObject("boundary");
                            JSONArray coordinates = boundary.getJSONArray("coordinates");
                            JSONArray jsonArray = coordinates.getJSONArray(0);
                            List<GeoPoint> gps = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                double longitude = jsonArray.getJSONArray(i).getDouble(0);
                                double latitude = jsonArray.getJSONArray(i).getDouble(1);
                                GeoPoint gp = new GeoPoint(latitude, longitude);
                                gps.add(gp);
                            }

                            polygonBean.setBoundary(gps);

                            // 突出显示点击的图斑面
                            showClickPolygonBoundary(polygonBean);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        error(response.body());
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        dismiss();
                    }
                });

    }

    /**
     * Looked up lazily the first time single-item mode is entered; switchToMultyItem treats null
     * as "never shown".
     */
    private LinearLayout llBottomSingleItemView = null;

    /**
     * Hides the list panel and fills the single-item card with the bean's code, type and area;
     * INVISIBLE keeps the panel's layout space, so the card replaces it without the layout
     * shifting.
     */
    private void switchToSingleItemClick(final PolygonBean polygonBean) {

        llBottomScrollRegion.setVisibility(View.INVISIBLE);
        if (llBottomSingleItemView == null) {
            llBottomSingleItemView = findViewById(R.id.ll_main_bottom_singleitemview);
        }
        llBottomSingleItemView.setVisibility(View.VISIBLE);

        ((TextView) llBottomSingleItemView.findViewById(R.id.tv_adapter_bottom_code)). // 图斑编号
                setText(polygonBean.getCode());
        ((TextView) llBottomSingleItemView.findViewById(R.id.tv_adapter_bottom_type)).  // 图斑类型
                setText(polygonBean.getImageType());
        ((TextView) llBottomSingleItemView.findViewById(R.id.tv_adapter_bottom_area)). // 面积
                setText(polygonBean.getArea());

        // Both buttons get new listeners on each call, each bound to the current bean, so an older
        // bean's handlers do not survive.
        llBottomSingleItemView.findViewById(R.id.rl_adapter_bottom_compare).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 定位到 对应的图斑
                        mainPolygonListAdapter.zoomToPolygon(polygonBean);
                    }
                });

        llBottomSingleItemView.findViewById(R.id.rl_adapter_bottom_magnifier).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jumpPolygonDetail(polygonBean);
                    }
                });

    }

    /**
     * At most one highlight exists: showClickPolygonBoundary removes the previous one before
     * adding a new one.
     */
    private boolean hasAddPolygonHighlight = false;
    private Polygon polygonHighLight = null;

    private void showClickPolygonBoundary(PolygonBean singlePolygonBean) {

        removePolygonHighLight();
        polygonHighLight = new Polygon();

        // A cyan outline 1 dp wide over a red fill with alpha 1 out of 255, which is close to
        // transparent, so the imagery under the polygon stays visible.
        polygonHighLight.setStrokeColor(Color.parseColor("#00FFFF"));
        polygonHighLight.setStrokeWidth(getResources().getDimension(R.dimen.dp_1));
        polygonHighLight.setFillColor(Color.argb(1, 255, 0, 0));

        polygonHighLight.setPoints(singlePolygonBean.getBoundary());

        polygonHighLight.setTitle("A sample polygon");

        // Added at the end of the list, so it draws above the tile and WMS layers added earlier.
        mapViewMain.getOverlayManager().add(polygonHighLight);
        hasAddPolygonHighlight = true;
        mapViewMain.invalidate();
    }

    private void removePolygonHighLight() {
        // The flag, not the object, decides removal, and the object is kept until the next
        // highlight replaces it.
        if (hasAddPolygonHighlight) {
            if (polygonHighLight != null) {
                mapViewMain.getOverlayManager().remove(polygonHighLight);
            }
            hasAddPolygonHighlight = false;
            mapViewMain.invalidate();
        }
    }

    /**
     * Returns the bottom area to list mode; if the card was never created, only the list panel is
     * made visible.
     */
    public void switchToMultyItem() {
        if (llBottomSingleItemView != null) {

            // 0、隐藏下面的视图
            hideICV();
            // 1、移除地图上的 ImageCompare Layer
            removeImageCompareLayer();
            // 2、隐藏 SingleItem 视图
            llBottomSingleItemView.setVisibility(View.INVISIBLE);
        }
        // 3、scrollableview 可见
        llBottomScrollRegion.setVisibility(View.VISIBLE);
    }

    /**
     * Created on first use with the stageBeans list it sees at that moment and kept for later
     * shows.
     */
    private StagePopuWindow stagePopuWindow = null;

    private void showStagePopuwindow() {

        if (stagePopuWindow == null) {
            stagePopuWindow = new StagePopuWindow(this, stageBeans);
            stagePopuWindow.setTouchInterceptor(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Touches outside the popup close it and are consumed; all other touches reach
                    // the popup as usual.
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        stagePopuWindow.dismiss();
                        return true;
                    }

                    return false;
                }
            });

        }

        // Shown just to the right of the calendar button, with its top at the button's y position
        // on screen.
        stagePopuWindow.showAtLocation(rlCalendar,
                Gravity.TOP | Gravity.START,
                (int) (rlCalendar.getX() + rlCalendar.getWidth()),
                UtilCommon.getViewYOnScreen(rlCalendar)
        );
    }

    /**
     * Leaves exactly one stage checked, the one at checkedPosition; a position outside the list
     * leaves none checked.
     */
    public void updateStageList(int checkedPosition) {
        for (int i = 0; i < stageBeans.size(); i++) {
            if (i == checkedPosition) {
                stageBeans.get(i).setChecked(true);
            } else {
                stageBeans.get(i).setChecked(false);
            }
        }
    }

    public void updateStageYearMonth(StageBean stageBean) {
        // Uses the same year/month split of the stage value as getStageInfo.
        tvStageYear.setText(stageBean.getValue().substring(0, 4));
        tvStageMonth.setText(stageBean.getValue().substring(4, 6));
    }

    /**
     * Sets the title to the comma-joined region names followed by the result count; for example
     * names {A, B} and total "12" give "A,B(共12条结果)".
     */
    private void updateTitle(String total) {

        StringBuffer stringBuffer = null;

        Set<String> regionnames = SPUtils.getInstance().getStringSet("regionnames");
        Iterator<String> names = regionnames.iterator();
        while (names.hasNext()) {
            if (stringBuffer == null) {
                stringBuffer = new StringBuffer();
                stringBuffer.append(names.next());
            } else {
                stringBuffer.append(",");
                stringBuffer.append(names.next());
            }
        }


        tvTitle.setText((stringBuffer == null ? "" : stringBuffer.toString())
                + "(共" + total + "条结果)");
    }

    /**
     * Arguments go in north, east, south, west order, the order BoundingBox.set takes; the zoom is
     * animated.
     */
    public void mapZoomTo(double northboundcoord, double eastboundcoord, double southboundcoord, double westboundcoord) {
        BoundingBox boundingBox = new BoundingBox();
        boundingBox.set(northboundcoord, eastboundcoord, southboundcoord, westboundcoord);
        mapViewMain.zoomToBoundingBox(boundingBox, true);
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Before the chain has loaded stages there is nothing to query, so the refresh indicator
        // is stopped at once.
        if (stageBeans == null) {
            refreshLayout.endRefreshing();
            return;
        }
        pageNum = 1;
        getPolygonInfo(1, null);
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Returning false tells the layout there is no load in progress, so no load-more indicator
        // is shown.
        if (stageBeans == null) {
            return false;
        }

        // The page number advances before the request, and onFinish ends the load-more indicator
        // because flag is 2.
        pageNum++;
        getPolygonInfo(2, null);
        return true;
    }


    /**
     * Shared by the drag handler, the list button and the tap toggle; every code path that moves
     * the panel also sets this flag.
     */
    private boolean isBottomViewShow = false;

    /**
     * Fully raised: margin 0, progress 0.
     */
    private void showBottomList() {
        isBottomViewShow = true;
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) llBottomScrollRegion.getLayoutParams();
        layoutParams.bottomMargin = 0;
        llBottomScrollRegion.setLayoutParams(layoutParams);
        updateProgressView(0);
    }

    /**
     * Fully lowered: margin at the dp_m_181 dimension, progress set from the same value.
     */
    private void hideBottomList() {
        isBottomViewShow = false;
        int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.dp_m_181);
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) llBottomScrollRegion.getLayoutParams();
        layoutParams.bottomMargin = dimensionPixelSize;
        llBottomScrollRegion.setLayoutParams(layoutParams);

        updateProgressView(dimensionPixelSize);
    }

    /**
     * Progress is the margin's size relative to the dp_221 dimension, scaled to 0 to 1000; with a
     * margin of -300 px and dp_221 at 600 px the ratio is 0.5 and the progress 500.
     */
    private void updateProgressView(int marginBottom) {
        float ratio = (float) Math.abs(marginBottom) / getResources().getDimensionPixelSize(R.dimen.dp_221);

        int progress = (int) (ratio * 1000);
        progressView.updateProgress(progress);
    }

    /**
     * A row tap marks that row, closes any compare layer, and starts two requests at once: one
     * zooms to the image's extent and one highlights the polygon boundary.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 点击
        updatePolygonListCurrChecked(position);
        PolygonBean polygonBean = polygonBeans.get(position);

        removeImageCompareLayer();
        zoomToPolygon(polygonBean.getDomJpgNow());
        getPolygonDetailById(polygonBean.getId());
    }

    /**
     * Single selection: only the tapped row stays checked, and the adapter redraws all rows.
     */
    private void updatePolygonListCurrChecked(int position) {
        for (int i = 0; i < polygonBeans.size(); i++) {
            if (i == position) {
                polygonBeans.get(i).setChecked(true);
            } else {
                polygonBeans.get(i).setChecked(false);
            }
        }
        mainPolygonListAdapter.notifyDataSetChanged();
    }

    /**
     * 定位到相应图斑
     *
     * @param domJpgUrl 遥感影像图（jpg）地址
     */
    public void zoomToPolygon(String domJpgUrl) {

        Observable.create(new ObservableOnSubscribe<double[]>() {
            @Override
            public void subscribe(ObservableEmitter<double[]> emitter) throws Exception {

                double[] extentFromJPG = getExtentFromJPG(domJpgUrl);
                emitter.onNext(extentFromJPG);
                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<double[]>() {

                    double[] extent = null;

                    @Override
                    public void onSubscribe(Disposable d) {
                        show();
                    }

                    @Override
                    public void onNext(double[] doubles) {
                        extent = doubles;
                    }

                    @Override
                    public void onError(Throwable e) {
                        error(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        dismiss();
                        Log.i("hehe", "" + extent[3] + " " + extent[2] + " " + extent[1] + " " + extent[0]);
                        // The extent is [west, south, east, north], so the indices go in reverse
                        // to match mapZoomTo's north, east, south, west order.
                        mapZoomTo(extent[3], extent[2], extent[1], extent[0]);

                        // 隐藏底部 ICV
                        hideICV();
                    }
                });

    }


    /**
     * 获取JPG的地理范围
     */
    private double[] getExtentFromJPG(String domJpgUrl) throws Exception {

        double[] extent = new double[4];

        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        InputStreamReader inputStreamReader = null;

        Bitmap bitmap = null;

        try {

            // 对应的 jgw 坐标文件地址
            String substring = domJpgUrl.substring(0, domJpgUrl.length() - 2);
            String s = substring + "gw";

            URL url1 = new URL(s);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url1.openConnection();

            inputStream = httpURLConnection.getInputStream();
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);

            String line;
            int line_now = 1;
            // 每个像素的 x 方向的大小
            double dx = 0;
            //每个像素的 y 方向的大小
            double dy = 0;
            // x 方向的左上角坐标
            double x = 0;
            // y 方向的左上角坐标
            double y = 0;

            while ((line = bufferedReader.readLine()) != null) {
                Log.i("hehe", " line: " + line);
                switch (line_now) {
                    case 1:
                        // 每个像素的 x 方向大小
                        dx = Double.parseDouble(line);
                        break;
                    case 4:
                        dy = Double.parseDouble(line);
                        break;
                    case 5:
                        x = Double.parseDouble(line);
                        break;
                    case 6:
                        y = Double.parseDouble(line);
                        break;
                }
                line_now++;
            }

            URL url2 = new URL(domJpgUrl);
            HttpURLConnection httpURLConnection2 = (HttpURLConnection) url2.openConnection();
            inputStream = httpURLConnection2.getInputStream();
            // The whole image is decoded only to learn its width and height; the bitmap is
            // recycled in finally.
            bitmap = BitmapFactory.decodeStream(inputStream);

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // For example, x 116.0, y 40.0, dx 0.0001, dy -0.0001 on a 2000 by 1500 image give a
            // right edge of 116.2 and a bottom of 39.85, so the extent is [116.0, 39.85, 116.2,
            // 40.0].
            double rightmost = x + width * dx;
            double bottomest = y + height * dy;

            extent[0] = x;
            extent[1] = bottomest;
            extent[2] = rightmost;
            extent[3] = y;

        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }

                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }

                if(bitmap !=null) {
                    bitmap.recycle();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return extent;

    }

    /**
     * The compare overlay currently on the map; updateCompareLine sends the divider position to
     * it.
     */
    private MyGroundOverlay myGroundOverlay;

    /**
     * 添加一个影像对比图层
     *
     * @param groundOverlay
     * @param north
     * @param east
     * @param south
     * @param west
     */
    public void addImageCompare(Overlay groundOverlay, double north, double east, double south, double west, String timeBefore, String timeAfter) {
        // The overlay must be a MyGroundOverlay; it is stored first, but removeImageCompareLayer
        // finds the old overlay by index 0, so the old one, not this one, is removed and recycled.
        myGroundOverlay = (MyGroundOverlay) groundOverlay;
        removeImageCompareLayer();

        hasAddImageCompare = true;
        // Index 0 puts the compare overlay first in the list, so it draws below every other
        // overlay.
        mapViewMain.getOverlayManager().add(0, myGroundOverlay);

        mapZoomTo(north, east, south, west);

        // 显示底部 ICV
        showICV(timeBefore, timeAfter);
    }

    /**
     * True while the compare overlay occupies index 0; removeImageCompareLayer depends on that
     * position.
     */
    private boolean hasAddImageCompare = false;

    /**
     * Hides the compare bottom view on every call, and removes and recycles the overlay at index 0
     * only when the flag says a compare overlay is there.
     */
    public void removeImageCompareLayer() {

        hideICV();

        if (hasAddImageCompare) {
            MyGroundOverlay groundOverlay = (MyGroundOverlay) mapViewMain.getOverlayManager().get(0);
            mapViewMain.getOverlayManager().remove(0);
            mapViewMain.invalidate();
            // Recycled only after it has left the list and the map has been invalidated.
            groundOverlay.recycle();
            hasAddImageCompare = false;
        }
    }

    /**
     * Guards the container so the compare view is not added twice; Android refuses to add a view
     * that already has a parent.
     */
    private boolean isICVShowing = false;

    /**
     * Attaches the compare view, sets the before and after time labels, and moves the divider,
     * text and button back to their layout positions.
     */
    private void showICV(String timeBefore, String timeAfter) {
        if (!isICVShowing) {
            rlICVContainer.addView(imageCompareView);
            isICVShowing = true;

            tvCompareQsx.setText("前时相 " + timeBefore);
            tvCompareHsx.setText("后时相 " + timeAfter);
            initCompareViewState();
        }
    }

    private void hideICV() {
        if (isICVShowing) {
            // Removes every child, which is only the compare view, since showICV is the only code
            // that adds to this container.
            rlICVContainer.removeAllViews();
            isICVShowing = false;
        }
    }

    private RelativeLayout imageCompareView;
    private RelativeLayout rlCompareDividerLine;
    private RelativeLayout rlCompareText;
    private RelativeLayout rlCompareButton;
    private View vCompareDividerLine;
    private TextView tvCompareQsx;
    private TextView tvCompareHsx;
    private ImageView ivCompareButton;

    /**
     * Scroll offsets are reset to 0 so a newly shown compare view starts with the divider at its
     * layout position, whatever the last drag left.
     */
    private void initCompareViewState() {

        rlCompareDividerLine.scrollTo(0, 0);
        rlCompareText.scrollTo(0, 0);
        rlCompareButton.scrollTo(0, 0);

    }

    private Bitmap bmpCompareButton = null;

    /**
     * Inflates the compare view without a parent, finds its parts, moves the label block down by
     * dp_70, and installs the drag handler on the button.
     */
    private void initCompareLayoutView() {

        imageCompareView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.layout_imagecompareview, null);

        rlCompareDividerLine = imageCompareView.findViewById(R.id.rl_compare_divider);
        rlCompareText = imageCompareView.findViewById(R.id.rl_compare_text);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlCompareText.getLayoutParams();
        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_70);

        rlCompareText.setLayoutParams(layoutParams);
        rlCompareButton = imageCompareView.findViewById(R.id.rl_compare_button);

        vCompareDividerLine = rlCompareDividerLine.findViewById(R.id.v_compare_divider);

        tvCompareHsx = rlCompareText.findViewById(R.id.tv_compare_hsx);
        tvCompareQsx = rlCompareText.findViewById(R.id.tv_compare_qsx);

        ivCompareButton = rlCompareButton.findViewById(R.id.iv_compare_button);

        // Decoded once and recycled in onDestroy.
        bmpCompareButton = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_compare_move_button);
        ivCompareButton.setImageBitmap(bmpCompareButton);

        // The first move of more than 5 px along either axis fixes the direction for the gesture:
        // vertical drags move only the button, horizontal ones move the button, divider and labels
        // together and send the divider's screen center to the overlay.
        ivCompareButton.setOnTouchListener(new View.OnTouchListener() {

            int mLastTouchX;
            int mLastTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                final int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Record start position
                        mLastTouchX = (int) (event.getX() + 0.5f);
                        mLastTouchY = (int) (event.getY() + 0.5f);

                        isNeededReDistinguish = true;

                        break;
                    case MotionEvent.ACTION_MOVE: {

                        final int x = (int) (event.getX() + 0.5f);
                        final int y = (int) (event.getY() + 0.5f);
                        // Offsets from the press point; scrollBy with a positive x shifts content
                        // left, so a finger moving right gives a negative dx and moves the divider
                        // right.
                        int dx = mLastTouchX - x;
                        int dy = mLastTouchY - y;

                        // Until a move passes 5 px, the direction kept from the previous gesture
                        // (vertical at first) is used.
                        if (isNeededReDistinguish) {
                            //分辨横竖移动
                            if (Math.abs(dx) > 5) {
                                // 横向移动
                                moveButtonScrollDirection = 1;
                                isNeededReDistinguish = false;
                            } else if (Math.abs(dy) > 5) {
                                moveButtonScrollDirection = 0;
                                isNeededReDistinguish = false;
                            }
                        }

                        if (moveButtonScrollDirection == 0) {
                            rlCompareButton.scrollBy(0, dy);
                        } else {
                            rlCompareButton.scrollBy(dx, 0);
                            rlCompareDividerLine.scrollBy(dx, 0);
                            rlCompareText.scrollBy(dx, 0);
                            // The divider's center on screen is its left edge plus half its width;
                            // a left of 340 with a width of 4 gives 342.
                            int i = UtilCommon.getViewXOnScreen(vCompareDividerLine) + vCompareDividerLine.getWidth() / 2;
                            updateCompareLine(i);
                        }

                    }

                    break;
                    case MotionEvent.ACTION_UP: {
                    }
                    break;
                }
                return true;
            }
        });

    }

    //  0:上下   1：左右
    private int moveButtonScrollDirection = 0;
    /**
     * Set on each press so that the next gesture chooses its direction again.
     */
    private boolean isNeededReDistinguish = false;

    /**
     * Requires myGroundOverlay to be set; the compare view is shown only by addImageCompare, which
     * sets it first.
     */
    private void updateCompareLine(int x) {
        myGroundOverlay.updateDividerLinePosition(x);
        mapViewMain.invalidate();
    }

    /**
     * 跳转 至 图斑详情界面
     */
    public void jumpPolygonDetail(PolygonBean polygonBean) {
        // putExtra accepts the bean only because it is Serializable or Parcelable, and the detail
        // screen reads it back under the key "polygonbean".
        Intent intent = new Intent(this, PolygonDetailActivity.class);
        intent.putExtra("polygonbean", polygonBean);
        startActivity(intent);
    }

    /**
     * Below Android 6.0 there are no runtime permissions, so only GPS being on is checked; from
     * 6.0 on, the location permission is requested when missing, and locating starts once it is
     * granted.
     */
    private void gpsEnablePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            if (UtilLocation.isGpsEnabled()) {
                locateCurrPosition();
            } else {
                error("GPS功能尚未开启，请先启用GPS功能1");
            }

            return;
        }

        //Android 6.0开始的动态权限，这里进行版本判断
        if (!PermissionUtils.isGranted(PermissionConstants.LOCATION)) {
            Log.i(tag, " 申请权限");

            PermissionUtils.permission(PermissionConstants.LOCATION)
                    .callback(new PermissionUtils.SimpleCallback() {
                        @Override
                        public void onGranted() {
                            locateCurrPosition();

                        }

                        @Override
                        public void onDenied() {
                            error("您拒绝了授权，将无法使用定位功能");
                        }
                    })
                    .request();
        } else {
            locateCurrPosition();
        }
    }

    private LocationManager locationManager = null;

    /**
     * Starts a one-shot location fix: it listens for updates and unregisters after the first one,
     * centring and zooming the map there and showing the marker.
     */
    private void locateCurrPosition() {

        show();

        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        try {
            // Update interval 2000 ms and minimum distance 10, as passed to UtilLocation.register.
            UtilLocation.register(2000, 10, new UtilLocation.OnLocationChangeListener() {
                @Override
                public void onLocationChanged(Location location) {

                    dismiss();

                    // 地图定位到当前位置
                    mapLocateTo(location.getLongitude(), location.getLatitude());
                    // 设置缩放值
                    mapZoomTo(location.getLatitude() + 0.025,
                            location.getLongitude() + 0.025,
                            location.getLatitude() - 0.025,
                            location.getLongitude() - 0.025);

                    // 中心显示当前位置的图标
                    showLocateMarker(location.getLongitude(), location.getLatitude());

                    // 释放
                    UtilLocation.unregister();
                }

                @Override
                public void getLastKnownLocation(Location location) {

                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }
            });
        } catch (SecurityException e) {
            error(e.getMessage());
        }

    }

    private void mapLocateTo(double longitude, double latitude) {
        // GeoPoint takes latitude first, while this method takes longitude first.
        GeoPoint geoPoint = new GeoPoint(latitude, longitude);
        mapController.animateTo(geoPoint);
    }

    /**
     * The marker is reused; the first call sets its icon and appends it, making it the last
     * overlay, which loadTdtCia relies on; later calls only move it.
     */
    private void showLocateMarker(GeoPoint currPosition) {
        if (locateMarker == null) {
            locateMarker = new Marker(mapViewMain);
        }

        if (hasAddLocateMarker) {
            locateMarker.setPosition(currPosition);
            mapViewMain.invalidate();
        } else {

            locateMarker.setPosition(currPosition);
            locateMarker.setIcon(getResources().getDrawable(R.mipmap.ic_location_curr));
            mapViewMain.getOverlayManager().add(locateMarker);
            hasAddLocateMarker = true;
        }
    }

    /**
     * Longitude-first convenience overload that wraps the point in a GeoPoint.
     */
    private void showLocateMarker(double longitude, double latitude) {
        showLocateMarker(new GeoPoint(latitude, longitude));
    }


    /**
     * Empties osmdroid's SQLite tile cache by dropping its "tiles" table; the file is opened or
     * created, so a missing cache file leaves a new, empty database.
     */
    public void clearTileCacheSize() {

        String path = Configuration.getInstance().getOsmdroidTileCache() + "/cache.db";
        File file = new File(path);
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);

        // Table names come from sqlite_master; only the table named exactly "tiles" is dropped and
        // other tables are left as they are.
        Cursor cursor = database.rawQuery("select name from sqlite_master where type='table' order by name", null);
        // 遍历所有的表名
        while (cursor.moveToNext()) {
            String tableName = cursor.getString(0);
            Log.i("hehe", "表名 ： " + tableName);
            if (tableName.equals("tiles")) {
                // 清除数据；
                database.execSQL("DROP TABLE " + tableName);
            }
        }

        cursor.close();
        database.close();
    }

}
