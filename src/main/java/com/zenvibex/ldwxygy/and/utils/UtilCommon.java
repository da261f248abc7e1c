/*
 * Static Android helpers that share no state: parsing four numbers from the parentheses of a box
 * string and averaging them into a center point, hex MD5 of a string, reading a view's on-screen
 * position, and sizing a ListView to fit all its rows.
 */
package com.zenvibex.ldwxygy.and.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.security.MessageDigest;

public class UtilCommon {

    /*
     * 从字符串中提取出经纬度坐标
     */
    public static double[] getLongLatFromBoxString(String boundingBox) {
        // Takes the text between the first "(" and the first ")", and turns commas into spaces so
        // both separators split alike. For example, "BOX(1,2 3,4)" becomes "1 2 3 4" and then [1,
        // 2, 3, 4]. Fewer than four numbers throws.
        String sLngLat = boundingBox.substring(boundingBox.indexOf("(")+1,boundingBox.indexOf(")"));
        sLngLat = sLngLat.replace(',',' ');
        double[] dlngLatValues = new double[4];
        dlngLatValues[0] = Double.parseDouble(sLngLat.split("\\s+")[0]);
        dlngLatValues[1] = Double.parseDouble(sLngLat.split("\\s+")[1]);
        dlngLatValues[2] = Double.parseDouble(sLngLat.split("\\s+")[2]);
        dlngLatValues[3] = Double.parseDouble(sLngLat.split("\\s+")[3]);
        return dlngLatValues;
    }
    /*
     * 根据经纬度计算矩形中心点坐标
     */
    public static double[] getCenterLongLatFromBoxString(String boundingBox) {
        double[] dlngLatValues = getLongLatFromBoxString(boundingBox);
        // Averages values 0 and 2, then 1 and 3, so [1, 2, 3, 4] gives a center of [2, 3].
        double x = (dlngLatValues[0]+dlngLatValues[2])/2;
        double y = (dlngLatValues[1]+dlngLatValues[3])/2;
        double[] dlngLatValueCenter = new double[2];
        dlngLatValueCenter[0] = x;
        dlngLatValueCenter[1] = y;
        return dlngLatValueCenter;
    }
    /**
     * 获取MD5码
     */
    public static String md5(String str) {

        StringBuilder buf = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            byte[] b = md5.digest(str.getBytes());

            int i;
            buf = new StringBuilder();
            for (int offset = 0; offset < b.length; offset++) {
                // The byte is signed, so adding 256 maps -1 to 255 ("ff"). Values below 16 get a
                // leading zero (10 becomes "0a"), so every byte adds two hex digits.
                i = b[offset];
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }
        } catch (Exception e) {
            // Any exception yields an empty string.
            return "";
        }
        return buf.toString();
    }

    /**
     * 获取View在屏幕中的x坐标
     */
    public static int getViewXOnScreen(View v) {
        int[] location = new int[2];
        // Fills the array as [x, y].
        v.getLocationOnScreen(location);
        return location[0];
    }

    /**
     * 获取View在屏幕中的y坐标
     */
    public static int getViewYOnScreen(View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        return location[1];
    }

    /**
     * 动态设置ListView的高度
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        int listCount = listAdapter.getCount();
        for (int i = 0; i < listCount; i++) {
            View listItem = listAdapter.getView(i, null, listView);
            // Zero is an unspecified measure spec, so each new row reports its own natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        // Dividers sit only between rows, hence count minus one; an empty adapter gives 0.
        layoutParams.height = totalHeight + (Math.max(listCount - 1, 0)  * listView.getDividerHeight());
        // The new height only takes effect once the params are set again.
        listView.setLayoutParams(layoutParams);
    }
}
