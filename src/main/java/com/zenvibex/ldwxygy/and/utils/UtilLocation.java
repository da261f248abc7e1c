/*
 * Wraps the system LocationManager in static state. register picks the best enabled provider,
 * passes its last known fix straight to the caller, then forwards live updates until unregister
 * removes them. The two static fields hold the one current registration, so call unregister before
 * registering again.
 */
package com.zenvibex.ldwxygy.and.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.blankj.utilcode.util.Utils;

/**
 * 定位：从系统 LocationManager 获取位置
 */
public class UtilLocation {

    /**
     * Set by register and read by unregister; both belong to the latest registration.
     */
    private static LocationManager locationManager;
    private static LocationListener locationListener;

    private static LocationManager getLocationManager() {
        return (LocationManager) Utils.getApp().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * GPS 是否开启
     */
    public static boolean isGpsEnabled() {
        // Checks the GPS provider only, whatever other providers are enabled.
        return getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 注册位置监听，需要定位权限
     *
     * @param minTime     位置更新的最短间隔（毫秒）
     * @param minDistance 位置更新的最短距离（米）
     * @return 没有可用的定位方式时返回 false
     */
    public static boolean register(long minTime, long minDistance, final OnLocationChangeListener listener) {
        locationManager = getLocationManager();
        // 在已开启的定位方式中选取
        String provider = locationManager.getBestProvider(new Criteria(), true);
        if (provider == null) {
            return false;
        }

        // Needs location permission already granted. When there is no stored fix, the listener
        // simply gets no first call.
        Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
        if (lastKnownLocation != null) {
            listener.getLastKnownLocation(lastKnownLocation);
        }

        // Only location and status changes reach the caller; enabled and disabled events are
        // dropped.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                listener.onStatusChanged(provider, status, extras);
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // minDistance is a long here and widens to the float parameter.
        locationManager.requestLocationUpdates(provider, minTime, minDistance, locationListener);
        return true;
    }

    /**
     * 注销位置监听
     */
    public static void unregister() {
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        // Cleared even when nothing was registered, so a second unregister is harmless.
        locationListener = null;
    }

    /**
     * Callbacks for one registration: at most one getLastKnownLocation call inside register, then
     * onLocationChanged for each update.
     */
    public interface OnLocationChangeListener {

        /**
         * 最后一次已知的位置
         */
        void getLastKnownLocation(Location location);

        /**
         * 位置改变
         */
        void onLocationChanged(Location location);

        void onStatusChanged(String provider, int status, Bundle extras);
    }
}
