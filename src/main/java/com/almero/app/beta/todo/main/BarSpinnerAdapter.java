/*
 * Supplies a spinner with task-list entries, each a ListInfo holding display name, list id and
 * account type. setTaskLists rebuilds the entries: a synthetic "all" entry whose id is VIEWALL
 * comes first, followed by one entry per TaskListModel in the given order. setOneTaskList replaces
 * everything with a single entry. Count, item lookup, ids and view binding all read listinfo
 * instead of ArrayAdapter's own item storage. Items added through ArrayAdapter's add methods
 * therefore never appear in the spinner.
 */
package com.almero.app.beta.todo.main;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.almero.app.beta.todo.R;
import com.almero.app.beta.todo.TaskListModel;

import java.util.ArrayList;
import java.util.List;

public class BarSpinnerAdapter extends ArrayAdapter<BarSpinnerAdapter.ListInfo>{
	
	private static final boolean DEBUG = false;
	private static final String TAG  = "BarSpinnerAdapter"; 
	
	/**
	 * Id of the leading "all" entry, so callers can test getListId(position) against it.
	 */
	public static final String VIEWALL = "view_all_task";
	private Context mContext;
	/**
	 * Position n of the spinner is index n of this list.
	 */
	List<ListInfo> listinfo = new ArrayList<ListInfo>();
	
	class ListInfo {
		String name = "";
		String id = "";
		String type = "";
		
		ListInfo(String name, String id, String type){
			this.name= name;
			this.id = id;
			this.type = type;
		}
	}
	
	public BarSpinnerAdapter(Context context){
		super(context, android.R.layout.simple_spinner_item);

		mContext = context;
		setDropDownViewResource(android.R.layout.simple_spinner_item);
	}
	
	/**
	 * For two TaskListModels this gives three entries: position 0 is the "all" entry and positions
	 * 1 and 2 are the lists. Neither setter notifies observers, so a spinner already showing the
	 * adapter picks up the change only when something refreshes it.
	 */
	public void setTaskLists(ArrayList<TaskListModel> taskslist){
		Resources res = mContext.getResources();
		String defaultName = res.getString(R.string.category_all);
		// The "all" entry is tagged with the local account type string, so getListAccountType(0)
		// returns that resource.
		String defaultType = res.getString(R.string.local_an_account_type);
		
		listinfo.clear();
		listinfo.add(new ListInfo(defaultName, VIEWALL, defaultType));
		
		for(int i =0;i < taskslist.size(); i++){
			TaskListModel cont = taskslist.get(i);
			listinfo.add(new ListInfo(cont.getTitle(), cont.getId(), cont.getAccountType()));
		}
	}
	
	public void setOneTaskList(TaskListModel taskslist){
		listinfo.clear();
		listinfo.add(new ListInfo(taskslist.getTitle(), taskslist.getId(), taskslist.getAccountType()));
	}
	
	@Override
	public int getCount() {
		return listinfo.size();
	}
	
	@Override
	public ListInfo getItem(int position){
		return listinfo.get(position);
	}
	
	@Override
	public long getItemId(int position){
		// The id of an item is its position, so it changes whenever setTaskLists reorders or
		// rebuilds the entries.
		return position;
	}
	
	public String getListId(int position){
		return listinfo.get(position).id;
	}
	
	public String getListAccountType(int position){
		return listinfo.get(position).type;
	}
	
	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {
		// The closed spinner uses barspinner_item and the drop-down uses spinner_dropdown_item.
		// Both pass isSlide false, so neither takes the white-text branch.
		return createViewFromResource(position, convertView, parent, R.layout.barspinner_item, false);
	}
	
	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, R.layout.spinner_dropdown_item, false);
	}
		
	private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource, boolean isSlide) {
		View view;
		TextView text;

		// A recycled row is reused and only its text is reset.
		if (convertView == null) {
			view = LayoutInflater.from(mContext).inflate(resource, parent, false);
		} else {
			view = convertView;
		}
		
		try {
			// The layout's root view must itself be a TextView; any other view becomes an
			// IllegalStateException.
			text = (TextView) view;
		} catch (ClassCastException e) {
			Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
			throw new IllegalStateException(
					"ArrayAdapter requires the resource ID to be a TextView", e);
		}

		text.setText(listinfo.get(position).name);

		if(isSlide) {
			// Opaque white in ARGB form.
			text.setTextColor(0xffffffff);
		}
		
		return view;
	}
	
}
