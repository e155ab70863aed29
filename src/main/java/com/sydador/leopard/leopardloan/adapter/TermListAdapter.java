/*
 * Adapts a list of StyleItem objects for a ListView, showing each item's mName in one built-in
 * text row. The position serves as the item id.
 */
package com.sydador.leopard.leopardloan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydador.leopard.leopardloan.userInfo.StyleItem;

import java.util.ArrayList;

/**
 * Description 贷款期限列表，每一行显示一个期限
 */
public class TermListAdapter extends BaseAdapter {

	public LayoutInflater inflater;
	public ArrayList<StyleItem> list;

	public TermListAdapter(Context context, ArrayList<StyleItem> list) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public StyleItem getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused when given, and only a null convertView is inflated. The
		// built-in layout's root is itself a TextView, which the cast below depends on.
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(list.get(position).mName);
		return convertView;
	}
}
