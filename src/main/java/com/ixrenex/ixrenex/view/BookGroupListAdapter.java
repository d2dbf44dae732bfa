/*
 * Supplies one row per BookGroup to a ListView. setList hands in the list, and getView inflates
 * bookgroup_listitem for each position, fills in the shelf name and shows the check image only
 * where isSelectedGroup is true. setList keeps the caller's own list object, so later changes to
 * it show on the next redraw.
 */
package com.ixrenex.ixrenex.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrenex.ixrenex.R;
import com.ixrenex.ixrenex.entity.BookGroup;
import com.ixrenex.ixrenex.model.BookGroupModel;

import java.util.List;

/**
 * Rows of the shelves the selected books can be moved to. The shelf the books are on now is
 * marked. A row click is left to BookGroupListActivity.onListItemClick.
 */
public class BookGroupListAdapter extends BaseAdapter {

	private Context mContext = null;
	/**
	 * Null until setList is called, and getCount, getItem and getView all read it, so the list
	 * must be set before the adapter serves a ListView.
	 */
	private List<BookGroup> mItems = null;

	public BookGroupListAdapter(Context context, BookGroupModel bookGroupModel) {
		mContext = context;
	}

	public void setList(List<BookGroup> list) {
		mItems = list;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever rows are added or removed above a
		// row.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookGroup bookGroup = mItems.get(position);
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.bookgroup_listitem, parent, false);
		// 本棚名
		TextView name = (TextView) view.findViewById(R.id.listitem_book_group_name);
		name.setText(bookGroup.getBookGroupName());
		// 現在の本棚に印を付ける
		ImageView selected = (ImageView) view.findViewById(R.id.bookgroup_selected);
		if (bookGroup.isSelectedGroup()) {
			selected.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the image's space, so names line up whether or not
			// a row is marked.
			selected.setVisibility(View.INVISIBLE);
		}
		return view;
	}
}
