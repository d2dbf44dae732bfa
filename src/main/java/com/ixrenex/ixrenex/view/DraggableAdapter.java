/*
 * Backs a reorderable bookshelf list whose rows live in a static list shared with the activity's
 * list view, so static methods can insert a dragged entry or a blank placeholder at a touched
 * position and remove it again. getView builds each row and either decodes the cover from a local
 * cache or starts a background download that reports back through coverBitmapDownloaded, which
 * crops, scales and shadows the image. The info icon opens a details dialog that reports where the
 * book file is stored and opens the book when its cover is touched. A long press offers deletion,
 * which clears the book's history, bookmarks, links, pages and cached files before dropping its
 * row. mStorage is reassigned for each row built and each dialog shown, so later path lookups and
 * deletes use the storage of the book handled most recently.
 */
package com.ixrenex.ixrenex.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrenex.ixrenex.R;
import com.ixrenex.ixrenex.constants.AppConstants;
import com.ixrenex.ixrenex.activity.BookListActivity;
import com.dalvivo.actibook.component.DisplayInfo;
import com.ixrenex.ixrenex.entity.BookBean;
import com.ixrenex.ixrenex.model.LinkModel;
import com.ixrenex.ixrenex.service.DownloadHelper;
import com.ixrenex.ixrenex.service.asynctask.ListCoverBitmapDownloadTask;
import com.ixrenex.ixrenex.util.BookUtil;
import com.ixrenex.ixrenex.util.StorageUtil;
import com.dalvivo.actibook.api.Viewer;
import com.dalvivo.actibook.api.exception.Viewer_Exception;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.BookmarkModel;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.model.PageModel;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.Util;

import java.util.ArrayList;
import java.util.List;

public class DraggableAdapter extends BaseAdapter implements
		AdapterView.OnItemLongClickListener {

	/**
	 * Sizes below are multiplied by mDensityRate before use; BOOK_IMAGE_WIDTH sets the target
	 * width of landscape covers, and HEIGHT/WIDTH sets the scale of portrait ones.
	 */
	private static final int TXT_DOWNLOAD_STATE_HEIGHT = 25;
	private static final int BOOK_IMAGE_WIDTH = 240;
	private static final int BOOK_IMAGE_HEIGHT = 120;
	private static final int BOOK_IMAGE_MARGIN = 1;
	// create empty entry
	public static View mEmptyView = null;
	// list
	static List<BookBean> mItems = null;
	/**
	 * One shared placeholder instance; removeEmptyEntry matches it through List.remove, which
	 * drops only its first occurrence.
	 */
	private static BookBean mEmptyEntry = new BookBean();
	/**
	 * Returns the shared list itself, so changes made through it show in every adapter.
	 */
	public List<BookBean> getItems() {
		return mItems;
	}

	/**
	 * Replaces the static list for all instances; it must be set before getCount or getView, which
	 * dereference it.
	 */
	public void setList(List<BookBean> list) {
		mItems = list;
	}

	private Context mContext = null;
	private final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	private BitmapFactory.Options mOptions;
	final int SHADOW_RADIUS = 8;// width of shadow
	/**
	 * With a radius of 8 this is 20 pixels, added to both the width and the height of each cover
	 * bitmap so the blur around it fits.
	 */
	final int SHADOW_MARGIN = SHADOW_RADIUS * 2 + 4;// margin image
	private boolean mIsRich = true;
	private Boolean openbook = false;
	private Boolean isSDCard = false;
	private Boolean isBody = false;;
	private SharedPreferences mSharedPreferences;
	private Storage mStorage;
	String mKey;
	private HistoryBookModel mHistoryBookModel;
	private BookmarkModel mBookmarkModel;
	private LinkModel mLinkModel;
	private DisplayInfo mDisplayInfo;
	private float mDensityRate;
	private BookListActivity mBookList;
	private int mBookGroupId;

	/**
	 * The context must be a BookListActivity, since it is cast to one at the end. The device id
	 * kept in mKey is the key passed when reading cached covers.
	 */
	public DraggableAdapter(Activity context, HistoryBookModel historyBookModel, BookmarkModel bookmarkModel, LinkModel linkModel, int bookGroupId) {
		mKey = Util.getDeviceId(context);
		mContext = context;
		mHistoryBookModel = historyBookModel;
		mBookmarkModel = bookmarkModel;
		mLinkModel = linkModel;
		mIsRich = PreferenceManager.getDefaultSharedPreferences(mContext)
				.getBoolean(AppConstants.SP_IS_RICH, true);
		mDisplayInfo = new DisplayInfo(context, 0);
		// Sizes are tuned for a scaled density of 1.5: there the rate is 1 and sizes apply as
		// written, while at 3.0 the rate is 2 and 240 becomes 480.
		mDensityRate = mDisplayInfo.getScaledDensity() / 1.5f;
		mBookGroupId = bookGroupId;
		mBookList = (BookListActivity) context;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	@SuppressLint("NewApi")
	public Object getItem(int position) {
		// An out-of-range position yields null instead of throwing; onItemLongClick relies on this
		// null.
		Object ret = null;
		try {
			ret = mItems.get(position);
		} catch (Exception e) {

		}
		return ret;
	}

	// add document to list
	public static void addEntry(int position) {

		// position counts the list view's header rows, so the list index is position minus
		// headers, clamped to 0..size. With 2 headers and 5 items, position 10 gives index 8, so
		// position becomes 7 and the entry is appended at index 5; position 1 gives index -1, so
		// it becomes 2 and the entry goes to index 0.
		if (mItems.size() < position
				- BookListActivity.mListView.getHeaderViewsCount()) {
			position = mItems.size()
					+ BookListActivity.mListView.getHeaderViewsCount();
		} else if (position
				- BookListActivity.mListView.getHeaderViewsCount() < 0) {
			position = BookListActivity.mListView.getHeaderViewsCount();
		}

		// Inserts the list view's mMoveEntry, then redraws the visible rows so the new slot shows.
		mItems.add(position
				- BookListActivity.mListView.getHeaderViewsCount(),
				BookListActivity.mListView.mMoveEntry);

		BookListActivity.mListView.invalidateViews();
	}

	// add empty entry to list
	public static void addEmptyEntry(int position) {

		// Same clamping as addEntry, inserting the shared placeholder instead.
		if (mItems.size() < position
				- BookListActivity.mListView.getHeaderViewsCount()) {
			position = mItems.size()
					+ BookListActivity.mListView.getHeaderViewsCount();
		} else if (position
				- BookListActivity.mListView.getHeaderViewsCount() < 0) {
			position = BookListActivity.mListView.getHeaderViewsCount();
		}

		mItems.add(position
				- BookListActivity.mListView.getHeaderViewsCount(),
				mEmptyEntry);

		BookListActivity.mListView.invalidateViews();
	}

	// remove empty space
	public static void removeEmptyEntry() {
		// Does not redraw the list; the caller refreshes the view afterwards.
		mItems.remove(mEmptyEntry);
	}


	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids do not identify rows.
		return 0;
	}

	@SuppressLint("Recycle")
	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so each row starts
			// from the layout's defaults.
			BookBean bookBean = mItems.get(position);
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.listitem, parent, false);
			// 本棚タイトル Bookshelf title
			TextView txt = (TextView) view.findViewById(R.id.book_title);
			txt.setText(bookBean.getName());
			txt.setTextColor(Color.BLACK);
			// 表紙画像
			ImageView img = (ImageView) view.findViewById(R.id.bookcover_image);
			ProgressBar progress = (ProgressBar) view
					.findViewById(R.id.ProgressBar);
			// The placeholder row is recognised by this title and keeps its slot while its cover
			// and title are hidden. It has no book behind it, so nothing else is loaded for it.
			if (bookBean.getTitle().equals("Empty entry")) {
				img.setVisibility(View.INVISIBLE);
				txt.setVisibility(View.INVISIBLE);
				progress.setVisibility(View.INVISIBLE);
				return view;
			}
			ImageView img2 = (ImageView) view.findViewById(R.id.list_mImageView);
			// The listener looks up mItems at click time with the captured position, so it shows
			// whatever book occupies that index when tapped.
			img2.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					BookBean bookMessageBean = mItems.get(position);
					HistoryBook bookMessage = new HistoryBook();
					bookMessage.setSortNo(position);
					bookMessage.setBookUrl(bookMessageBean.getBookUrl());
					bookMessage.setTitle(bookMessageBean.getTitle());
					bookMessage.setId(bookMessageBean.getId());
					bookMessage.setCsid(bookMessageBean.getBookCsid());
					bookMessage.setIsDrm(bookMessageBean.isDrm());
					bookMessage.setReaded(mHistoryBookModel.getHistoryBookByBookId(mItems.get(position).getId(), mItems.get(position).getBookCsid()).isReaded());
					showAlertBookMessage(bookMessage);
					openbook = false;
				}
			});

			// A null author is replaced with an empty string so the concatenated URI does not
			// contain the text null.
			if (bookBean.getAuthorString() == null){
				bookBean.setAuthorString("");
			}
				// The download URI is the book URL followed by cover.jpg and then the author
				// string.
				String uri = bookBean.getBookUrl() + "cover.jpg" + bookBean.getAuthorString();

			// The cover view carries its book, since the row's position may change before the cover
			// arrives.
			img.setTag(bookBean);
			mStorage = StorageUtil.getStorageInstance((Activity)mContext, bookBean.getId(), bookBean.getBookCsid());
			String cacheFilePath = mStorage.getCachePath("cover.png");
			// A null result means no usable cached cover, so a background task is started with
			// this adapter and the row's views to report back to.
			Bitmap bit = JPEGFileCache.getImage(cacheFilePath, mOptions, mKey, bookBean.isDrm());
			if (bit == null) {
				ListCoverBitmapDownloadTask task = new ListCoverBitmapDownloadTask(
						this, img, progress, position, mOptions, cacheFilePath,
						mKey, bookBean.isDrm());
				task.setUri(uri);
				task.execute();
			} else {
				// A cached cover is processed only when the image view holds no drawable yet.
				if (img.getDrawable() == null) {
					coverBitmapDownloaded(img, progress, position, bit);
				}
			}
			// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888; these options are
			// passed to later decodes and download tasks.
			mOptions = new BitmapFactory.Options();
			mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			mOptions.inPurgeable = true;
			// Displays a icon for new books
			if (!mHistoryBookModel
					.getHistoryBookByBookId(mItems.get(position).getId(),
							mItems.get(position).getBookCsid()).isReaded()) {
				ImageView noCacheIcon = (ImageView) view
						.findViewById(R.id.newicon);
				noCacheIcon.setVisibility(View.VISIBLE);
			}
			// Books whose history record lacks download mode show the no-cache icon.
			if (!mHistoryBookModel.getHistoryBookByBookId(mItems.get(position).getId(), mItems.get(position).getBookCsid()).isHavingDownloadMode()) {
				ImageView noCacheIcon = (ImageView) view
						.findViewById(R.id.nocacheicon);
				noCacheIcon.setVisibility(View.VISIBLE);
			}
			return view;
	}

	/**
	 * A null bitmap only hides the progress bar. Otherwise the book is read from the image view's
	 * tag, the cover is cropped to the book's width-to-height ratio, scaled, given a blurred
	 * shadow and shown, and the result is stored on the bean.
	 */
	public void coverBitmapDownloaded(ImageView bookImage,
			ProgressBar progressBar, int historyBookIdx, Bitmap bit) {
		if (bit == null) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		} else {
			// trim
			int imageW = bit.getWidth();
			int imageH = bit.getHeight();
			// Without size fields the ratio defaults to 1:1.5 portrait; the W and H fields win
			// over DivW and DivH, and a non-numeric value throws NumberFormatException.
			float w = 1;
			float h = 1.5f;

			if(mItems != null && mItems.size() != 0){
			BookBean bookBean = (BookBean) bookImage.getTag();

			if (!bookBean.getH().equals("")) {
				h = Float.parseFloat(bookBean.getH());
			}else if(!"".equals(bookBean.getDivH())){
				h = Float.parseFloat(bookBean.getDivH());
			}
			if (!bookBean.getW().equals("")) {
				w = Float.parseFloat(bookBean.getW());
			}else if(!"".equals(bookBean.getDivW())){
				w = Float.parseFloat(bookBean.getDivW());
			}
			// W:H calculating
			float wh = w / h;
			int trimX = 0, trimY = 0, trimW = 0, trimH = 0;
			float scale = 0;
			// Landscape (W > H)
			if (wh > 1) {
				trimX = 0;
				trimW = imageW;
				trimH = (int) (trimW / wh);
				trimY = (int) (imageH / 2 - imageW / wh / 2f);
				scale = (int) (BOOK_IMAGE_WIDTH * mDensityRate) / (float) trimW;
			}
			// Portrait
			else {
				trimY = 0;
				trimH = imageH;
				trimW = (int) (imageH * wh);
				trimX = (int) (imageW / 2 - imageH * wh / 2f);
				scale = (BOOK_IMAGE_HEIGHT * mDensityRate)
						/ (float) (BOOK_IMAGE_WIDTH);
			}
			// Offset
			if (trimX < 0) {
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
			if (trimW < 1)
				trimW = 1;
			if (trimH < 1)
				trimH = 1;
			// Trimming
			Bitmap trimBitmap = Bitmap.createBitmap(bit, trimX, trimY, trimW,
					trimH);
			// Scale
			int dscW = (int) (trimW * scale);
			int dscH = (int) (trimH * scale);
			// Tiny crops with a small scale could round to 0, which createScaledBitmap also
			// rejects.
			if (dscW < 1)
				dscW = 1;
			if (dscH < 1)
				dscH = 1;
			Bitmap scaleBitmap = Bitmap.createScaledBitmap(trimBitmap, dscW, dscH, true);

			// add shadow
			int width = scaleBitmap.getWidth();
			int height = scaleBitmap.getHeight();

			// ARGB_4444 keeps an alpha channel, so the margin around the cover stays transparent
			// except for the shadow.
			Bitmap dst0 = Bitmap.createBitmap(width + SHADOW_MARGIN, height
					+ SHADOW_MARGIN, Bitmap.Config.ARGB_4444);
			Paint p = new Paint();
			BlurMaskFilter blurMask0 = new BlurMaskFilter(SHADOW_RADIUS,
					BlurMaskFilter.Blur.OUTER);
			p.setMaskFilter(blurMask0);
			// transparency
			p.setAlpha(125);
			Canvas canvas = new Canvas(dst0);
			// The cover sits 8 pixels in from the top-left corner, leaving 12 on the right and
			// bottom. The OUTER blur paints only outside the rectangle at about half opacity, so
			// the shadow surrounds the cover without covering it.
			canvas.drawBitmap(scaleBitmap, SHADOW_RADIUS, SHADOW_RADIUS, null);
			canvas.drawRect(SHADOW_RADIUS, SHADOW_RADIUS, width + SHADOW_RADIUS,
					height + SHADOW_RADIUS, p);

			Bitmap retBitmap = dst0;

			// Release
			scaleBitmap.recycle();
			trimBitmap.recycle();
			bit.recycle();

			// Update progress display
			progressBar.setVisibility(View.GONE);
			// Update to book image
			bookImage.setImageBitmap(retBitmap);
			bookImage.setBackgroundDrawable(null);
			bookImage.setVisibility(View.VISIBLE);
			bookBean.setBitmap(retBitmap);
		}
		}
	}

	/**
	 * Wrap-content size with a top margin of 5 + 1*rate and a bottom margin of 25*rate, so at rate
	 * 2 that is 7 and 50 pixels.
	 */
	private ViewGroup.LayoutParams createBookImageParamWC() {

		// setting parameters of book cover
		ViewGroup.LayoutParams ret0 = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		((RelativeLayout.LayoutParams) ret0).setMargins(0, 5
				+ (int) (BOOK_IMAGE_MARGIN * mDensityRate), 0,
				(int) (TXT_DOWNLOAD_STATE_HEIGHT * mDensityRate));

		return ret0;
	}

	/**
	 * On confirmation the book's shelf entry, bookmarks, links and pages are deleted, then its
	 * cached files, and finally its first matching row is removed and the list redrawn.
	 */
	public void showAlertForDelete(final HistoryBook deleteBook) {
		// AlertDialog builder
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				mContext);
		// set title
		// 削除ダイアログ
		alertDialogBuilder.setTitle(String.format(AppInfo.getString("util_outer_alert_deletebook_in_booklist_dialogtitle"), deleteBook.getName()));
		// set message
		alertDialogBuilder.setMessage(R.string.util_outer_alert_confirm_delete);
		alertDialogBuilder.setPositiveButton(R.string.util_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String bookId = deleteBook.getId();
				int bookCsid = deleteBook.getCsid();
				mHistoryBookModel.deleteHistoryBookFromBookShelf(deleteBook, mBookGroupId);
				mBookmarkModel.deleteBookmarks(deleteBook.getId(), deleteBook.getCsid());
				mLinkModel.deleteLinks(deleteBook.getId());
				PageModel.deletePagesByBookId(mContext, bookId);
				// A book still in the history list keeps its record, reset to unread, off the
				// shelf and with no downloaded files; any other book has its cache deleted
				// outright.
				if (deleteBook.isInHistoryList()) {
					BookUtil.deleteCacheFileOfBookFromBookShelf(mStorage, deleteBook.getId(), deleteBook.getCsid());
					deleteBook.setReaded(false);
					deleteBook.setIsInBookShelf(false);
					deleteBook.setDownloadedFileCount("0");
					deleteBook.setDownloadCompleted(false);
					mHistoryBookModel.updateHistoryBook(deleteBook);
				} else {
					BookUtil.deleteCacheFileOfBook(mStorage, bookId, bookCsid);
				}
			 
				for (int i = 0; i < mItems.size(); i++) {
					// Rows match on both id and csid; only the first match is removed.
					if (bookId.equals(mItems.get(i).getId()) && bookCsid == mItems.get(i).getBookCsid()) {
						mItems.remove(i);
						break;
					}
				}

				BookListActivity.mListView.invalidateViews();
			}
		});
		// The No button does nothing itself; AlertDialog buttons dismiss the dialog on their own.
		alertDialogBuilder.setNegativeButton(R.string.util_no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// set dialog message
		alertDialogBuilder.setCancelable(true);
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}

	
	// showing message. title of book ,location for storage.image of book cover
	private void showAlertBookMessage(final HistoryBook hBook) {
		// AlertDialog builder
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				mContext);
		// set dialog message
		final View bookmessageView = LayoutInflater.from(mContext).inflate(R.layout.bookinfo, null);

		final TextView bookname = (TextView) bookmessageView
				.findViewById(R.id.bookname);
		final TextView booksave = (TextView) bookmessageView
				.findViewById(R.id.booksave);
		final ImageView imageView1 = (ImageView) bookmessageView
				.findViewById(R.id.imageView1);
		// mStorage now points at this book, and both file-path helpers below read it.
		mStorage = StorageUtil.getStorageInstance(
				(Activity)mContext, hBook.getId(), hBook.getCsid());
		String cacheFilePath = mStorage.getCachePath("cover.png");
		final ImageView imageView2 = (ImageView) bookmessageView
				.findViewById(R.id.imageView2);

		bookname.setText(hBook.getTitle());
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The location remembered in preferences is checked first through the primary cache path,
		// and the other through the retry path, which is only checked when the first finds
		// nothing. The results go into fields, so the touch handler below reads the flags from the
		// latest dialog.
		Boolean isSetSDCard = mSharedPreferences.getBoolean(AppConstants.SP_IS_SD_CARD, false);
			if(isSetSDCard == true){
				isSDCard = FileCache.isExists(getBookFilePath(hBook.getId()));
				if(isSDCard  == false){
					isBody = FileCache.isExists(getBookFilePathRetry(hBook.getId(), hBook.getCsid()));
				}else{
					isBody = false;
				}
			}else{
				isBody = FileCache.isExists(getBookFilePath(hBook.getId()));
				if(isBody  == false){
					isSDCard = FileCache.isExists(getBookFilePathRetry(hBook.getId(), hBook.getCsid()));
				}else{
					isSDCard = false;
				}
			}
					String saveLocation;
					// 書籍の保存場所：
					// SD
					if (isSDCard == true) {
						saveLocation = "SD";
					// 本体
					} else if (isBody == true) {
						saveLocation = AppInfo.getString("outer_alert_reality");
					// 不明
					} else {
						saveLocation = AppInfo.getString("outer_alert_unkowon_save_location");
					}
					booksave.setText(AppInfo.getString("outer_alert_save_in") + saveLocation);

		// The cover shown in the dialog is decoded from the same cache file the row uses.
		Bitmap bit = JPEGFileCache.getImage(cacheFilePath, mOptions, mKey,
				hBook.isDrm());
		if (bit != null) {
			imageView1.setImageBitmap(bit);
		}
		alertDialogBuilder.setView(bookmessageView);
		// set dialog message
		alertDialogBuilder.setCancelable(true);
		// create alert dialog
		final AlertDialog alertDialog = alertDialogBuilder.create();
		//Show dialog box translucently
		alertDialog.getWindow().getAttributes().alpha = 0.7f;
		// show it
		alertDialog.show();
		// Touching the cover saves the location found back into preferences so the next lookup
		// starts there, asks the activity to open the book's current history record and closes the
		// dialog. Returning false leaves the event for other handlers.
		imageView1.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isBody) {
					mSharedPreferences.edit()
					.putBoolean(AppConstants.SP_IS_SD_CARD, false).commit();
				}
				if (isSDCard) {
						mSharedPreferences.edit()
						.putBoolean(AppConstants.SP_IS_SD_CARD, true).commit();
				}
				mBookList.onBookImageClicked(mHistoryBookModel.getHistoryBookByBookId(hBook.getId(), hBook.getCsid()));
				alertDialog.cancel();
				return false;
			}
		});
		// This second image only closes the dialog.
		imageView2.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				alertDialog.cancel();
				return false;
			}

		});
		alertDialog.setCanceledOnTouchOutside(true);
	}

	
	/**
	 * The path comes from the current mStorage, so it refers to the book whose storage was set
	 * most recently.
	 */
	private final String getBookFilePath(final String bookId) {
		return mStorage.getCachePath(AppConstants.XML_NAME_BOOK);
	}

	private final String getBookFilePathRetry(final String bookId, final int bookCsid) {
		return mStorage.getCachePathRetry(bookId, bookCsid, AppConstants.XML_NAME_BOOK);
	}

	/**
	 * Marks the book as in the history list before opening it, then configures the viewer from the
	 * book's fields, the rich and spread preferences and the current storage directory.
	 */
	private void transitionToViewer(HistoryBook historyBook) {
		// Updating the status is to show
		if (!historyBook.isInHistoryList()) {
			historyBook.setIsInHistoryList(true);
			mHistoryBookModel.updateHistoryBook(historyBook);
		}

		Viewer viewer = new Viewer((Activity) mContext);
		if (mIsRich) {
			// Turn style 1 is used when the rich preference is on, 2 otherwise; the preference is
			// read once in the constructor.
			viewer.setTurnStyle(1);
		} else {
			viewer.setTurnStyle(2);
		}

		viewer.setBookUrl(historyBook.getBookUrl());
		viewer.setUserID(historyBook.getUserID());
		viewer.setUserGroupID(historyBook.getUserGroupID());
		viewer.setBookId(historyBook.getId());
		viewer.setBookCsid(historyBook.getCsid());
		viewer.setAuthorString(historyBook.getAuthorString());
		viewer.setIsDrm(historyBook.isDrm());
		viewer.setDownloadCompleted(historyBook.getIsDownloadCompleted());

		// spread
		boolean isSpread = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(AppConstants.SP_IS_SPREAD, false);
		viewer.setIsSpread(isSpread);
		viewer.setBookPath(mStorage.getCacheDir());
		// View mode 3 applies to books with download mode and 5 to the rest.
		if (historyBook.isHavingDownloadMode()) {
			viewer.setViewMode(3);
		} else {
			viewer.setViewMode(5);
		}

	    // The listener is passed by class name, not as an instance.
	    viewer.setDownloadProcessListener(DownloadHelper.class.getName());

		// A viewer start failure is only printed; nothing is shown to the user.
		try {
			viewer.start();
		} catch (Viewer_Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false for an out-of-range position so the long press is not consumed; otherwise it
	 * returns true whether or not a shelf record in this group matched.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		BookBean bookBean = (BookBean) getItem(position);
		if(bookBean != null) {
			ArrayList<HistoryBook> historyBooks = mHistoryBookModel.getHistoryBooksInBookShelf(mBookGroupId);
			for (HistoryBook historyBook : historyBooks) {
				// A shelf record matches only when both id and csid equal the row's book; the
				// first match gets the delete dialog.
				if (historyBook.getId().equals(bookBean.getId()) && historyBook.getCsid() == bookBean.getBookCsid()) {
					showAlertForDelete(historyBook);
					break;
				}
			}
			return true;
		}
		return false;
	}
}
