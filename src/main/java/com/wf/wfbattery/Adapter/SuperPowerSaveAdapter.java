/*
 * Backs a list of apps with a leading "select all" row, so adapter positions are shifted by one
 * against the app list: position 0 is the select-all row and position p shows app p-1. Check state
 * is kept as a list of unchecked app indexes shared with the caller, plus a separate select-all
 * flag. setAllCheck rewrites that list and refreshes the rows, and getView reads both the flag and
 * the list to pick each checkbox background.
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

public class SuperPowerSaveAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    /**
     * Apps to show, held as the caller's own list and read by index.
     */
    List<BatteryData> mAppInfos;
    /**
     * Holds the row height in pixels from the constructor's height argument, applied to both row
     * layouts.
     */
    int columnWidth;
    /**
     * Indexes into mAppInfos, not adapter positions, of apps that are unchecked; this is the
     * caller's list itself, so changes made on either side are seen by both.
     */
    List<Integer> mNoChecked;

    public SuperPowerSaveAdapter(Context context,List<BatteryData> appInfos,int height,List<Integer> list) {  //height 为每一项的高度
        this.context = context;
        columnWidth=height;
        inflater=LayoutInflater.from(context);
        mNoChecked=list;
        mAppInfos=appInfos;
    }

    @Override
    public int getCount() {
        // Example: 5 apps give a count of 6, positions 0 to 5.
        return mAppInfos.size()+1;   // +1是因为加了全选一项
    }



    @Override
    public BatteryData getItem(int position) {
        // getView only calls this for positions above 0; position 0 would map to index -1.
        return mAppInfos.get(position-1); // -1是因为加了一个全选项
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

	public class ViewHolder{
        public ImageView imgIcon;
        public TextView txtTitle;
        public View checkItem;
	}

    boolean isAllCheck=false;  // 默认没有全选
    public boolean isAllChecked(){
        return isAllCheck;
    }
    /**
     * Sets only the flag, leaving mNoChecked and the drawn rows as they are, unlike setAllCheck.
     */
    public void setAllCheckValue(boolean isAllCheck){
        this.isAllCheck=isAllCheck;
    }
    public void setAllCheck(boolean isAllCheck){
        this.isAllCheck=isAllCheck;
        if(this.isAllCheck)
        	mNoChecked.clear();  //被选中了 未选中的列表为空
        else{
        	// Appends every index from 0 to size-1 to whatever the list already holds.
        	for(int i=0;i<mAppInfos.size();i++)  //没被选中 将 未选中列表塞满
        		mNoChecked.add(i);
        	
        }
        // Redraws all rows so the checkboxes match the new state.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if(position==0){   // 第一项为全选按钮
            // The select-all row is inflated fresh on each call and gets no tag, so if it comes
            // back later as convertView, the tag check below inflates a new item row instead of
            // reusing it.
            View selectAll=inflater.inflate(R.layout.supe_power_all_check, parent, false);
            ViewGroup.LayoutParams pa= selectAll.
                    getLayoutParams();
            pa.height=columnWidth;
            View view=selectAll.findViewById(R.id.checkItem);
            if(isAllCheck)
                view.setBackgroundResource(R.drawable.checkbox_on);
            else
                view.setBackgroundResource(R.drawable.checkbox_off);
            convertView=selectAll;
            return convertView;
        }

        // Reuses only views that carry a ViewHolder, which rules out the select-all row.
        if (convertView != null&&convertView.getTag()!=null) {  //convertView!=null and tag!=null
			holder=(ViewHolder) convertView.getTag();

		}else {   //convertView==null or tag==null
            convertView = inflater.inflate(R.layout.super_power_save_mode_item2, parent, false);
            ViewGroup.LayoutParams pa= convertView.
                    getLayoutParams();
            pa.height=columnWidth;

            holder=new ViewHolder();

            holder.imgIcon=(ImageView) convertView.findViewById(R.id.imgIcon);
            holder.txtTitle=(TextView) convertView.findViewById(R.id.txtTitle);
            holder.checkItem=convertView.findViewById(R.id.checkItem);
            convertView.setTag(holder);
        }
		BatteryData item=getItem(position);
        holder.imgIcon.setImageDrawable(item.icon);
        holder.txtTitle.setText(item.appName);
		// Example: position 3 shows app index 2, which is drawn checked unless 2 is in mNoChecked.
		if(!mNoChecked.contains(position-1))  // 判断未选中的列表里面是否有该项(因为全选了一项
			holder.checkItem.setBackgroundResource(R.drawable.checkbox_on);
        else
            holder.checkItem.setBackgroundResource(R.drawable.checkbox_off);

        return convertView;
    }



}
