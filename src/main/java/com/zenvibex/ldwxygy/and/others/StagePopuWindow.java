/*
 * A popup list of stages in a dp_86-wide window; tapping an entry marks it selected in the
 * adapter, then drives the map screen in a fixed order: bind the stage to year and month, update
 * the stage list, reload the polygon WMS layer, refresh polygon info, switch to multi-polygon
 * selection, and finally dismiss.
 */
package com.zenvibex.ldwxygy.and.others;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zenvibex.ldwxygy.and.R;
import com.zenvibex.ldwxygy.and.activities.MainMapActivity;
import com.zenvibex.ldwxygy.and.adapter.StageAdapter;
import com.zenvibex.ldwxygy.and.beans.StageBean;

import java.util.List;

public class StagePopuWindow extends PopupWindow {

    private Context context;
    private List<StageBean> stageBeans;

    public StagePopuWindow(final Context context, final List<StageBean> stageBeans) {
        super(context);

        this.context = context;
        this.stageBeans = stageBeans;

        setAnimationStyle(R.style.stagepopuwindow);
        setFocusable(true);
        // Focusable and outside-touchable with a background set, so a touch outside the popup
        // dismisses it.
        setOutsideTouchable(true);
        setBackgroundDrawable(context.getResources().getDrawable(R.mipmap.popuwindow_stage_small));
        setWidth(context.getResources().getDimensionPixelSize(R.dimen.dp_86));

        View view = LayoutInflater.from(context).inflate(R.layout.layout_stage_popuwindow, null);

        // The layout's root view must be a ListView for this cast.
        ListView listView = (ListView) view;
        listView.setAdapter(new StageAdapter(context, stageBeans));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The calls below cast context, so the popup must be created with a
                // MainMapActivity.
                StageAdapter stageAdapter = (StageAdapter) parent.getAdapter();
                // The adapter position is reused as the index into the activity's stage list, so
                // both must list stages in the same order.
                StageBean currSelectStageBean = stageAdapter.updateCurrSelect(position);

                //更新时期和年月绑定
                ((MainMapActivity)context).updateStageYearMonth(currSelectStageBean);

                //更新内存地块列表
                ((MainMapActivity)context).updateStageList(position);

                //加载地块WMS服务
                ((MainMapActivity)context).loadPolygonWMS();

                //刷新地块信息
                ((MainMapActivity)context).getPolygonInfo(1, null);

                //选择多地块
                ((MainMapActivity)context).switchToMultyItem();

                // Dismissed only after every activity update has run.
                StagePopuWindow.this.dismiss();
            }
        });

        setContentView(view);
    }
}
