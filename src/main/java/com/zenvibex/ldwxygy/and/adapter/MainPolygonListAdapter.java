/*
 * Backs the list of plots shown with the map. Each row has two buttons that work in two steps. The
 * first tap on an unchecked row makes it the only checked one, clears any comparison layer, and
 * asks the hosting MainMapActivity to zoom to the plot and load its details. A tap on the already
 * checked row either opens a swipe comparison or opens the detail screen. The comparison reads the
 * image extent from a companion file, downloads the before and now images on an IO thread, and
 * hands a MyGroundOverlay to the activity on the main thread. Every action casts the context, so
 * it must be a MainMapActivity.
 */
package com.zenvibex.ldwxygy.and.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvibex.ldwxygy.and.R;
import com.zenvibex.ldwxygy.and.activities.MainMapActivity;
import com.zenvibex.ldwxygy.and.beans.PolygonBean;
import com.zenvibex.ldwxygy.and.others.MyGroundOverlay;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class MainPolygonListAdapter extends BaseAdapter {

    private Context context;
    /**
     * The constructor stores the caller's list reference, and the checked flags are changed in
     * place on those same beans.
     */
    private List<PolygonBean> polygonBeans;//地块

    public MainPolygonListAdapter(Context context, List<PolygonBean> polygonBeans) {
        this.context = context;
        this.polygonBeans = polygonBeans;
    }

    @Override
    public int getCount() {
        return polygonBeans.size();
    }

    @Override
    public Object getItem(int position) {
        return polygonBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Viewholder viewholder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_bottomlistview, null);
            viewholder = new Viewholder();
            viewholder.llContainer = convertView.findViewById(R.id.ll_adapter_bottom_container);
            viewholder.tvCode = convertView.findViewById(R.id.tv_adapter_bottom_code);
            viewholder.tvType = convertView.findViewById(R.id.tv_adapter_bottom_type);
            viewholder.tvArea = convertView.findViewById(R.id.tv_adapter_bottom_area);
            viewholder.rlCompare = convertView.findViewById(R.id.rl_adapter_bottom_compare);
            viewholder.rlMagnifier = convertView.findViewById(R.id.rl_adapter_bottom_magnifier);
            convertView.setTag(viewholder);
        } else {
            viewholder = (Viewholder) convertView.getTag();
        }
        // Tags and listeners are set again on every bind because a recycled row still carries the
        // position of the item it showed before. The click handlers read the position back from
        // these tags.
        viewholder.rlCompare.setTag(position);
        viewholder.rlCompare.setOnClickListener(compareClickLis);
        viewholder.rlMagnifier.setTag(position);
        viewholder.rlMagnifier.setOnClickListener(detailClickLis);
        // The unchecked case sets white explicitly so that a recycled row does not keep the gray
        // of a previously checked item.
        if (polygonBeans.get(position).isChecked()) {
            viewholder.llContainer.setBackgroundColor(context.getResources().getColor(R.color.gray_btn_bg_color));
        } else {
            viewholder.llContainer.setBackgroundColor(Color.WHITE);
        }
        viewholder.tvCode.setText(polygonBeans.get(position).getCode());
        viewholder.tvType.setText(polygonBeans.get(position).getImageType());
        viewholder.tvArea.setText(polygonBeans.get(position).getArea());
        return convertView;
    }

    private View.OnClickListener compareClickLis = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the boxed position stored in getView, so it always matches the row's
            // current item.
            int index = (int) v.getTag();
            Log.i("hehe", " index : " + index);
            PolygonBean check = polygonBeans.get(index);
            if (!check.isChecked()) {//如果不是选中的话
                updatePolygonListCurrChecked(index);//刷新列表项中的选中
                // 移除已有的叠加图层
                ((MainMapActivity) context).removeImageCompareLayer();
                //缩放到该地点
                ((MainMapActivity) context).zoomToPolygon(check.getDomJpgBefore());
                //卫片变为去年的，地块信息更新为第一条卫片信息
                ((MainMapActivity) context).getPolygonDetailById(check.getId());
            } else {
                //缩放到该地点
                zoomToPolygon(check);
            }
        }
    };
    /**
     * The first tap is handled the same way as in compareClickLis. Only the tap on an already
     * checked row differs: it opens the detail screen instead of the comparison.
     */
    private View.OnClickListener detailClickLis = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (int) v.getTag();
            PolygonBean check = polygonBeans.get(index);
            if (!check.isChecked()) {//如果不是选中的话
                updatePolygonListCurrChecked(index);//刷新列表项中的选中
                // 移除已有的叠加图层
                ((MainMapActivity) context).removeImageCompareLayer();
                //缩放到该地点
                ((MainMapActivity) context).zoomToPolygon(check.getDomJpgBefore());
                //卫片变为去年的，地块信息更新为第一条卫片信息
                ((MainMapActivity) context).getPolygonDetailById(check.getId());
            } else {
                //跳转详情
                ((MainMapActivity) context).jumpPolygonDetail(check);
            }
        }
    };

    /**
     * 主界面初始地块选中
     *
     * @param index 当前要选中的索引
     */
    private void updatePolygonListCurrChecked(int index) {
        // Keeps exactly one item checked. An index outside the list leaves every item unchecked.
        // notifyDataSetChanged makes the list rebind, so getView repaints the backgrounds.
        for (int i = 0; i < polygonBeans.size(); i++) {
            if (i == index) polygonBeans.get(i).setChecked(true);
            else polygonBeans.get(i).setChecked(false);
        }
        notifyDataSetChanged();
    }

    /**
     * 卷帘对比，需要在子线程中下载图片，更新UI需要在主线程中
     *
     * @param qsxUrl  去年图片
     * @param hsxUrl  今年图片
     * @param qsxDate 去年日期
     * @param hsxDate 今年日期
     * @param west    左坐标
     * @param north   上坐标
     * @param east    右坐标
     * @param south   下坐标
     */
    private void showImageCompare(final String qsxUrl, final String hsxUrl,
                                  final String qsxDate, final String hsxDate,
                                  final double west, final double north, final double east, final double south) {
        // The two downloads run one after the other on an IO thread and are emitted before image
        // first, then now image. observeOn delivers them and the completion on the main thread,
        // where the activity and the overlay can be touched.
        Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> emitter) throws Exception {
                Bitmap bitmapQsx = getBitmap(qsxUrl);
                emitter.onNext(bitmapQsx);
                Bitmap bitmapHsx = getBitmap(hsxUrl);
                emitter.onNext(bitmapHsx);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Bitmap>() {
                    // Per-subscription slots, filled by onNext in emission order.
                    Bitmap befBmp = null;
                    Bitmap aftBmp = null;

                    @Override
                    public void onSubscribe(Disposable d) {
                        ((MainMapActivity) context).show();
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        // A failed download ends the stream with its error, so the images arrive
                        // in order.
                        if (befBmp == null) befBmp = bitmap;
                        else aftBmp = bitmap;
                    }

                    @Override
                    public void onError(Throwable e) {
                        ((MainMapActivity) context).error(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        ((MainMapActivity) context).dismiss();
                        // Runs only after both images have arrived. An error goes to onError
                        // instead, and no overlay is built.
                        showImageCompareDo(befBmp, aftBmp, qsxDate, hsxDate, west, north, east, south, false);
                    }
                });
    }

    /**
     * Throws on a bad URL or a network error; undecodable data gives null. The connection itself
     * is not disconnected here, only its stream is closed.
     */
    private Bitmap getBitmap(String url) throws Exception {
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            URL imgUrl = new URL(url);
            conn = (HttpURLConnection) imgUrl.openConnection();
            inputStream = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
        } finally {
            try {
                // A failure to close is only logged, so it never replaces the returned bitmap or a
                // download exception already thrown.
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    private void showImageCompareDo(Bitmap bmpQsx, Bitmap bmpHsx,
                                    String qsxDate, String hsxDate,
                                    double west, double north, double east, double south, boolean isAddControl) {
        MyGroundOverlay myGroundOverlay = new MyGroundOverlay(context);
        myGroundOverlay.setLineColor(context.getResources().getColor(R.color.loginbtblue));
        myGroundOverlay.setSpliteScreenLineWidth(context.getResources().getDimension(R.dimen.dp_2));
        myGroundOverlay.setBeforBmp(bmpQsx);
        myGroundOverlay.setAfterBmp(bmpHsx);
        myGroundOverlay.setQsxDate(qsxDate);
        myGroundOverlay.setHsxDate(hsxDate);
        myGroundOverlay.setTextMarginTop(context.getResources().getDimensionPixelSize(R.dimen.dp_75));
        // GeoPoint takes latitude then longitude, so these are the north-west and south-east
        // corners of the image bounds.
        myGroundOverlay.setPosition(new GeoPoint(north, west), new GeoPoint(south, east));
        //将瓦片图层添加到地地图上
        ((MainMapActivity) context).addImageCompare(myGroundOverlay, north, east, south, west, qsxDate, hsxDate);
    }

    /**
     * Computes the geographic extent of the before image off the main thread, then starts the
     * image comparison with that extent. It does not zoom the map itself.
     */
    public void zoomToPolygon(final PolygonBean bean) {
        Observable.create(new ObservableOnSubscribe<double[]>() {
            @Override
            public void subscribe(ObservableEmitter<double[]> emitter) throws Exception {
                // On failure the error ends the stream and is shown; the comparison does not open.
                emitter.onNext(getExtentFromJPG(bean.getDomJpgBefore()));
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<double[]>() {
                    double[] extent = null;

                    @Override
                    public void onSubscribe(Disposable d) {
                        ((MainMapActivity) context).show();
                    }

                    @Override
                    public void onNext(double[] doubles) {
                        extent = doubles;
                    }

                    @Override
                    public void onError(Throwable e) {
                        ((MainMapActivity) context).error(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        ((MainMapActivity) context).dismiss();
                        // extent is ordered west, south, east, north, while showImageCompare wants
                        // west, north, east, south; hence the indices 0, 3, 2, 1. For example,
                        // {100, 30, 101, 31} becomes west 100, north 31, east 101, south 30.
                        showImageCompare(bean.getDomJpgBefore(), bean.getDomJpgNow(),
                                bean.getTimeImageBefore(), bean.getTimeImageAfter(),
                                extent[0], extent[3], extent[2], extent[1]);
                    }
                });
    }

    private double[] getExtentFromJPG(String jpgUrl) throws Exception {
        //本数组分别是西、南、东、北
        double[] extent = new double[4];
        InputStream gwInputStream = null;
        InputStreamReader gwReader = null;
        BufferedReader br = null;
        InputStream jpgInputStream = null;
        Bitmap jpgbmp = null;

        try {
            // The companion file sits beside the image, with the last two characters of the URL
            // replaced: .../a.jpg becomes .../a.jgw.
            String gwUrl = jpgUrl.substring(0, jpgUrl.length() - 2) + "gw";
            URL gwurl = new URL(gwUrl);
            HttpURLConnection gwConn;
            gwConn = (HttpURLConnection) gwurl.openConnection();
            gwInputStream = gwConn.getInputStream();
            gwReader = new InputStreamReader(gwInputStream);
            br = new BufferedReader(gwReader);
            String line;
            double lefttop_x = 0;
            double lefttop_y = 0;
            double xStep = 0;
            double yStep = 0;
            int indexOfLine = 1;
            while ((line = br.readLine()) != null) {
                switch (indexOfLine) {
                    case 1://分辨率的x
                        xStep = Double.parseDouble(line);
                        break;
                    case 4://分辨率的y
                        yStep = Double.parseDouble(line);
                        break;
                    case 5://左上角起始点经纬度
                        lefttop_x = Double.parseDouble(line);
                        break;
                    case 6://左上角起始点经纬度
                        lefttop_y = Double.parseDouble(line);
                        break;
                }
                indexOfLine++;
            }
            // The whole image is downloaded and decoded only to learn its pixel size, and the
            // bitmap is recycled in the finally block. If the data cannot be decoded, jpgbmp is
            // null and getWidth throws.
            URL urlImg = new URL(jpgUrl);
            HttpURLConnection conn = (HttpURLConnection) urlImg.openConnection();
            jpgInputStream = conn.getInputStream();
            jpgbmp = BitmapFactory.decodeStream(jpgInputStream);
            int imgWidth = jpgbmp.getWidth();
            int imgHeight = jpgbmp.getHeight();
            // The far edges are the top-left value plus step times pixel count. With top-left
            // (100, 31), xStep 0.001, yStep -0.002, width 1000 and height 500, east is 101 and
            // south is 30. The sign of yStep in the file decides whether the south value lies
            // below the top.
            extent[0] = lefttop_x;
            extent[1] = (lefttop_y) + yStep * imgHeight;
            extent[2] = (lefttop_x) + xStep * imgWidth;
            extent[3] = lefttop_y;
            return extent;
        } finally {
            try {
                if (br != null) br.close();
                if (gwReader != null) gwReader.close();
                if (gwInputStream != null) gwInputStream.close();
                if (jpgInputStream != null) jpgInputStream.close();
                if (jpgbmp != null) jpgbmp.recycle();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cached in each row's tag so that reused rows skip the findViewById lookups.
     */
    private static class Viewholder {
        LinearLayout llContainer;
        TextView tvCode, tvType, tvArea;
        RelativeLayout rlCompare, rlMagnifier;
    }

}
