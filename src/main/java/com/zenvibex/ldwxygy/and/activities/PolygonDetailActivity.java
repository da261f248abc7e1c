/*
 * Shows one spot's attributes as a single multi-line text, read from the PolygonBean that arrives
 * in the starting intent under the extra "polygonbean".
 */
package com.zenvibex.ldwxygy.and.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.zenvibex.ldwxygy.and.R;
import com.zenvibex.ldwxygy.and.beans.PolygonBean;

/**
 * 功能: 图斑详情
 */
public class PolygonDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_polygon_detail);

        // Requires a PolygonBean under this exact key, which the list's magnifier button sends for
        // a checked row. String concatenation prints any null field below as the text null instead
        // of failing.
        PolygonBean polygonBean = (PolygonBean) getIntent().getSerializableExtra("polygonbean");

        ((TextView) findViewById(R.id.tv_polygon_detail)).setText(
                "图斑编号：" + polygonBean.getCode()
                        + "\n行政区：" + polygonBean.getRegionName()
                        + "\n面积：" + polygonBean.getArea()
                        + "\n图斑类型：" + polygonBean.getImageTypeName()
                        + "\n前时相：" + polygonBean.getTimeImageBefore() + "  景号：" + polygonBean.getSceneNumBefore()
                        + "\n后时相：" + polygonBean.getTimeImageAfter() + "  景号：" + polygonBean.getSceneNumNow()
                        + "\n任务类型：" + polygonBean.getTaskType()
                        + "\n期数：" + polygonBean.getStage()
                        + "\n备注：" + polygonBean.getRemark()
                        + "\n经纬度：" + polygonBean.getLongitude() + ", " + polygonBean.getLatitude());
    }
}
