/*
 * A plain ListView built from XML that carries a public HistoryBookModel field for its owner;
 * scrolling, selection and drawing are all ListView's.
 */
package com.ixrenex.ixrenex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.dalvivo.actibook.model.HistoryBookModel;

/**
 * List of the reading history (the @android:id/list of history_booklist). HistoryBookListActivity
 * hands it the model it reads the history from.
 */
public class HistoryBookListView extends ListView {

	public HistoryBookModel mHistoryBookModel;

	public HistoryBookListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
