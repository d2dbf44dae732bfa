/*
 * Each row is built afresh in getView. Title and last-read date are set at once, and the cover
 * comes either from the file cache, read with the device key, straight away, or from
 * HistoryBookListCoverBitmapDownloadTask, which is given this adapter and the row's views.
 * coverBitmapDownloaded trims, scales and shadows the cover and keeps it on the BookBean. The
 * long-press listener looks up the HistoryBook behind a row, and showAlertForDelete takes it out
 * of the history, removes all its data when it is on no shelf, drops it from the shared mItems
 * list and redraws the activity's list.
 */
package com.ixrenex.ixrenex.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrenex.ixrenex.R;
import com.ixrenex.ixrenex.activity.HistoryBookListActivity;
import com.dalvivo.actibook.component.DisplayInfo;
import com.ixrenex.ixrenex.entity.BookBean;
import com.ixrenex.ixrenex.model.LinkModel;
import com.ixrenex.ixrenex.service.asynctask.HistoryBookListCoverBitmapDownloadTask;
import com.ixrenex.ixrenex.util.BookUtil;
import com.ixrenex.ixrenex.util.StorageUtil;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.BookmarkModel;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.model.PageModel;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.Util;

import java.util.Date;
import java.util.List;

/**
 * Rows of the reading history: cover, title and last-read date. A long press asks whether to
 * remove the book from the history.
 */
public class HistoryBookListAdapter extends BaseAdapter implements
		AdapterView.OnItemLongClickListener {

	/**
	 * Target cover size in pixels at a scaled density of 1.5, multiplied by mDensityRate on other
	 * screens (a scaled density of 3.0 gives a rate of 2, so a landscape cover is 480 wide). The
	 * landscape case fits the width to 240; the portrait case scales by 120/240.
	 */
	private static final int BOOK_IMAGE_WIDTH = 240;
	private static final int BOOK_IMAGE_HEIGHT = 120;
	/**
	 * SHADOW_MARGIN is 20: the image sits 8 pixels in from the top and left, which leaves 8 for
	 * the blur plus 4 spare on the right and bottom.
	 */
	final int SHADOW_RADIUS = 8;// width of shadow
	final int SHADOW_MARGIN = SHADOW_RADIUS * 2 + 4;// margin image

	private List<BookBean> mItems = null;
	private Context mContext = null;
	private BitmapFactory.Options mOptions;
	/**
	 * Reassigned for every row and every delete, so it always belongs to the last book handled.
	 */
	private Storage mStorage;
	/**
	 * Device id, passed as the key with every cover cache read and download.
	 */
	String mKey;
	private HistoryBookModel mHistoryBookModel;
	private BookmarkModel mBookmarkModel;
	private LinkModel mLinkModel;
	private DisplayInfo mDisplayInfo;
	private float mDensityRate;

	public HistoryBookListAdapter(Activity context, HistoryBookModel historyBookModel, BookmarkModel bookmarkModel, LinkModel linkModel) {
		mKey = Util.getDeviceId(context);
		mContext = context;
		mHistoryBookModel = historyBookModel;
		mBookmarkModel = bookmarkModel;
		mLinkModel = linkModel;
		mDisplayInfo = new DisplayInfo(context, 0);
		// Same cover size as the book list: a scaled density of 1.5 gives a rate of 1.
		mDensityRate = mDisplayInfo.getScaledDensity() / 1.5f;
		// RGB_565 takes half the memory of ARGB_8888; the cover has no transparency to lose until
		// the shadow is added.
		mOptions = new BitmapFactory.Options();
		mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		mOptions.inPurgeable = true;
	}

	public void setList(List<BookBean> list) {
		mItems = list;
	}

	@Override
	public int getCount() {
		// setList must have been called first; before that mItems is null.
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position returns null, as in DraggableAdapter.
		Object ret = null;
		try {
			ret = mItems.get(position);
		} catch (Exception e) {

		}
		return ret;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		BookBean bookBean = mItems.get(position);
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.history_book_listitem, parent, false);
		// 書籍タイトル
		TextView txt = (TextView) view.findViewById(R.id.history_book_title);
		txt.setText(mContext.getString(R.string.outer_textview_booktile_in_historybooklist) + bookBean.getName());
		txt.setTextColor(Color.BLACK);
		// 最終閲覧日時
		TextView date = (TextView) view.findViewById(R.id.history_date);
		date.setText(mContext.getString(R.string.outer_textview_last_read_date) + formatHistoryDate(bookBean.getHistoryDate()));
		date.setTextColor(Color.BLACK);
		// 表紙画像
		ImageView img = (ImageView) view.findViewById(R.id.history_bookcover_image);
		ProgressBar progress = (ProgressBar) view.findViewById(R.id.history_book_progressbar);

		// A null author string is set to empty in the bean itself, so the cover URI never ends in
		// the text null.
		if (bookBean.getAuthorString() == null) {
			bookBean.setAuthorString("");
		}
		String uri = bookBean.getBookUrl() + "cover.jpg" + bookBean.getAuthorString();

		// The cover view carries its book, since the row's position may change before the cover
		// arrives.
		img.setTag(bookBean);
		// The cover is looked up in the book's own storage, chosen by id and csid.
		mStorage = StorageUtil.getStorageInstance((Activity) mContext, bookBean.getId(), bookBean.getBookCsid());
		String cacheFilePath = mStorage.getCachePath("cover.png");
		Bitmap bit = JPEGFileCache.getImage(cacheFilePath, mOptions, mKey, bookBean.isDrm());
		// On a miss the download runs in the background with the same options, cache path, key and
		// DRM flag. On a hit the cover is processed now, on the UI thread.
		if (bit == null) {
			HistoryBookListCoverBitmapDownloadTask task = new HistoryBookListCoverBitmapDownloadTask(
					this, img, progress, position, mOptions, cacheFilePath,
					mKey, bookBean.isDrm());
			task.setUri(uri);
			task.execute();
		} else {
			coverBitmapDownloaded(img, progress, position, bit);
		}
		return view;
	}

	/**
	 * The history date is stored as epoch milliseconds (Util.getCurrentTime); it is shown as the
	 * local date and time. A value that is not a number is shown as it is.
	 */
	private String formatHistoryDate(String historyDate) {
		try {
			Date date = new Date(Long.parseLong(historyDate));
			return DateFormat.getDateFormat(mContext).format(date) + " "
					+ DateFormat.getTimeFormat(mContext).format(date);
		} catch (NumberFormatException e) {
			return historyDate;
		}
	}

	/**
	 * Trims the cover to the book's W:H (1:1.5 by default), scales it to the list size, adds a
	 * shadow and shows it, as DraggableAdapter does for the book list.
	 */
	public void coverBitmapDownloaded(ImageView bookImage,
			ProgressBar progressBar, int historyBookIdx, Bitmap bit) {
		// A failed download arrives as null: the spinner is hidden and the cover is left as it is.
		if (bit == null) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			return;
		}
		BookBean bookBean = (BookBean) bookImage.getTag();
		// The row may have been removed since the cover was requested.
		if (mItems == null || !mItems.contains(bookBean)) {
			return;
		}
		// trim
		int imageW = bit.getWidth();
		int imageH = bit.getHeight();
		float w = 1;
		float h = 1.5f;
		// H and W take the book's own values first and fall back to DivH and DivW; a non-empty
		// value must parse as a float, or parseFloat throws.
		if (bookBean.getH() != null && !bookBean.getH().equals("")) {
			h = Float.parseFloat(bookBean.getH());
		} else if (bookBean.getDivH() != null && !bookBean.getDivH().equals("")) {
			h = Float.parseFloat(bookBean.getDivH());
		}
		if (bookBean.getW() != null && !bookBean.getW().equals("")) {
			w = Float.parseFloat(bookBean.getW());
		} else if (bookBean.getDivW() != null && !bookBean.getDivW().equals("")) {
			w = Float.parseFloat(bookBean.getDivW());
		}
		// W:H calculating
		float wh = w / h;
		int trimX = 0, trimY = 0, trimW = 0, trimH = 0;
		float scale = 0;
		// Landscape (W > H)
		if (wh > 1) {
			// Full width, with the height cut to W:H and centred. Example: W:H 4:3 on a 400 x 400
			// image gives trimH 300 and trimY 200 - 150 = 50; scale is 240 x mDensityRate / 400,
			// 0.6 at rate 1, so the cover is 240 x 180.
			trimX = 0;
			trimW = imageW;
			trimH = (int) (trimW / wh);
			trimY = (int) (imageH / 2 - imageW / wh / 2f);
			scale = (int) (BOOK_IMAGE_WIDTH * mDensityRate) / (float) trimW;
		}
		// Portrait
		else {
			// Full height, with the width cut to W:H and centred. Example: the default 1:1.5 on a
			// 300 x 450 image gives trimW 300 and trimX 150 - 150 = 0; scale is 120 x mDensityRate
			// / 240, 0.5 at rate 1, whatever the image size, so the cover is 150 x 225.
			trimY = 0;
			trimH = imageH;
			trimW = (int) (imageH * wh);
			trimX = (int) (imageW / 2 - imageH * wh / 2f);
			scale = (BOOK_IMAGE_HEIGHT * mDensityRate) / (float) (BOOK_IMAGE_WIDTH);
		}
		// Offset
		if (trimX < 0) {
			// An image narrower than the ratio gives a negative offset; the start is pinned to the
			// edge, and the size is clamped to the image below.
			trimX = 0;
		}
		if (trimY < 0) {
			trimY = 0;
		}
		// Trimming range
		if (trimW > imageW)
			trimW = imageW;
		if (trimH > imageH)
			trimH = imageH;
		// At least one pixel, because createBitmap rejects a width or height of zero.
		if (trimW < 1)
			trimW = 1;
		if (trimH < 1)
			trimH = 1;
		// Trimming
		Bitmap trimBitmap = Bitmap.createBitmap(bit, trimX, trimY, trimW, trimH);
		// Scale
		int dscW = (int) (trimW * scale);
		int dscH = (int) (trimH * scale);
		if (dscW < 1)
			dscW = 1;
		if (dscH < 1)
			dscH = 1;
		Bitmap scaleBitmap = Bitmap.createScaledBitmap(trimBitmap, dscW, dscH, true);

		// add shadow
		int width = scaleBitmap.getWidth();
		int height = scaleBitmap.getHeight();
		// ARGB_4444 keeps an alpha channel, so the blur around the cover can be semi-transparent.
		Bitmap retBitmap = Bitmap.createBitmap(width + SHADOW_MARGIN, height
				+ SHADOW_MARGIN, Bitmap.Config.ARGB_4444);
		Paint p = new Paint();
		// An OUTER blur paints only outside the rectangle, so the shadow surrounds the cover
		// without darkening it; it is drawn at alpha 125 of 255.
		p.setMaskFilter(new BlurMaskFilter(SHADOW_RADIUS, BlurMaskFilter.Blur.OUTER));
		// transparency
		p.setAlpha(125);
		Canvas canvas = new Canvas(retBitmap);
		canvas.drawBitmap(scaleBitmap, SHADOW_RADIUS, SHADOW_RADIUS, null);
		canvas.drawRect(SHADOW_RADIUS, SHADOW_RADIUS, width + SHADOW_RADIUS,
				height + SHADOW_RADIUS, p);

		// Release
		scaleBitmap.recycle();
		trimBitmap.recycle();
		// The incoming bitmap is recycled as well, so the caller must not use it after this call.
		bit.recycle();

		// Update progress display
		progressBar.setVisibility(View.GONE);
		// Update to book image
		bookImage.setImageBitmap(retBitmap);
		bookImage.setVisibility(View.VISIBLE);
		// The bean keeps the finished cover.
		bookBean.setBitmap(retBitmap);
	}

	public void showAlertForDelete(final HistoryBook deleteBook) {
		// AlertDialog builder
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		// 削除ダイアログ
		alertDialogBuilder.setTitle(String.format(AppInfo.getString("util_outer_alert_deletebook_in_booklist_dialogtitle"), deleteBook.getName()));
		alertDialogBuilder.setMessage(R.string.util_outer_alert_confirm_delete);
		alertDialogBuilder.setPositiveButton(R.string.util_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String bookId = deleteBook.getId();
				int bookCsid = deleteBook.getCsid();
				// The history flag is cleared and saved before anything is deleted, since the bulk
				// delete below only removes rows that are out of the history list.
				deleteBook.setIsInHistoryList(false);
				mHistoryBookModel.updateHistoryBook(deleteBook);
				// A book that is still on a shelf keeps its record, bookmarks and files. Any other
				// book is removed completely; the bulk delete takes quoted ids, as the shelf's
				// edit mode passes them, and only removes rows no longer in the history list.
				if (!deleteBook.isInBookShelf()) {
					mHistoryBookModel.deleteHistoryBookFromBookShelf(new String[] { "'" + bookId + "'" },
							new String[] { String.valueOf(bookCsid) });
					mBookmarkModel.deleteBookmarks(bookId, bookCsid);
					mLinkModel.deleteLinks(bookId);
					PageModel.deletePagesByBookId(mContext, bookId);
					mStorage = StorageUtil.getStorageInstance((Activity) mContext, bookId, bookCsid);
					BookUtil.deleteCacheFileOfBook(mStorage, bookId, bookCsid);
				}

				// Only the first row with the same id and csid is removed from the shared list;
				// invalidateViews then redraws the rows from it.
				for (int i = 0; i < mItems.size(); i++) {
					if (bookId.equals(mItems.get(i).getId()) && bookCsid == mItems.get(i).getBookCsid()) {
						mItems.remove(i);
						break;
					}
				}
				HistoryBookListActivity.mListView.invalidateViews();
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.util_no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getItem gives null for a position outside the list, and then false leaves the long press
		// unconsumed; once a book is found, true consumes it even when no history record exists
		// and no dialog shows.
		BookBean bookBean = (BookBean) getItem(position);
		if (bookBean != null) {
			HistoryBook historyBook = mHistoryBookModel.getHistoryBookByBookId(bookBean.getId(), bookBean.getBookCsid());
			if (historyBook != null) {
				showAlertForDelete(historyBook);
			}
			return true;
		}
		return false;
	}
}
