/*
 * A plain ListView, built from XML through the (Context, AttributeSet) constructor, that only adds
 * a public BookGroupModel field; all list behaviour comes from ListView.
 */
package com.ixrenex.ixrenex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.ixrenex.ixrenex.model.BookGroupModel;

/**
 * List of the shelves to move the selected books to (the @android:id/list of bookgrouplist).
 * BookGroupListActivity hands it its model, which it never assigns, so mBookGroupModel is null.
 */
public class BookGroupListView extends ListView {

	public BookGroupModel mBookGroupModel;

	public BookGroupListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
