/*
 * Lets the user pick one of three bookshelves as the destination for selected books. The caller
 * passes the current group id and the selected-book count as extras, and onStart builds the shelf
 * list. A row tap, the complete button or the back key each finish the activity with a result code
 * and intent for the caller. A move is refused with a dialog when the target shelf lacks room.
 */
package com.ixrenex.ixrenex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.ixrenex.ixrenex.R;
import com.ixrenex.ixrenex.constants.AppConstants;
import com.ixrenex.ixrenex.activity.bookshelf.BookShelfActivity;
import com.ixrenex.ixrenex.entity.BookGroup;
import com.ixrenex.ixrenex.model.BookGroupModel;
import com.ixrenex.ixrenex.util.BookReloadConfirmable;
import com.ixrenex.ixrenex.view.BookGroupListAdapter;
import com.ixrenex.ixrenex.view.BookGroupListView;
import com.dalvivo.actibook.activity.ActiBookListBaseActivity;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.service.interfaces.SystemFileDownloadable;
import com.dalvivo.actibook.util.Storage;

import java.util.ArrayList;

public class BookGroupListActivity extends ActiBookListBaseActivity implements
		SystemFileDownloadable, BookReloadConfirmable {
	private BookGroupListAdapter mAdapter;
	private ArrayList<BookGroup> mBookGroups;
	private BookGroupModel mBookGroupModel;
	private HistoryBookModel mHistoryBookModel;
	public static ScrollView mScrollView = null;
	public BookGroupListView mListView = null;
	private boolean mIsEditMode = false;
	Storage mStorage;
	String mKey;
	private int mSelectedBooksNum;
	private int mBookGroupId = 0;
	
	private static final int MENU_REGISTRY = Menu.FIRST;
	private static final int MENU_HISTORY = Menu.FIRST + 1;
	private static final int MENU_CONFIG = Menu.FIRST + 2;
	private static final int MY_BOOK_GROUP_ID = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookgrouplist);
		Intent intent = getIntent();
		// mSelectedBooksNum is still 0 at this point, so a missing groupId extra falls back to
		// group 0.
		mBookGroupId = intent.getIntExtra("groupId", mSelectedBooksNum);
		// Count of books the caller has selected to move, used in the capacity check in
		// onListItemClick.
		mSelectedBooksNum = intent.getIntExtra("selectedBooksNum", 0);
	}

	@Override
	public void onStart() {
		super.onStart();
		mHistoryBookModel = HistoryBookModel.getInstance(this);

		// 本棚を3つ作成
		mBookGroups = new ArrayList<BookGroup>();

		// Rebuilt on every start: ids and sort numbers run 0 to 2, while the shown names append 1
		// to 3 to the label.
		for (int i = 0; i < 3; i++) {
			BookGroup g = new BookGroup();
			g.setBookGroupName(AppInfo.getString("outer_label_bookshelfname") + (i+1));
			g.setID(i);
			g.setSortNo(i);
			g.setSelectedGroup(mBookGroupId, i);
			mBookGroups.add(g);
		}
		mAdapter = new BookGroupListAdapter(this, mBookGroupModel);
		mAdapter.setList(mBookGroups);

		mListView = (BookGroupListView) this.getListView();
		mListView.mBookGroupModel = mBookGroupModel;
		mListView.setAdapter(mAdapter);
		ImageView i;
		i = (ImageView)findViewById(R.id.complete);
		// The complete button returns an empty intent, unlike the back key, which adds
		// isBackFromGroupList.
		i.setOnClickListener(
		 	 new View.OnClickListener() {
		 		 @Override
				public void onClick(View v) {
		 			 Intent i = new Intent();
		 			setResult(AppConstants.RESULT_BACK_FROM_BOOKGROUPLIST, i);
		 			finish();
				}
			 }
		);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int pos, long id) {
		super.onListItemClick(l, v, pos, id);
		//选中的Item背景颜色变化
		v.setBackgroundColor(Color.CYAN);
		BookGroup updateBookGroup = (BookGroup) this.getListView().getAdapter()
				.getItem(pos);
		Intent i = new Intent(getApplicationContext(),
				BookShelfActivity.class);
		// A move applies only to a different shelf; tapping the current shelf just returns without
		// move extras.
		if (mBookGroupId != updateBookGroup.getID()) {
			// Refuses the move when selected plus existing books exceed MAX_BOOKS_NUMBER. For
			// example, 5 selected and 28 present make 33, which is over a limit of 30, so the
			// activity stays open.
			if( mSelectedBooksNum + mHistoryBookModel.getHistoryBooksByBookGroupId(updateBookGroup.getID()).size() > AppConstants.MAX_BOOKS_NUMBER) {
				alertSpaceLackMsgForMoveBooks(updateBookGroup.getID(), v);
				return;
			}
			// Both ids travel back in the result intent under these keys.
			i.putExtra("currentGroupId", mBookGroupId);
			i.putExtra("moveGroupId", updateBookGroup.getID());
			setResult(AppConstants.RESULT_BOOK_CHANGE_GROUP,i);
		} else {
			setResult(AppConstants.RESULT_BACK_FROM_BOOKGROUPLIST,i);
		}
		finish();
	}

	/**
	 * Required by SystemFileDownloadable; nothing is done on completion here.
	 */
	@Override
	public void systemFileDownloaded(Boolean result) {
	}

	@Override
	public void BookReloadConfirmed() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		// Hardware back finishes with the flag set; super.onKeyDown still runs afterwards.
		case KeyEvent.KEYCODE_BACK:
			Intent i = new Intent();
			// hardware back
			i.putExtra("isBackFromGroupList", true);
			setResult(AppConstants.RESULT_BACK_FROM_BOOKGROUPLIST,i);
			finish();
		}
		return super.onKeyDown(keyCode, event);
		
	}
	
	/**
	 * Shows a one-button alert naming the full shelf; v is the tapped row, which onListItemClick
	 * highlighted cyan.
	 */
	private void alertSpaceLackMsgForMoveBooks(int id, final View v) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        String msg = AppInfo.getString("outer_alert_bookshelf_no_enough_space");
        // Ids are zero-based but shown names are numbered from 1, so id 0 is reported as shelf 1.
        id++;
        String text = String.format(msg, id );

        // ダイアログの設定
        alertDialogBuilder.setMessage(text);
        alertDialogBuilder.setPositiveButton(
                AppInfo.getString("util_ok"),
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// Clears the cyan highlight left on the refused row.
                    	v.setBackgroundColor(Color.WHITE);
                    }
                });
        
        // ダイアログの作成と表示
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
	}
}
