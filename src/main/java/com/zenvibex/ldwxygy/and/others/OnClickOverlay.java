/*
 * Converts each confirmed single tap on the map into a GeoPoint through the map projection and
 * hands it to an optional listener.
 */
package com.zenvibex.ldwxygy.and.others;

import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class OnClickOverlay extends Overlay {

    private OnClickLis lis;

    public OnClickOverlay(OnClickLis lis) {
        this.lis = lis;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        //获取点击处的经纬度
        GeoPoint geoPoint = (GeoPoint) mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());

        if (lis != null){
            lis.onClick(geoPoint);
        }

        // The tap is reported as handled even when no listener is set.
        return true;
    }

    public interface OnClickLis{
        void onClick(GeoPoint geoPoint);
    }
}
