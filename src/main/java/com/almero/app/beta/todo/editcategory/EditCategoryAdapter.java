/*
 * Turns TaskListModel objects into ItemInfo rows and renders them for the category list. In normal
 * mode it shows titles only. In delete mode, rows that have a title and are not the default list
 * show a checkbox whose state is written back to isSelected. The selection helpers skip default
 * lists when selecting. getSeledtedListsId collects the ids of rows that are selected and enabled.
 * Checkbox changes and setItemSelected send event 32 through the Controller.
 */
package com.almero.app.beta.todo.editcategory;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.almero.app.beta.todo.Controller;
import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.TaskListModel;

import java.util.ArrayList;

public class EditCategoryAdapter extends BaseAdapter  implements CompoundButton.OnCheckedChangeListener{
    private static final String TAG = "EditCategoryAdapter";
    private static boolean DEBUG = false;


    /**
     * The list is replaced wholesale by setTaskListModel, and a row's list position is its index
     * in this list.
     */
    ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();
    Context context;
    /**
     * Each call to setDeleteMode clears every selection before the mode changes, so selections
     * never carry over between modes.
     */
    private boolean mIsDeletedMode = false;

    private Drawable mSelected;

    /**
     * Holds per-row state. isSelected is changed only by the selection methods, and both clicked
     * and getSeledtedListsId ignore a row whose isEnable is false.
     */
    class ItemInfo{
        String id;
        String title;
        boolean isdefaultlist;
        boolean islocallist;
        boolean isSelected = false;
        boolean isEnable = true;

        ItemInfo(String id, String title, boolean isdefaultlist, boolean islocallist){
            this.id = id;
            this.title = title;
            this.isdefaultlist = isdefaultlist;
            this.islocallist = islocallist;
        }
    }

    public EditCategoryAdapter(Context context){
        this.context = context;
        mSelected = context.getResources().getDrawable(R.drawable.pt_list_selected_holo_light);
    }

    public void setTaskListModel(ArrayList<TaskListModel> model){
        if(DEBUG)Log.d(TAG, "setTaskListModel");

        mItems.clear();
        for(TaskListModel p : model){
            // A list counts as local when its account type equals the local account type string
            // resource; a null account type compares unequal and gives false.
            boolean islocal = TextUtils.equals(p.getAccountType(), context.getResources().getString(R.string.local_an_account_type));
            mItems.add(new ItemInfo(p.getId(), p.getTitle(), p.getDefaultList(), islocal));
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (mItems == null) ? 0 : mItems.size();
    }

    @Override
    public ItemInfo getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, not the list id; callers needing the list id must use
        // getItem(position).id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // A new row is inflated on every call and all widget state is set from ItemInfo, so
        // nothing carries over from an earlier row.
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.editcategory_listitem, parent, false);

        ItemInfo listinfo = mItems.get(position);
        TextView tv = (TextView)view.findViewById(R.id.categoryname);
        RadioButton radiobtn = (RadioButton)view.findViewById(R.id.radiobtn);
        CheckBox selectedBtn = (CheckBox)view.findViewById(R.id.selected);
        FrameLayout fl = (FrameLayout)view.findViewById(R.id.checkbox_layout);
        if(mIsDeletedMode == false)
        {
            if(listinfo.title != null){
                // Default lists get the default-list label appended to their title; a null title
                // shows the notitle string instead.
                if(listinfo.isdefaultlist)
                    tv.setText(listinfo.title + " " +context.getResources().getString(R.string.default_list_label));
                else
                    tv.setText(listinfo.title);
            }else{
                tv.setText(context.getResources().getString(R.string.notitle));
            }

            radiobtn.setVisibility(View.GONE);
            selectedBtn.setVisibility(View.GONE);

            fl.setVisibility(View.GONE);
        }
        else
        {
            // The checkbox container is made visible only for a titled, non-default row; for a
            // null title it keeps its visibility from the layout.
            if(listinfo.title != null){
                if(listinfo.isdefaultlist)
                {
                    tv.setText(listinfo.title + " " +context.getResources().getString(R.string.default_list_label));
                }
                else
                {
                    tv.setText(listinfo.title);
                    fl.setVisibility(View.VISIBLE);
                }
            }else{
                tv.setText(context.getResources().getString(R.string.notitle));
            }
            radiobtn.setVisibility(View.GONE);


            // The checked state is set before the listener is attached, so restoring it here does
            // not fire onCheckedChanged.
            if(listinfo.isSelected)
            {
                selectedBtn.setChecked(true);
            }
            else
            {
                selectedBtn.setChecked(false);
            }
            // The checkbox id carries the row position for onCheckedChanged
            selectedBtn.setId(position);
            selectedBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }

            });

            selectedBtn.setOnCheckedChangeListener(this);

            // The checkbox is hidden for default lists and their title is shown disabled, so they
            // cannot be ticked in delete mode.
            if(listinfo.isdefaultlist){
                tv.setEnabled(false);
                selectedBtn.setVisibility(View.GONE);
            }
            else
            {
                selectedBtn.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    public void setDeleteMode(boolean isdeletemode)
    {
        for(ItemInfo info : mItems){
            info.isSelected = false;
        }

        mIsDeletedMode = isdeletemode;
        notifyDataSetChanged();
    }

    public boolean getDeleteMode()
    {
        return mIsDeletedMode;
    }

    /**
     * For rows A (selected), B (default) and C (selected but isEnable false), this returns ["A"];
     * an empty list gives an empty array.
     */
    public String[] getSeledtedListsId()
    {
        ArrayList<String> tmp = new ArrayList<String>();
        tmp.clear();

        for(ItemInfo info : mItems)
        {
            if(info.isSelected && info.isEnable)
                tmp.add(info.id);
        }

        return tmp.toArray(new String[tmp.size()]);
    }

    /**
     * Outside delete mode this only refreshes the list, and in delete mode default and disabled
     * rows keep their state.
     */
    public void clicked(int position)
    {
        if(mIsDeletedMode)
        {
            if(mItems.get(position).isdefaultlist) return;

            if(mItems.get(position).isEnable)
                mItems.get(position).isSelected = !mItems.get(position).isSelected;
        }

        notifyDataSetChanged();
    }

    public ItemInfo getCurrentItem(int position)
    {
        return mItems.get(position);
    }

    /**
     * true selects every non-default row, while false clears every row including defaults; for
     * [default, X, Y] with true, only X and Y become selected.
     */
    public void setSelectedAllReverse(boolean isreverseMode)
    {
        for(ItemInfo info : mItems){
            if(isreverseMode)
            {
                if(!info.isdefaultlist) info.isSelected = isreverseMode;
            }
            else
            {
                info.isSelected = isreverseMode;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Applies the same rule as setSelectedAllReverse to one row and then sends event 32;
     * ArrayList.get throws on a bad position, so the null check covers only a null element.
     */
    public void setItemSelected(int position, boolean isReverseMode)
    {
        ItemInfo info = getItem(position);

        if(info != null)
        {
            if(isReverseMode)
            {
                if(!info.isdefaultlist)
                {
                    info.isSelected = isReverseMode;
                }
            }
            else
            {
                info.isSelected = isReverseMode;
            }
            notifyDataSetChanged();

            Controller.getInstance().sendEvent(this, 32L);
        }

    }

    public boolean isItemSelected(int position)
    {
        ItemInfo info = mItems.get(position);

        return info.isSelected;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The position comes from the checkbox id that getView set, and the change is stored
        // without notifyDataSetChanged because the checkbox already shows the new state.
        int position = buttonView.getId();
        mItems.get(position).isSelected = isChecked;
        Controller.getInstance().sendEvent(this, 32L);
    }

}
