/*
 * Backs a list view with menu entries held in memory: add appends an entry and refreshes the view,
 * getView turns each entry into one text row whose enabled state matches the entry, and isEnabled
 * tells the list which rows can be clicked.
 */
package com.mellera.android.utils;

import java.util.ArrayList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Items of a long-press menu, shown one name per row. A disabled item is shown greyed and cannot
 * be picked.
 */
public class MenuListAdapter extends BaseAdapter {

	/**
	 * The fields are public and read at each getView, so a change shows at the next redraw of its
	 * row.
	 */
	public class MenuItemListAdapter {
		public String name;
		public boolean enabled;

		public MenuItemListAdapter(String name, boolean enabled) {
			this.name = name;
			this.enabled = enabled;
		}
	}

	private Context context_;
	private ArrayList<MenuItemListAdapter> items_ = new ArrayList<MenuItemListAdapter>();

	public MenuListAdapter(Context context) {
		context_ = context;
	}

	public void add(MenuItemListAdapter item) {
		items_.add(item);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items_.size();
	}

	@Override
	public Object getItem(int position) {
		return items_.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for every row, so disabled entries cannot
		// be clicked.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return items_.get(position).enabled;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; only a missing one is inflated from the platform's
		// one-line layout, whose root is a TextView.
		TextView view = (TextView) convertView;
		if (view == null)
			view = (TextView) LayoutInflater.from(context_).inflate(android.R.layout.simple_list_item_1, parent, false);
		MenuItemListAdapter item = items_.get(position);
		view.setText(item.name);
		view.setEnabled(item.enabled);
		return view;
	}
}
