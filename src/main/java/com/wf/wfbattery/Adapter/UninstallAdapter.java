/*
 * Backs a plain list of apps in which each position maps straight to the same index in the app
 * list, with no select-all row. A row is drawn checked unless its index is in the unchecked-index
 * list handed in by the caller, which the adapter holds by reference and never edits. Rows use the
 * same item layout as the super power save list, and each row keeps a ViewHolder in its tag for
 * reuse.
 */
package com.wf.wfbattery.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wf.wfbattery.BatteryData.BatteryData;
import com.wf.wfbattery.R;

import java.util.List;

public class UninstallAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    List<BatteryData> mAppInfos;
    /**
     * Row height in pixels from the constructor's height argument.
     */
    int columnWidth;
    /**
     * Indexes of unchecked apps, changed only by the caller; the adapter does not refresh itself
     * when this list changes.
     */
    List<Integer> mNoChecked;

    public UninstallAdapter(Context context, List<BatteryData> appInfos, int height, List<Integer> list) {  //height 为每一项的高度
        this.context = context;
        columnWidth = height;
        inflater = LayoutInflater.from(context);
        mNoChecked = list;
        mAppInfos = appInfos;
    }

    @Override
    public int getCount() {
        return mAppInfos.size();
    }


    @Override
    public BatteryData getItem(int position) {
        return mAppInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class ViewHolder {
        public ImageView imgIcon;
        public TextView txtTitle;
        public View checkItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled row that already has a holder skips inflation and the view lookups.
        if (convertView != null && convertView.getTag() != null) {  //convertView!=null and tag!=null
            holder = (ViewHolder) convertView.getTag();

        } else {   //convertView==null or tag==null
            convertView = inflater.inflate(R.layout.super_power_save_mode_item2, parent, false);
            ViewGroup.LayoutParams pa = convertView.
                    getLayoutParams();
            // Overrides the layout's own height with the fixed row height so all rows match.
            pa.height = columnWidth;

            holder = new ViewHolder();

            holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
            holder.checkItem = convertView.findViewById(R.id.checkItem);
            convertView.setTag(holder);
        }
        BatteryData item = getItem(position);
        holder.imgIcon.setImageDrawable(item.icon);
        holder.txtTitle.setText(item.appName);
        // Example: with mNoChecked holding 1, position 0 is drawn checked and position 1
        // unchecked.
        if (!mNoChecked.contains(position))  // 判断未选中的列表里面是否有该项
            holder.checkItem.setBackgroundResource(R.drawable.checkbox_on);
        else
            holder.checkItem.setBackgroundResource(R.drawable.checkbox_off);

        return convertView;
    }


}
