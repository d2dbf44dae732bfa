/*
 * Touch handling runs as a small state machine. ACTION_DOWN records the row and y, each move goes
 * through startDragIfHeld until a drag starts or the touch is marked as a scroll, and once
 * mDragView exists every move goes to dragTo and the release to stopDrag. The order lives in
 * DraggableAdapter's static mItems, which startDrag, dragTo and stopDrag edit through the
 * adapter's static helpers, with mMoveEntry holding the lifted book in between. The owner must set
 * mHistoryBookModel and mBookGroupId before any drop, because updateSortNo reads both.
 */
package com.ixrenex.ixrenex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixrenex.ixrenex.entity.BookBean;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.model.HistoryBookModel;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Book list of one shelf (the @android:id/list of booklist_port) whose rows can be dragged to a
 * new place. A drag starts when a row is held for DRAG_START_TIME and then moved up or down before
 * the long press (the delete dialog of DraggableAdapter) fires; a quick move scrolls the list, a
 * tap opens the book. While dragging, a floating copy of the row follows the finger and
 * DraggableAdapter's empty entry marks the drop slot. On release the book is put in that slot and
 * the new order is saved as the sort numbers of the shelf.
 */
public class DraggableListView extends ListView {

	/** 200ms以上押し続けてから動かすとドラッグ開始とみなす (as on the bookshelf) */
	private static final int DRAG_START_TIME = 200;
	/** Scroll step while a row is dragged near the top or bottom edge (as on the bookshelf). */
	private static final int SCROLLING_SIZE = 30;
	/** Transparency of the floating row (as the book info dialog). */
	private static final float DRAG_VIEW_ALPHA = 0.7f;

	public HistoryBookModel mHistoryBookModel;
	/**
	 * The shelf whose sort numbers a drop rewrites.
	 */
	public int mBookGroupId;
	/** The book being dragged; DraggableAdapter.addEntry puts it back into the list. */
	public BookBean mMoveEntry;

	/**
	 * Distance in pixels, scaled to the screen, that a finger may move before it counts as a move;
	 * smaller vertical moves never start a drag or a scroll.
	 */
	private int mTouchSlop;
	private WindowManager mWindowManager;
	/**
	 * Layout of the floating window; dragTo changes only its y and resends it.
	 */
	private WindowManager.LayoutParams mWindowParams;
	private ImageView mDragView;
	private Bitmap mDragBitmap;
	/** Position (list-view position, with headers) under the finger when the touch began. */
	private int mDownPosition = INVALID_POSITION;
	/**
	 * Y of ACTION_DOWN in list coordinates; startDragIfHeld measures the move from it and
	 * startDrag places the floating row with it.
	 */
	private float mDownY;
	/** True when this touch moved before the hold time: it scrolls the list and drags nothing. */
	private boolean mIsScrolling = false;
	/** Distance from the top of the dragged row to the finger. */
	private int mDragPointOffsetY;
	/** List-view position of the empty entry while dragging. */
	private int mEmptyPosition;

	public DraggableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
			mDownPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
			// Every touch starts here, so the scroll flag and the start row are reset even when
			// the previous touch ended as a scroll.
			mIsScrolling = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && mDragView == null) {
			// A drag that starts over a clickable part of a row takes the events from the row.
			if (startDragIfHeld(ev)) {
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// While a drag is on, ListView never sees the move, so the list does not scroll under
			// the finger; edge scrolling comes from dragTo instead.
			if (mDragView != null) {
				dragTo(ev);
				return true;
			}
			if (startDragIfHeld(ev)) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancel ends the drag like a release, so the book always goes back into the list
			// and the floating window is removed.
			if (mDragView != null) {
				stopDrag();
				return true;
			}
			break;
		}
		// With no drag, ListView handles the touch as usual: scroll, tap or long press.
		return super.onTouchEvent(ev);
	}

	/**
	 * Starts the drag when the finger has moved up or down past the touch slop after being held
	 * for DRAG_START_TIME, but before the long press time. A move before the hold time makes this
	 * touch a scroll.
	 */
	private boolean startDragIfHeld(MotionEvent ev) {
		// Once a touch has been marked as a scroll it stays one, because later moves return here;
		// a drag cannot start halfway through a scroll.
		if (mIsScrolling || Math.abs(ev.getY() - mDownY) <= mTouchSlop) {
			return false;
		}
		// Event time and down time share a clock, so this is how long the finger has been down.
		// For example, with a long-press timeout of 500 ms, a first move past the slop at 100 ms
		// marks a scroll, one at 350 ms starts a drag, and one at 600 ms comes after the long
		// press and becomes a scroll.
		long heldTime = ev.getEventTime() - ev.getDownTime();
		if (heldTime >= DRAG_START_TIME && heldTime < ViewConfiguration.getLongPressTimeout()
				&& startDrag(ev)) {
			return true;
		}
		// Also reached when startDrag refuses (no row, or not a BookBean), so such a touch is
		// treated as a scroll.
		mIsScrolling = true;
		return false;
	}

	private boolean startDrag(MotionEvent ev) {
		// Either no row was under the finger at ACTION_DOWN, or there is no adapter to take a book
		// from.
		if (mDownPosition == INVALID_POSITION || getAdapter() == null) {
			return false;
		}
		// mDownPosition counts header rows, which matches getAdapter, because ListView returns a
		// wrapping adapter that includes them when headers are present.
		Object item = getAdapter().getItem(mDownPosition);
		// getChildAt takes an index among the visible rows, hence the subtraction; a row that has
		// scrolled off since ACTION_DOWN gives null and no drag.
		View row = getChildAt(mDownPosition - getFirstVisiblePosition());
		if (!(item instanceof BookBean) || row == null) {
			return false;
		}

		// The list stops its own handling of this touch (pressed row, pending long press).
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		// The copy came from the MotionEvent pool, so it is returned to it once the list has seen
		// it.
		cancel.recycle();

		// 浮いている行の画像
		mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		// The row draws itself into the bitmap as it looks now, so the floating copy matches the
		// row on screen.
		row.draw(new Canvas(mDragBitmap));
		// Example: a touch at y 130 in a row whose top is 100 gives 30, so the same part of the
		// row stays under the finger.
		mDragPointOffsetY = (int) mDownY - row.getTop();
		int[] location = new int[2];
		getLocationOnScreen(location);

		mWindowParams = new WindowManager.LayoutParams();
		mWindowParams.gravity = Gravity.TOP | Gravity.LEFT;
		// Screen coordinates: the window lines up with the list's left edge, and its top is the
		// finger's screen y minus the offset.
		mWindowParams.x = location[0];
		mWindowParams.y = (int) ev.getRawY() - mDragPointOffsetY;
		mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// FLAG_NOT_TOUCHABLE lets every touch pass through the floating row to this list, which
		// keeps receiving the moves and the release.
		mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		mWindowParams.format = PixelFormat.TRANSLUCENT;
		mWindowParams.alpha = DRAG_VIEW_ALPHA;
		// No window animation, so the copy appears at once and follows the finger without lag.
		mWindowParams.windowAnimations = 0;

		mDragView = new ImageView(getContext());
		mDragView.setImageBitmap(mDragBitmap);
		mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		mWindowManager.addView(mDragView, mWindowParams);

		// The book leaves the list and the empty entry takes its place.
		mMoveEntry = (BookBean) item;
		// mItems holds only the books, so the header count is taken off the list-view position;
		// the empty entry then goes into the book's old slot, so nothing shifts on screen when the
		// drag starts.
		DraggableAdapter.mItems.remove(mDownPosition - getHeaderViewsCount());
		DraggableAdapter.addEmptyEntry(mDownPosition);
		mEmptyPosition = mDownPosition;
		return true;
	}

	private void dragTo(MotionEvent ev) {
		// The floating row follows the finger on every move, whether or not the list scrolls.
		mWindowParams.y = (int) ev.getRawY() - mDragPointOffsetY;
		mWindowManager.updateViewLayout(mDragView, mWindowParams);

		int y = (int) ev.getY();
		// 上下の端でスクロール
		if (y < mDragBitmap.getHeight()) {
			// The edge band is one row high. With a row of 80 and a list of 800, y below 80
			// scrolls up 30 pixels per move and y above 720 scrolls down; scrolling goes on only
			// while moves keep arriving.
			smoothScrollBy(-SCROLLING_SIZE, 0);
		} else if (y > getHeight() - mDragBitmap.getHeight()) {
			smoothScrollBy(SCROLLING_SIZE, 0);
		}

		int position = getDropPosition(y);
		// The empty entry is moved only when the slot changes, so most moves cost no change to the
		// adapter.
		if (position != mEmptyPosition) {
			DraggableAdapter.removeEmptyEntry();
			DraggableAdapter.addEmptyEntry(position);
			mEmptyPosition = position;
		}
	}

	/**
	 * The list-view position of the row under y; above the rows it is the first visible one, below
	 * them the one after the last (the adapter's helpers clamp it to the list).
	 */
	private int getDropPosition(int y) {
		// Example: visible rows ending at 100, 200 and 300, with the first visible position 10. A
		// y of 150 gives 11; a y of 350 gives 13, one past the last visible row.
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			if (y < getChildAt(i).getBottom()) {
				return getFirstVisiblePosition() + i;
			}
		}
		return getFirstVisiblePosition() + count;
	}

	private void stopDrag() {
		// The window goes first, and the view drops its drawable before the bitmap is recycled, so
		// nothing draws a recycled bitmap.
		mWindowManager.removeView(mDragView);
		mDragView.setImageDrawable(null);
		mDragView = null;
		mDragBitmap.recycle();
		mDragBitmap = null;

		// The book goes into the slot of the empty entry.
		DraggableAdapter.removeEmptyEntry();
		DraggableAdapter.addEntry(mEmptyPosition);
		// addEntry places mMoveEntry, so it is cleared only afterwards, and the sort numbers are
		// saved once the list holds its final order.
		mMoveEntry = null;
		updateSortNo();
	}

	/**
	 * Saves the order of the list as the sort numbers (1, 2, ...) of the shelf. The list can be a
	 * search result, a part of the shelf: its books then take the places in the shelf that they
	 * held before, in their new order, and the other books keep theirs.
	 */
	private void updateSortNo() {
		// The stored books of the shelf are the base that the list's order is laid into; index i
		// becomes sort number i + 1.
		ArrayList<HistoryBook> shelfBooks = mHistoryBookModel.getHistoryBooksInBookShelf(mBookGroupId);
		ArrayList<Integer> places = new ArrayList<Integer>();
		ArrayList<HistoryBook> listedBooks = new ArrayList<HistoryBook>();
		// Each listed book is matched by id and csid, and only its first match counts; a listed
		// book that is not on the shelf is skipped.
		for (BookBean bookBean : DraggableAdapter.mItems) {
			for (int i = 0; i < shelfBooks.size(); i++) {
				HistoryBook historyBook = shelfBooks.get(i);
				if (historyBook.getId().equals(bookBean.getId()) && historyBook.getCsid() == bookBean.getBookCsid()) {
					places.add(i);
					listedBooks.add(historyBook);
					break;
				}
			}
		}
		// Example: the shelf is A B C D E and a search list now shows D, B (B was above D). The
		// matches give places 3, 1 and books D, B. Sorting the places gives 1, 3, so place 1
		// becomes D and place 3 becomes B: A D C B E, numbered 1 to 5.
		Collections.sort(places);
		for (int i = 0; i < places.size(); i++) {
			shelfBooks.set(places.get(i), listedBooks.get(i));
		}
		for (int i = 0; i < shelfBooks.size(); i++) {
			shelfBooks.get(i).setSortNo(i + 1);
		}
		// The whole shelf is written back, not only the moved book.
		mHistoryBookModel.updateSortNoHistoryBook(shelfBooks);
	}
}
