/*
 * Shows stages as single text rows, with the checked one in blue and the rest in black. The caller
 * moves the single selection through updateCurrSelect.
 */
package com.zenvibex.ldwxygy.and.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvibex.ldwxygy.and.R;
import com.zenvibex.ldwxygy.and.beans.StageBean;

import java.util.List;

public class StageAdapter extends BaseAdapter {

    private Context context;

    private List<StageBean> stageBeans;

    public StageAdapter(Context context, List<StageBean> stageBeans) {
        this.context = context;
        this.stageBeans = stageBeans;
    }

    @Override
    public int getCount() {
        return stageBeans.size();
    }

    @Override
    public Object getItem(int position) {
        return stageBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // The root of the inflated layout is itself the TextView, so it is cast directly and no
        // child lookup is needed.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_stage, null);
            viewHolder.textView = (TextView) convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.textView.setText(stageBeans.get(position).getValue());
        // Both colours are set on every bind, so a recycled row never keeps the colour of its
        // former item.
        if (stageBeans.get(position).isChecked()) {
            viewHolder.textView.setTextColor(context.getResources().getColor(R.color.loginbtblue));
        } else {
            viewHolder.textView.setTextColor(context.getResources().getColor(R.color.logintxtblack));
        }
        return convertView;
    }

    /**
     * Checks only the item at position, unchecks the rest, rebinds the list and returns the newly
     * checked bean. A position outside the list unchecks every item and then throws
     * IndexOutOfBoundsException from get.
     */
    public StageBean updateCurrSelect(int position) {
        for (int i = 0; i < stageBeans.size(); i++) {
            if (i == position) stageBeans.get(i).setChecked(true);
            else stageBeans.get(i).setChecked(false);
        }
        notifyDataSetChanged();
        return stageBeans.get(position);
    }

    private static class ViewHolder {
        TextView textView;
    }

}
