/*
 * Shows one of three book shelves as a scrolling grid of covers and lets the user open, reorder,
 * regroup or delete books. The books of group mBookGroupId come from HistoryBookModel into
 * mHistoryBooks. initBookShelf builds one DraggableRelativeLayout cell per book into
 * mDraggableRLList, keeping the same index as mHistoryBooks, and queues a CoverBitmapDownloadTask
 * whose result comes back through coverBitmapDownloaded. setBookPosition must follow each build to
 * place the cells, and every rebuild (search, shelf turn, rotation, resume, delete) repeats that
 * pair. Edit mode keeps selected books as "id,csid" strings in mSelectedBooks; dragging renumbers
 * the cells' sort numbers and persists them. Tapping a book runs server and XML checks on a worker
 * thread, which reports back through mHandler by opening the Viewer or showing a dialog.
 */
package com.ixrenex.ixrenex.activity.bookshelf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrenex.ixrenex.R;
import com.ixrenex.ixrenex.constants.AppConstants;
import com.ixrenex.ixrenex.activity.BookGroupListActivity;
import com.ixrenex.ixrenex.activity.BookListActivity;
import com.ixrenex.ixrenex.activity.BookRegisterTopActivity;
import com.ixrenex.ixrenex.activity.ConfigActivity;
import com.ixrenex.ixrenex.activity.HistoryBookListActivity;
import com.dalvivo.actibook.component.DisplayInfo;
import com.ixrenex.ixrenex.model.BookGroupModel;
import com.ixrenex.ixrenex.model.LinkModel;
import com.ixrenex.ixrenex.service.CollectiveFileDownloader;
import com.ixrenex.ixrenex.service.DownloadHelper;
import com.ixrenex.ixrenex.service.asynctask.CoverBitmapDownloadTask;
import com.ixrenex.ixrenex.service.interfaces.BookDownloadable;
import com.ixrenex.ixrenex.util.BookReloadConfirmable;
import com.ixrenex.ixrenex.util.BookReloadResult;
import com.ixrenex.ixrenex.util.BookUtil;
import com.ixrenex.ixrenex.util.StorageUtil;
import com.ixrenex.ixrenex.view.ReflectImageView;
import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.activity.LinkListActivity;
import com.dalvivo.actibook.api.Viewer;
import com.dalvivo.actibook.api.exception.Viewer_Exception;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.BookmarkModel;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.model.PageModel;
import com.dalvivo.actibook.service.asynctask.SystemFileDownloadTask;
import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.SystemFileDownloadable;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.Util;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;

import java.io.File;
import java.util.ArrayList;

/**
 * The Class BookShelfActivity.
 */
@SuppressWarnings("deprecation")
public class BookShelfActivity extends ActiBookBaseActivity implements
		SystemFileDownloadable, BookDownloadable, BookReloadConfirmable {
	
	/** mStorage. */
	private Storage mStorage;
	
	/** The Constant SCROLL_DOWN_AREA_HEIGHT. */
	private static final int SCROLL_DOWN_AREA_HEIGHT = 150;
	
	/** The Constant SCROLL_UP_AREA_HEIGHT. */
	private static final int SCROLL_UP_AREA_HEIGHT = 250;
	
	/** The Constant WC. */
	private static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	
	/** The density rate. */
	private float mDensityRate;
	
	/** The Constant ANDROID_DEVICE. */
	private static final String ANDROID_DEVICE = "1";
	
	/** The Constant BOOK_SHELF_FLING_ANGLE. */
	private static final int BOOK_SHELF_FLING_ANGLE = 30;
	
	/** The Constant DELETE_BUTTON_PORTRAIT_WIDTH_RATIO. */
	private static final float DELETE_BUTTON_PORTRAIT_WIDTH_RATIO = 0.2f;

	/** The Constant DELETE_BUTTON_LANDSCAPE_WIDTH_RATIO. */
	private static final float DELETE_BUTTON_LANDSCAPE_WIDTH_RATIO = 0.2f;
	
	/** The getDownloadProgressBarHeight is [DOWNLOAD_PROGRESS_BAR_HEIGHT] * [mDensityRate]. */
	public static final int DOWNLOAD_PROGRESS_BAR_HEIGHT = 10;
	
	/** The handler. */
	private static Handler mHandler = new Handler();

	/** The Constant LAYOUT_ID_BOOK_IMAGE. */
	public static final int LAYOUT_ID_BOOK_IMAGE = 1;

	/** The Constant LAYOUT_ID_DOWNLOAD_PROGRESS_BAR. */
	private static final int LAYOUT_ID_DOWNLOAD_PROGRESS_BAR = 2;

	/** The login URL for csid 1. */
	private final String LOGIN_URL_JAPAN = "https://www.actibook.net/src/authentication.php";
	
	/** The login URL for csid 2. */
	private final String LOGIN_URL_TAIWAN = "https://tw.actibook.net/src/authentication.php";
	
	/** The login URL for csid 3. */
	private final String LOGIN_URL_SINGAPORE = "https://en.actibook.net/src/authentication.php";
	
	/** The login URL for csid 4. */
	private final String LOGIN_URL_CHINA = "https://cn.actibook.net/src/authentication.php";
	
	/** The mBackGroundDrawable. */
	private Drawable mBackGroundDrawable;
	/** The scroll amount while dragging a book near the edge. */
	private int SCROLLING_SIZE = 30;

	/** mBookGroup id. */
	private int mBookGroupId;
	/** The mHistoryBooks. */
	private ArrayList<HistoryBook> mHistoryBooks;

	/** The mBook. */
	private Book mBook;

	/** The mHistoryBookModel. */
	private HistoryBookModel mHistoryBookModel;

	/** The mBookmarkModel. */
	private BookmarkModel mBookmarkModel;
	
	/** The mLinkModel. */
	private LinkModel mLinkModel;
	
	/** The mSharedPreferences. */
	private SharedPreferences mSharedPreferences;

	/** The mKey. */
	private String mKey;

	/**
	 * These are the three shelf group ids, 0 to 2. turnRightBookShelf stops at ID_BOOKGROUP1 and
	 * turnLeftBookShelf stops at ID_BOOKGROUP3, so mBookGroupId stays inside that range when the
	 * user flings.
	 */
	private int ID_BOOKGROUP1 = 0;
	private int ID_BOOKGROUP2 = 1;
	private int ID_BOOKGROUP3 = 2;
	/** The MAX_BOOKGROUP_NUMBER. */
	private int MAX_BOOKGROUP_NUMBER = 3;

	/** The ID_BOOKDELETE_ICON. */
	private int ID_BOOKDELETE_ICON = 10;

	/** The DisplayInfo. */
	private DisplayInfo mDisplayInfo;

	/** The mBookShelfLandscapeCellWidth. */
	private int mBookShelfLandscapeCellWidth;

	/** The mBookShelfPortraitCellWidth. */
	private int mBookShelfPortraitCellWidth;

	/** The bookshelf view. */
	private AbsoluteLayout mBookShelfGrid;

	/** The bookshelf move view. */
	private AbsoluteLayout mBookShelfMoveGrid;

	/** The mIsRich. */
	private boolean mIsRich = true;
	
	/** The bitmap options for cover images. */
	private BitmapFactory.Options mOpt;

	/** The mIsEditMode. */
	private boolean mIsEditMode = false;
	
	/** The mIsLongClick. */
	private boolean mIsLongClick = false;
	
	/** The mIsLongClickEnded. */
	private boolean mIsLongClickEnded = false;
	
	/** The mDownloadBookId. */
	private String mDownloadBookId;

	/** The mOverLayBookImage. */
	private ImageView mOverLayBookImage;

	/** The mEditModeDraggableView. */
	private AbsoluteLayout mEditModeDraggableView;

	/** The move. */
	private ImageView move;
	
	/** The delete. */
	private ImageView delete;

	/** The bookParser. */
	private BookXMLParser bookParser = new BookXMLParser();

	/** The mIsThreadRunning. */
	private volatile boolean mIsThreadRunning = false;

	/** isShowAlertFlag. */
	private boolean isShowAlertFlag = false;

	/** The id of the book being dragged. */
	private String mMoveBookId = "";

	/** The mIsShowStandByImage. */
	protected boolean mIsShowStandByImage = false;

	/** The mHistoryBook for BookReloadConfirmed. */
	private HistoryBook mHistoryBookForReloadConfirmed;

	/** The mIsEditModeAnimation. */
	protected boolean mIsEditModeAnimation;

	/** The mEditModeToolBar. */
	private View mEditModeToolBar;

	/** The mEditModeView. */
	private View mEditModeView;

	/** The mEditModeIcon. */
	private ImageView[] mEditModeIcon = new ImageView[MAX_BOOKGROUP_NUMBER+1];

	/** The mEditModeIconSelected. */
	private ImageView[] mEditModeIconSelected = new ImageView[MAX_BOOKGROUP_NUMBER+1];
	
	/** The mEditModeIconBase. */
	private RelativeLayout[] mEditModeIconBase = new RelativeLayout[MAX_BOOKGROUP_NUMBER+1];

	/** The mIsBookShelfTranslateAnim. */
	private boolean mIsBookShelfTranslateAnim = false;

	/** The mEditModeIconId. */
	private int[] mEditModeIconId = new int[MAX_BOOKGROUP_NUMBER+1];

	/** The mIsOnPause. */
	private boolean mIsOnPause = false;

	/** The mCoverBitmapDownloadManager. */
	HttpDownloadManager mCoverBitmapDownloadManager = new HttpDownloadManager();

	/** The DRLList */
	private ArrayList<DraggableRelativeLayout> mDraggableRLList;
	
	/** The call mIsTurning */
	private boolean mIsTurning = false;

	/** The mIsBookMoving. */
	private boolean mIsBookMoving = false;

	/** The mIsSelected. */
	private boolean mIsSelected = false;

	/** The mIsClicked. */
	private boolean mIsClicked;

	/** The mSelectedBooks. */
	private ArrayList<String> mSelectedBooks = new ArrayList<String>();
	
	/** The group id the selected books are moved to. */
	private int moveGroupId = -1;

	/**
	 * The layout ratios below are parsed from string resources in onCreate, one value for portrait
	 * and one for landscape. The getter methods pick between them with isPortrait(). The shelf's
	 * left margin is the screen width times this ratio, so a ratio of 0.05 on a 1080 px wide
	 * screen gives a margin of 54 px.
	 */
	private float BOOK_SHELF_PORTRAIT_MARGIN_LEFT_RATIO;
	private float BOOK_SHELF_LANDSCAPE_MARGIN_LEFT_RATIO;

	/**
	 * Row height is the screen width times this ratio, not the height. getBookShelfCellHeight uses
	 * it for background rows, cell positions and every size derived from the cell height.
	 */
	private float BOOK_SHELF_CELL_PORTRAIT_HEIGHT_RATIO;
	private float BOOK_SHELF_CELL_LANDSCAPE_HEIGHT_RATIO;

	/**
	 * This share of the usable shelf width (screen width minus both shelf margins) is then divided
	 * by the column count, which gives the left margin of a cover inside its cell.
	 */
	private float BOOK_IMAGE_PORTRAIT_MARGIN_LEFT_RATIO;
	private float BOOK_IMAGE_LANDSCAPE_MARGIN_LEFT_RATIO;

	/**
	 * This is multiplied by the cell height to get the top offset that getBookPositionByIdx adds
	 * to every row.
	 */
	private float BOOK_IMAGE_PORTRAIT_MARGIN_TOP_RATIO;
	private float BOOK_IMAGE_LANDSCAPE_MARGIN_TOP_RATIO;

	/**
	 * This share of the usable width is divided by the column count to give the target cover width
	 * that the crop-and-scale code fits covers into.
	 */
	private float BOOK_IMAGE_PORTRAIT_WIDTH_RATIO;
	private float BOOK_IMAGE_LANDSCAPE_WIDTH_RATIO;

	/**
	 * This is multiplied by the cell height to give the target cover height. Covers for tall pages
	 * are scaled to this height.
	 */
	private float BOOK_IMAGE_PORTRAIT_HEIGHT_RATIO;
	private float BOOK_IMAGE_LANDSCAPE_HEIGHT_RATIO;

	/**
	 * One value is used for both orientations. It sets the bottom margin under each cover and
	 * raises the loading spinner by the same amount.
	 */
	private float TXT_DOWNLOAD_STATE_HEIGHT_RATIO;

	/**
	 * Set by the gesture detector's onScroll and by a non-drag move lasting 500 ms. It is cleared
	 * on ACTION_UP in the scroll view and at the end of a cover click. While it is true, a long
	 * press does not open edit mode and a tap does not open or select a book.
	 */
	protected boolean mIsScrolling = false;

	/**
	 * Set to false once a press lasts 200 ms and becomes a drag. The next onClick sees false, sets
	 * it back to true and returns early, so releasing a dragged cover does not also open the book.
	 */
	protected boolean mIsBookMovingEnd = true;

	/**
	 * All lists every book of the group. SearchResult lists only the books matching
	 * mSearchWordInBookShelf. Edit mode can only be opened in All, and dropping a dragged book in
	 * SearchResult does not snap it back or save it.
	 */
	private enum ShowRange {All, SearchResult};
	private ShowRange mShowRange = ShowRange.All;
	/**
	 * onCreate turns a null extra into "", so later trim() and equals calls never see null.
	 * mSearchWordOnWeb is only passed on to the other screens this activity starts.
	 */
	private String mSearchWordInBookShelf = "";
	private String mSearchWordOnWeb = "";
	/**
	 * Kept so onPause can dismiss a delete confirmation that is still showing, since a dialog left
	 * open when the activity goes away leaks its window.
	 */
	AlertDialog alertDeleteDialog = null;
	/**
	 * Static. onResume decodes it and onPause recycles it. createBmpWithNewIcon draws it, so that
	 * method only works between those two callbacks.
	 */
	private static Bitmap mNewIcon = null;
	/**
	 * Set from the group-list result. When it is true, onResume keeps edit mode, initBookShelf
	 * reopens the edit toolbar, and a shelf turn leaves the toolbar open.
	 */
	private boolean mEditModeViewStatus = false;
	/**
	 * Set when the move button opens the group list, so that onPause keeps mSelectedBooks for
	 * initBookShelf to move into the chosen group. onStart sets it back to false.
	 */
	protected boolean mIsChangeGroup = false;

	/**
	 * Holds the vertical scroll offset taken just before a shelf turn. initBookShelf scrolls the
	 * new shelf to it once and then sets it back to 0.
	 */
	private int mBookShelfScrollDeltaY;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getRunningTasks(1) returns the current task. Its base activity and activity count decide
		// below whether this launch closes itself.
		ActivityManager am = (ActivityManager) BookShelfActivity.this.getSystemService(Context.ACTIVITY_SERVICE);
		String baseActivityName = am.getRunningTasks(1).get(0).baseActivity.getClassName();

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		CollectiveFileDownloader.setSdkVersion(Build.VERSION.SDK_INT);

		mKey = Util.getDeviceId(this);

		Intent intent = getIntent();
		mDownloadBookId = intent.getStringExtra(AppConstants.EXTRA_DOWNLOAD_BOOK_ID);
		isShowAlertFlag = intent.getBooleanExtra(AppConstants.EXTRA_IS_SHOW_ALERT, true);

		// The default is the field's current value, which is 0 on a fresh instance, so the first
		// shelf is shown when no group is passed.
		mBookGroupId = intent.getIntExtra("book_group_id", mBookGroupId);

		mIsEditMode = intent.getBooleanExtra("isEditMode",false);

		// When no CalledClass extra is present and the task was started by one of the two list
		// screens or by this shelf, this instance finishes if the task already holds more than one
		// activity.
		if(intent.getStringExtra("CalledClass") == null
				&& (baseActivityName.equals(BookListActivity.class.getName())
				|| baseActivityName.equals(HistoryBookListActivity.class.getName())
				|| baseActivityName.equals(BookShelfActivity.class.getName()))) {
			if(am.getRunningTasks(1).get(0).numActivities != 1) {
				finish();
			}
		}

		// mIsEditMode is already true at this point, so the guard in setEditModeVisibleAnimation
		// skips its body. Edit mode actually appears because setEditModeLayout reads the flag when
		// the shelf is built.
		if(mIsEditMode){
			setEditModeVisibleAnimation();
		}
		// With no EXTRA_IS_SHOW_ALL extra the whole group is shown.
		boolean isShowAll = intent.getBooleanExtra(AppConstants.EXTRA_IS_SHOW_ALL, true);
		if (isShowAll) {
			mShowRange = ShowRange.All;
		} else {
			mShowRange = ShowRange.SearchResult;
		}
		// Both search words are turned from null into "" here. initBookShelf calls trim() on the
		// shelf word and would fail on null.
		mSearchWordInBookShelf = intent.getStringExtra("searchWordInBookShelf");
		if (mSearchWordInBookShelf == null) {
			mSearchWordInBookShelf = "";
		}
		mSearchWordOnWeb = intent.getStringExtra("searchWord");
		if (mSearchWordOnWeb == null) {
			mSearchWordOnWeb = "";
		}

		// Every layout ratio is parsed from a string resource. A resource that is not a number
		// throws NumberFormatException, and onCreate fails.
		BOOK_SHELF_PORTRAIT_MARGIN_LEFT_RATIO = Float.parseFloat(getResources().getString(R.string.book_shelf_portrait_margin_left_ratio));
		BOOK_SHELF_LANDSCAPE_MARGIN_LEFT_RATIO = Float.parseFloat(getResources().getString(R.string.book_shelf_landscape_margin_left_ratio));
		BOOK_SHELF_CELL_PORTRAIT_HEIGHT_RATIO = Float.parseFloat(getResources().getString(R.string.book_shelf_cell_portrait_height_ratio));
		BOOK_SHELF_CELL_LANDSCAPE_HEIGHT_RATIO = Float.parseFloat(getResources().getString(R.string.book_shelf_cell_landscape_height_ratio));

		BOOK_IMAGE_PORTRAIT_MARGIN_LEFT_RATIO = Float.parseFloat(getResources().getString(R.string.book_image_portrait_margin_left_ratio));
		BOOK_IMAGE_LANDSCAPE_MARGIN_LEFT_RATIO = Float.parseFloat(getResources().getString(R.string.book_image_landscape_margin_left_ratio));

		BOOK_IMAGE_PORTRAIT_MARGIN_TOP_RATIO = Float.parseFloat(getResources().getString(R.string.book_image_portrait_margin_top_ratio));
		BOOK_IMAGE_LANDSCAPE_MARGIN_TOP_RATIO = Float.parseFloat(getResources().getString(R.string.book_image_landscape_margin_top_ratio));

		BOOK_IMAGE_PORTRAIT_WIDTH_RATIO = Float.parseFloat(getResources().getString(R.string.book_image_portrait_width_ratio));
		BOOK_IMAGE_PORTRAIT_HEIGHT_RATIO = Float.parseFloat(getResources().getString(R.string.book_image_portrait_hight_ratio));
		BOOK_IMAGE_LANDSCAPE_WIDTH_RATIO = Float.parseFloat(getResources().getString(R.string.book_image_landscape_width_ratio));
		BOOK_IMAGE_LANDSCAPE_HEIGHT_RATIO = Float.parseFloat(getResources().getString(R.string.book_image_landscape_hight_ratio));
		TXT_DOWNLOAD_STATE_HEIGHT_RATIO = Float.parseFloat(getResources().getString(R.string.txt_download_state_hight_ratio));

		// Writes SP_IS_RICH as true if it has never been stored. onBookImageClicked and
		// showServerContentsNotFoundDialog read it with true as their default as well.
		initSharedPreferences();
	}

	@Override
	public void onStart() {
		Log.d("junban", "BS_onStart");
		super.onStart();
		System.gc();
		// This first storage uses the book path from the intent and csid 1. Each method that
		// handles a particular book later replaces mStorage with that book's own instance.
		mStorage = StorageUtil.getStorageInstance(this, getIntent().getStringExtra(AppConstants.EXTRA_BOOK_PATH), 1);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		 // Stops the media player that LinkListActivity holds statically, so its playback does not
		 // carry on over the shelf.
		 if(LinkListActivity.mMP != null){
		 	LinkListActivity.mMP.stop();
		 }
		// Rebuilt on every start so that the widths used by all the layout getters match the
		// current orientation.
		mDisplayInfo = new DisplayInfo(this, 0.0f);
		// Fixed at 1. getDownloadProgressBarHeight therefore returns exactly 10 px, and the
		// tall-page branch of the cover scaling is not density-scaled.
		mDensityRate = 1;
		// A group move requested before the last pause has already been applied, or will be
		// applied, by the rebuild in onResume. Clearing the flag here means the next pause clears
		// the selection again.
		mIsChangeGroup = false;
		// After onPause the shelf is rebuilt once, in onResume.
		if (!mIsOnPause) {
			// initBookShelf creates the cells and mDraggableRLList. setBookPosition places those
			// cells, so it must run after initBookShelf.
			initBookShelf();
			setBookPosition();
		}
	}

	@Override
	public void onResume() {
		Log.d("ev","onResume");
		super.onResume();
		
		// Keeps the keyboard closed when the screen returns, even if the search box had focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The standby screen is still up because the book never opened. onStart is called again,
		// but it only rebuilds when mIsOnPause is false. hideStandByImage posts the switch back to
		// the shelf and clears mIsClicked.
		if(mIsShowStandByImage){
			onStart();
			hideStandByImage();
			Log.d("ev","onResume");
		}

		// onPause tore every view down, so the shelf is rebuilt here exactly once. Edit mode
		// survives only when the group list asked for it. mIsOnPause is cleared last; until then
		// coverBitmapDownloaded and transitionToViewer ignore their input.
		if (mIsOnPause) {
			Log.d("ev","onresume");
			mDisplayInfo = new DisplayInfo(this, 0.0f);
			initBookShelf();
			setBookPosition();
			if(!mEditModeViewStatus){
				mIsEditMode = false;	
			}
			
			mEditModeViewStatus = false;
			mIsBookMoving = false;
			mIsOnPause = false;
		}
		showMoveMarker();

        // Decoded again on every resume because onPause recycles it.
        mNewIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.new_book);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("ev","onPause");

		// Closes a delete confirmation so that its window does not outlive the activity.
		if(alertDeleteDialog != null){
			alertDeleteDialog.dismiss();
			alertDeleteDialog = null;
		}

		// Cancels a book drag that was interrupted in the middle of the group-change animation.
		if(mIsBookMoving && mIsBookShelfTranslateAnim){
			mIsBookShelfTranslateAnim = false;
			mIsBookMoving = false;
		}

		// Must run before mHistoryBooks and mDraggableRLList are cleared below, because it walks
		// both lists to save each running download's file count and stop it.
		stopAllDownload();
		mIsThreadRunning = false;
		mIsEditMode = false;
		mHistoryBooks.clear();
		// While a group move is pending, the selection is kept so initBookShelf can reassign those
		// books after the group list returns.
		if(!mIsChangeGroup){
			mSelectedBooks.clear();
		}

		
		// Views and background drawables are released. onResume rebuilds them with initBookShelf.
		Util.cleanupView(mBookShelfGrid);
		Util.cleanupView(mBookShelfMoveGrid);
		mBookShelfGrid.setBackgroundDrawable(null);
		mBookShelfMoveGrid.setBackgroundDrawable(null);
		
		mBackGroundDrawable = null;

		mDraggableRLList.clear();

		// With this flag set, onStart skips the build and onResume does it. Late cover results and
		// viewer launches are dropped until the flag is cleared.
		mIsOnPause = true;
		// Cancels cover downloads that are still queued, because their target views are gone.
		mCoverBitmapDownloadManager.deleteTasks();
		// Pairs with the decode in onResume. Any use of createBmpWithNewIcon after this point
		// would draw a recycled bitmap.
		mNewIcon.recycle();
		System.gc();

	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.d("ev","onRestart");
	}

	/**
	 * Called before each rebuild caused by a search, a shelf turn or a rotation. Unlike onPause,
	 * it does not stop book downloads or change any state flags.
	 */
	public void clearUpAllView(){

		mHistoryBooks.clear();
		mDraggableRLList.clear();
		
		Util.cleanupView(mBookShelfGrid);
		Util.cleanupView(mBookShelfMoveGrid);
		mBookShelfGrid.setBackgroundDrawable(null);
		mBookShelfMoveGrid.setBackgroundDrawable(null);

		mBackGroundDrawable = null;
		mCoverBitmapDownloadManager.deleteTasks();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The activity handles the orientation change itself, so the whole shelf is torn down and
		// rebuilt to the new width. The shelf search text and its focus are saved first because
		// setContentView in initBookShelf replaces the EditText.
		super.onConfigurationChanged(newConfig);
		mIsBookMoving = false;
		mIsBookShelfTranslateAnim = false;
		// Read before the rebuild. The text is written back into the new search box once
		// initBookShelf has run.
		String searchInBookshelfKeyword = "";
		if(findViewById(R.id.search_in_bookshelf) != null)
			searchInBookshelfKeyword = ((EditText)findViewById(R.id.search_in_bookshelf)).getText().toString();
		boolean webSearchFocusFlg = false;
		boolean bookshelfSearchFocusFlg = false;
		// Records whether the search box had focus, so that focus can be given back to the new box
		// after the rebuild.
		if(findViewById(R.id.search_in_bookshelf) != null && ((EditText)findViewById(R.id.search_in_bookshelf)).findFocus() != null)
			bookshelfSearchFocusFlg = true;
		LinearLayout ll = (LinearLayout) findViewById(R.id.regist_linear01); 
		ll.removeAllViews();
		mBackGroundDrawable = null;
		mBookShelfMoveGrid.removeAllViews();
		mBookShelfGrid.removeAllViews();
		mOverLayBookImage = null;
		System.gc();
		// Recreated before the rebuild so that cell sizes and rows come from the new screen width.
		mDisplayInfo = new DisplayInfo(this, 0.0f);
		clearUpAllView();
		// Rebuilds the layout and the cells. setBookPosition below then places the cells for the
		// new column count.
		initBookShelf();
		((EditText)findViewById(R.id.search_in_bookshelf)).setText(searchInBookshelfKeyword);
		if(webSearchFocusFlg){
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		else if(bookshelfSearchFocusFlg){
			((EditText)findViewById(R.id.search_in_bookshelf)).requestFocus();
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		// Must come after initBookShelf, because the cells it positions are created there.
		setBookPosition();
	}

	/**
	 * Sets the footer.
	 *
	 * @param newConfig the new footer
	 */
	private void setFooter(Configuration newConfig){
		// Each footer button and its "selected" image get centred params sized from string
		// resources in scaled-density units, with 0.5 added before truncation to round. A width of
		// "60" at a scale of 2.0 gives 120.5, which becomes 120 px.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0,0);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);  
    	DisplayMetrics dm = new DisplayMetrics();
    	getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
    	float scale = dm.scaledDensity;
		// Portrait and landscape use different sizes and drawables. An orientation value that is
		// neither leaves the params as built.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			lp.width = (int)(Float.parseFloat(getResources().getString(R.string.footer_home_width_port)) * scale + 0.5f); 
			lp.height= (int)(Float.parseFloat(getResources().getString(R.string.footer_item_height_port)) * scale + 0.5f);
			ImageView iv = (ImageView)findViewById(R.id.home_selected);
			iv.setBackgroundResource(R.drawable.home_button_selected);
			ImageButton ib = (ImageButton)findViewById(R.id.home_button);
			ib.setBackgroundResource(R.xml.home);
			iv.setLayoutParams(lp);
			ib.setLayoutParams(lp);

            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(0,0);
            lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp1.width = (int)(Float.parseFloat(getResources().getString(R.string.footer_company_width_port)) * scale + 0.5f);
            lp1.height= (int)(Float.parseFloat(getResources().getString(R.string.footer_item_height_port)) * scale + 0.5f);
            ImageView iv1 = (ImageView)findViewById(R.id.company_selected);
            iv1.setBackgroundResource(R.drawable.latestbook_button);
            ImageButton ib1 = (ImageButton)findViewById(R.id.company);
            ib1.setBackgroundResource(R.xml.company);
            iv1.setLayoutParams(lp1);
            ib1.setLayoutParams(lp1);

            // A fresh params object is created here because lp already belongs to the home button
            // and its image.
            lp = new RelativeLayout.LayoutParams(0,0);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp.width = (int)(Float.parseFloat(getResources().getString(R.string.footer_idpass_width_port)) * scale + 0.5f);
            lp.height= (int)(Float.parseFloat(getResources().getString(R.string.footer_item_height_port)) * scale + 0.5f);
            ImageView iv2 = (ImageView)findViewById(R.id.sheding_selected);
            iv2.setBackgroundResource(R.drawable.config_button_selected);
            ImageButton ib2 = (ImageButton)findViewById(R.id.sheding);
            ib2.setBackgroundResource(R.xml.idpass);
            iv2.setLayoutParams(lp);
            ib2.setLayoutParams(lp);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.width = (int)(Float.parseFloat(getResources().getString(R.string.footer_home_width_land)) * scale + 0.5f);
            lp.height= (int)(Float.parseFloat(getResources().getString(R.string.footer_item_height_land)) * scale + 0.5f);
            ImageView iv = (ImageView)findViewById(R.id.home_selected);
            iv.setBackgroundResource(R.drawable.home_button_selected_land);
            ImageButton ib = (ImageButton)findViewById(R.id.home_button);
            ib.setBackgroundResource(R.xml.home_land);
            iv.setLayoutParams(lp);
            ib.setLayoutParams(lp);

            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(0,0);
            lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp1.width = (int)(Float.parseFloat(getResources().getString(R.string.footer_company_width_land)) * scale + 0.5f);
            lp1.height= (int)(Float.parseFloat(getResources().getString(R.string.footer_item_height_land)) * scale + 0.5f);
            ImageView iv1 = (ImageView)findViewById(R.id.company_selected);
            iv1.setBackgroundResource(R.drawable.latestbook_button_selected);
            ImageButton ib1 = (ImageButton)findViewById(R.id.company);
            ib1.setBackgroundResource(R.xml.company_land);
            iv1.setLayoutParams(lp1);
            ib1.setLayoutParams(lp1);

            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(0,0);
            lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp2.width = (int)(Float.parseFloat(getResources().getString(R.string.footer_idpass_width_land)) * scale + 0.5f);
            lp2.height= (int)(Float.parseFloat(getResources().getString(R.string.footer_item_height_land)) * scale + 0.5f);
            ImageView iv2 = (ImageView)findViewById(R.id.sheding_selected);
            iv2.setBackgroundResource(R.drawable.config_button_selected_land);
            ImageButton ib2 = (ImageButton)findViewById(R.id.sheding);
            ib2.setBackgroundResource(R.xml.idpass_land);
            iv2.setLayoutParams(lp2);
            ib2.setLayoutParams(lp2);
        }
	}
	
	@Override
	protected void onDestroy() {
	    // Cancels pending cover tasks before destroying the manager that owns them.
	    super.onDestroy();
	    mCoverBitmapDownloadManager.deleteTasks();
	    mCoverBitmapDownloadManager.destroy();
	    Util.cleanupView(findViewById(R.id.regist_linear01));
	} 

	/* (non-Javadoc)
	 * @see com.ixrenex.ixrenex.service.interfaces.BookDownloadable#bookDownloaded(java.lang.Boolean)
	 */
	public void bookDownloaded(Boolean result) {
		// 向き固定解除
		controlOrientationFix(false);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("junban", "BS_onStop");
	}

	/**
	 * システムファイルのダウンロード完了時に呼ばれる（処理なし）
	 *
	 * @see com.dalvivo.actibook.service.interfaces.SystemFileDownloadable#systemFileDownloaded(java.lang.Boolean)
	 */
	public void systemFileDownloaded (Boolean result) {
	}

	/**
	 * Inits the bookshelf.
	 */
	private final void initBookShelf() {
		
		// Builds the whole screen from scratch: the layout, the cells, the listeners and the edit
		// overlay. Every view field is looked up again because setContentView replaces the
		// previous views.
		System.gc();

		/*存在している画像ダウンロードタスクをキャンセルして破棄する*/
		mCoverBitmapDownloadManager.deleteTasks();

		Log.d("junban", "BS_initBookShelf");

		// Replaces all earlier views, including the edit overlay that setEditModeLayout added.
		setContentView(R.layout.bookshelf);

		// The list index matches the index in mHistoryBooks. setBookPosition, updateSortNo and
		// several lookups depend on the two lists staying aligned and the same length.
		mDraggableRLList = new ArrayList<DraggableRelativeLayout>();

		mBookmarkModel = BookmarkModel.getInstance(this);

		mLinkModel = LinkModel.getInstance(this);

		mHistoryBookModel = HistoryBookModel.getInstance(this);

		BookGroupModel.getInstance(this);

		mBookShelfGrid = (AbsoluteLayout) findViewById(R.id.book_shelf_grid);

		mBookShelfMoveGrid = (AbsoluteLayout) findViewById(R.id.book_shelf_move_grid);

		mOverLayBookImage = new ImageView(this);

		// Repairs the group's stored sort numbers before the group is counted and loaded.
		mHistoryBookModel.repairSortNo(mBookGroupId);

		ImageView editMode = (ImageView) this.findViewById(R.id.editmode);
		ImageView editModeSelected = (ImageView) findViewById(R.id.editmode_selected);
		// The count is taken before any pending move is applied, so moved books are numbered after
		// the books already on the shelf.
		int bookCount = 0;
		// In search mode with a non-blank word, the highlighted edit icon is shown instead of the
		// normal one.
		if (mShowRange == ShowRange.All) {
			editMode.setVisibility(View.VISIBLE);
			editModeSelected.setVisibility(View.INVISIBLE);
			bookCount = mHistoryBookModel.getHistoryBooksCountInBookShelf(mBookGroupId);
		} else if (mShowRange == ShowRange.SearchResult) {
			if (mSearchWordInBookShelf.trim().length() == 0) {
				editMode.setVisibility(View.VISIBLE);
				editModeSelected.setVisibility(View.INVISIBLE);
			} else {
				editModeSelected.setVisibility(View.VISIBLE);
				editMode.setVisibility(View.INVISIBLE);
			}
			bookCount = mHistoryBookModel
					.getSearchResultCountInBookShelf(mBookGroupId,
					mSearchWordInBookShelf);
		}
	    
	    

	    TextView bookShelfName = (TextView) this.findViewById(R.id.textView1);
	    // Only groups 0 to 2 have a title. Any other id leaves the layout's default text.
	    if (mBookGroupId == 0) {
	    	bookShelfName.setText(getString(R.string.util_outer_label_bookshelfname1));	
	    } else if (mBookGroupId == 1) {
	    	bookShelfName.setText(getString(R.string.util_outer_label_bookshelfname2));	
	    } else if (mBookGroupId == 2) {
	    	bookShelfName.setText(getString(R.string.util_outer_label_bookshelfname3));	
	    }
		// Applies a pending move from the group list. mBookGroupId is already the destination.
		// Each "id,csid" entry is split and given consecutive sort numbers after the existing
		// books; with 5 books present, two moved books get 6 and 7. The move state is then reset.
		if (moveGroupId != -1) {
			for (int i=0; i<mSelectedBooks.size(); i++) {
				String [] temp = mSelectedBooks.get(i).split(",");
				HistoryBook historyBook = mHistoryBookModel.getHistoryBookByBookId(temp[0], Integer.valueOf(temp[1]));
				historyBook.setBookGroupId(mBookGroupId);
				historyBook.setSortNo(bookCount+i+1);
				mHistoryBookModel.updateHistoryBook(historyBook);
			}
			moveGroupId = -1;
			mSelectedBooks.clear();
		}

		// The books are loaded after the move so that moved books appear on this shelf at once.
		if (mShowRange == ShowRange.All) {
			
			editMode.setVisibility(View.VISIBLE);
			editModeSelected.setVisibility(View.INVISIBLE);
			mHistoryBooks = mHistoryBookModel
					.getHistoryBooksInBookShelf(mBookGroupId);
		} else if (mShowRange == ShowRange.SearchResult) {
			if (mSearchWordInBookShelf.trim().length() == 0) {
				editMode.setVisibility(View.VISIBLE);
				editModeSelected.setVisibility(View.INVISIBLE);
			} else {
				editModeSelected.setVisibility(View.VISIBLE);
				editMode.setVisibility(View.INVISIBLE);
			}
			mHistoryBooks = mHistoryBookModel.getSearchResultInBookShelf(
					mBookGroupId, mSearchWordInBookShelf);
		}
		// Must follow the load, because the number of background rows depends on
		// mHistoryBooks.size().
		setBookShelfBackGround();

		/*ブック表示*/
		for (int i = 0; i < mHistoryBooks.size(); i++) {
			// Each book is built inside its own try block. An exception leaves that cell partly
			// built, and the loop carries on with the next book.
			try {
				HistoryBook historyBook = mHistoryBooks.get(i);

				/*DraggableRelativeLayout作成*/
				DraggableRelativeLayout draggableRL = new DraggableRelativeLayout(this, null);

				// ローディング状態での最大サイズ
				draggableRL.setMinimumHeight(getBookShelfCellHeight()
						- getBookShelfMarginTop());

				// The cell starts with the book's stored sort number. Drags later change the
				// cell's number, and updateSortNo copies it back to the book.
				draggableRL.setSortNo(historyBook.getSortNo());
				draggableRL.setGravity(Gravity.BOTTOM);

				/** BookImage作成 */
				ImageView bookImage = new ReflectImageView(this, 0.125f, 0xAAFFFFFF);
				/** coverProgressBar作成 */
				ProgressBar coverProgressBar = new ProgressBar(this);

				// The placeholder background stays and the image stays hidden until
				// coverBitmapDownloaded fills it. Id 1 is the anchor that
				// createDownloadProgressBarParam aligns the download bar to.
				bookImage.setBackgroundResource(R.drawable.bookimage);
				bookImage.setId(LAYOUT_ID_BOOK_IMAGE);
				bookImage.setVisibility(View.GONE);

				/** 書籍画像クリックイベント付与 */
				setBookImageClickListener(bookImage, historyBook);
				/** 書籍画像タッチイベント付与 */
				setBookImageTouchListener(bookImage, historyBook);

				// The author string is appended to the cover URL after "cover.jpg". A null author
				// string becomes "".
				String authorString = historyBook.getAuthorString();
				if(authorString==null){
					authorString = "";
				}
				String uri = historyBook.getBookUrl() + "cover.jpg"
						+ authorString;
				
				// mStorage is replaced for each book. The download branch below and the path
				// getters all read this shared field, so it must point at the current book.
				mStorage = StorageUtil.getStorageInstance(this,
						historyBook.getId(), historyBook.getCsid());
				String cacheFilePath = mStorage.getCachePath("cover.png");

				/** CoverBitmapDownloadTask作成*/
				CoverBitmapDownloadTask task = new CoverBitmapDownloadTask(
						this, bookImage, coverProgressBar, i, mOpt,
						cacheFilePath, uri, mKey, mBookGroupId, historyBook.isDrm());

				// The task holds the cover view, spinner, list index and group id.
				// coverBitmapDownloaded uses the index and group id to reject stale results. The
				// manager runs tasks from its queue.
				mCoverBitmapDownloadManager.setThreadSleepTime(200); 
				/*表紙画像ダウンロードのタスクを作成（キューに追加）*/
				mCoverBitmapDownloadManager.addTask(task);

				// Added to the list in the same order as the loop index, which keeps index i
				// matching mHistoryBooks.get(i).
				mDraggableRLList.add(draggableRL);

				// The cover is added first and the spinner second. Later code gets the cover back
				// with getChildAt(CHILD_INDEX_BOOK_IMAGE).
				draggableRL.addView(bookImage, createBookImageParamWC());
				draggableRL.addView(coverProgressBar, createProgressBarParam());
				mBookShelfGrid.addView(draggableRL);

				/*ファイルダウンロードしなければいけない場合*/
				if (historyBook.isHavingDownloadMode() && historyBook.isReaded() && !historyBook.getIsDownloadCompleted()) {

					// A download bar exists only for a download-mode book that has been read and
					// whose download is not complete.
					ProgressBar downloadProgressBar = new ProgressBar(
							this, null,
							android.R.attr.progressBarStyleHorizontal);

					draggableRL
					.addView(
							downloadProgressBar,
							createDownloadProgressBarParam());
					downloadProgressBar.setVisibility(View.INVISIBLE);

					/*総ダウンロードファイル数がわかっている場合、プログレスバーの設定を行う*/
					if (historyBook.getDownloadedTotalFileCount() > 0)
					{
						/** ダウンロード済みのファイル数を取得 */
						int downloadedFileCount = Integer.parseInt(historyBook.getDownloadedFileCount());

						/** 総ダウンロードファイル数がダウンロード済みのファイル数以下ならダウンロード済みのファイル数を総数に合わせる */
						if(historyBook.getDownloadedTotalFileCount() <= downloadedFileCount) {
							// Clamps the progress so the bar never goes past full. With a total of
							// 120 and a stored count of "130", the progress becomes 120.
							downloadedFileCount = historyBook.getDownloadedTotalFileCount();
						}

						// The maximum is the total file count, so each downloaded file moves the
						// bar by one step.
						downloadProgressBar.setMax(historyBook.getDownloadedTotalFileCount());
						downloadProgressBar.setProgress(downloadedFileCount);
						downloadProgressBar.setVisibility(View.VISIBLE);

					}
					/*総ダウンロードファイル数がわからない場合、ダウンロードを一度開始させる*/
					else
					{
						/** ibook.xmlパスを取得 */
						String bookFilePath = mStorage.getCachePath(AppConstants.XML_NAME_BOOK);
						// Without a known total, ibook.xml and its HD version are parsed to learn
						// it before a download can start.
						String hdBookFilePath = mStorage.getCachePath(AppConstants.XML_NAME_HDBOOK);

						/** ibook.xmlをパース */
						ArrayList<Book> mBooks = bookParser.parse(bookFilePath, hdBookFilePath, mKey, historyBook.isDrm());
						// リトライ
						if(mBooks == null) {
							// If parsing fails, the same files are tried at the alternative
							// storage location.
							bookFilePath = mStorage.getCachePathRetry(historyBook.getId(), historyBook.getCsid(), AppConstants.XML_NAME_BOOK);
							hdBookFilePath = mStorage.getCachePathRetry(historyBook.getId(), historyBook.getCsid(), AppConstants.XML_NAME_HDBOOK);
							mBooks = bookParser.parse(bookFilePath, hdBookFilePath, mKey, historyBook.isDrm());
						}
						Book hdBook;
						if(mBooks == null) {
							// Both parses failed, so empty Book objects stand in and the getTotal
							// check decides whether a download starts.
							mBook = new Book();
							hdBook = new Book();
						} else {
							// Index 0 holds the regular book data and index 1 the HD data.
							mBook = mBooks.get(0);
							hdBook = mBooks.get(1);
						}

						/** ibook.xmlのパースにより総ダウンロードページ数がわかった場合 */
						if (!"".equals(mBook.getTotal()) && historyBook.isHavingDownloadMode() && historyBook.isReaded()) {
							// The cell starts the download. mDownloadBookId is passed along, and
							// initBookShelf clears it at the end of the build.
							draggableRL
							.startDownloadIfNotDownloaded(
									historyBook,
									mStorage,
									mHistoryBookModel,
									mBook, hdBook,
									mDownloadBookId);
						}

					}

				}

			} catch (Exception e) {
			}
			
		}
		
		/** 本棚のスクロール（タッチ）イベント検知リスナ定義 */
		DraggableInsideScrollView bookshelfScrollView = (DraggableInsideScrollView) findViewById(R.id.bookshelf_scroll_view);
		
		// Feeds the shelf's horizontal flings into group turns and passes vertical flings on to
		// the scroll view.
		GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				
				// Ends any group-change animation state as soon as the user flings.
				mIsBookShelfTranslateAnim = false;
				// ドラッグ（フリック）距離を取得
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				// 絶対値
				float abs_dx = Math.abs(dx);
				float abs_dy = Math.abs(dy);
				// 角度
				float tan = abs_dy / abs_dx;
				// The angle comes from atan(|dy|/|dx|). With dx 200 and dy 100, the angle is about
				// 26.6°, under 30, so the shelf turns. With dy 150 it is about 36.9°, so the
				// gesture scrolls. With dx 0 the angle is 90°.
				float angle = (float) Math.toDegrees(Math.atan(tan));
				
				// Turning is blocked while a book is being dragged. A rightward fling goes to the
				// previous group and a leftward fling to the next one.
				if(angle < BOOK_SHELF_FLING_ANGLE && !mIsBookMoving) {
					// 本棚 fling  右
					if(dx > 0) {
						// The scroll offset is saved before the rebuild so the new shelf opens at
						// the same height.
						mBookShelfScrollDeltaY = bookshelfScrollView.getScrollY();
						turnRightBookShelf();
						showMoveMarker();
					
					}
					// 本棚 fling  左
					else if(dx < 0) {
						mBookShelfScrollDeltaY = bookshelfScrollView.getScrollY();
						
						turnLeftBookShelf();
						showMoveMarker();
					}
					
					
				} else {
					// 縦方向へ fling
					bookshelfScrollView.fling(-(int)velocityY);
				}
				
				// Returns false so the gesture is not reported as consumed.
				return false;
			}
			
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				// Marks the touch as a scroll so that lifting the finger does not open or select a
				// book.
				mIsScrolling = true;
				return false;
			}
			

			@Override
			public void onShowPress(MotionEvent e) {
			}
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
		};
		
		// Stored in a field because the scroll view listener below and every cover's touch
		// listener both feed this detector.
		gestureDetector = new GestureDetector(this , gestureListener);
		
		/** 本棚のスクロールイベントリスナー登録 */
		bookshelfScrollView.setOnTouchListener(new View.OnTouchListener() {
			// ACTION_UP ends the scroll state and ACTION_CANCEL is ignored. The event is consumed
			// only while mIsTurning is true, so during a turn animation the scroll view does not
			// scroll the sliding shelf.
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					mIsScrolling = false;
				}
				boolean result = false;
				if(event.getAction() != MotionEvent.ACTION_CANCEL) {
					if(event.getAction() == MotionEvent.ACTION_DOWN)
						showMoveMarker();
					gestureDetector.onTouchEvent(event);
					result = mIsTurning;
				}
				return result;
			}
		});
				
		// Posted so that it runs after layout, when the content is tall enough to reach the saved
		// offset. The offset is set back to 0 so that later rebuilds start at the top.
		if(mBookShelfScrollDeltaY > 0) {			
			bookshelfScrollView.post(new Runnable() {
                public void run() {
                	bookshelfScrollView.scrollTo(0, mBookShelfScrollDeltaY);
                	// 移動後に一度だけ
            		if(bookshelfScrollView.getScrollY() == mBookShelfScrollDeltaY){
            			Thread.currentThread().interrupt();
            		}
            		mBookShelfScrollDeltaY = 0;
                }
            });
		}
		
		// RGB_565 stores two bytes per pixel instead of ARGB_8888's four. inScaled false decodes
		// at the file's own size. setCoverBitmapStatus and drawDragBookImage pass these options
		// when reading cached covers.
		mOpt = new BitmapFactory.Options();
		mOpt.inPreferredConfig = Bitmap.Config.RGB_565;
		mOpt.inPurgeable = true;
		mOpt.inScaled = false;

		// Listeners are bound again because setContentView created new button views.
		setEditModeButtonClickEvent();
		// Binds listeners again by looking each book's cell up by sort number, so each cover's
		// listeners close over its own HistoryBook.
		setBookImageListenerEvent();

		setTranslationToLatestBookListButtonClickEvent();
		setTranslationToCategoryBookListButtonClickEvent();
		setTranslationToCompanyNameBookListButtonClickEvent();
		setTranslationToIdPassAddBookButtonClickEvent();

		setTranslationToConfigButtonClickEvent();

		// Adds the edit overlay on top of the new content and restores its visibility from
		// mIsEditMode.
		setEditModeLayout();
		if(mEditModeViewStatus){
			setEditModeVisibleAnimation();
		}
		setDisplayConfigButtonClickEvent();

		// The home button shows its selected image because this shelf is the home screen.
		ImageView homeSelected = (ImageView)findViewById(R.id.home_selected); 
		ImageButton homeButton = (ImageButton)findViewById(R.id.home_button); 
		homeButton.setVisibility(View.INVISIBLE);
 		homeSelected.setVisibility(View.VISIBLE);

		// Writes each cell's sort number to the log.
		showSortNo();
		// Cleared after the first build, so later rebuilds do not pass this id to
		// startDownloadIfNotDownloaded again.
		mDownloadBookId = null;
		// The orientation is locked to the current one while any cell is downloading, and unlocked
		// otherwise.
		if(isExistsDownloadingBook()){
			controlOrientationFix(true);
		} else {
			controlOrientationFix(false);
		}
		setSearchBooksListener();

	}

	/**
	 * Sets the search books listener.
	 */
	private void setSearchBooksListener() {
		// Refills the new search box from the saved word and searches when Enter is pressed or the
		// magnifier is tapped.
		final EditText searchInBookShelf = (EditText) findViewById(R.id.search_in_bookshelf); 
		searchInBookShelf.setText(mSearchWordInBookShelf);
		searchInBookShelf.setOnEditorActionListener(new TextView.OnEditorActionListener(){ 
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event){ 
			boolean flag = false; 
			// Acts only on a real Enter key event. Editor actions that come without a KeyEvent
			// return false and are left to the system.
			if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER){ 
				searchBooksInBookShelf(searchInBookShelf.getText().toString());
				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				LinearLayout ll = (LinearLayout) findViewById(R.id.regist_linear01); 
				// Focus moves to another view so that the search box does not keep the caret after
				// the keyboard hides.
				ll.requestFocus(); 
				flag = true;
			}
				return flag;
			} 
		});

		ImageView searchGlassInBookShelf = (ImageView) findViewById(R.id.searchglass);
		searchGlassInBookShelf.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The magnifier does nothing in edit mode.
				if (!mIsEditMode) {
					searchBooksInBookShelf(searchInBookShelf.getText().toString());
					InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					LinearLayout ll = (LinearLayout) findViewById(R.id.regist_linear01); 
					ll.requestFocus(); 
				}
			}
		});

		ImageView view = (ImageView) findViewById(R.id.imageView2);

	}

	/**
	 * Search books on web.
	 *
	 * @param searchWord the search word
	 */
	private void searchBooksOnWeb(String searchWord) {
		// Opens the web registration screen with request code 0. The word comes back through
		// onActivityResult as RESULT_RETURN_FROM_REGIST.
		mSearchWordOnWeb = searchWord;
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		String url = getResources().getString(R.string.websearch_regist_url);
		Intent intent = new Intent(this.getApplicationContext(), BookRegisterTopActivity.class);
		intent.putExtra(AppConstants.EXTRA_URL, url);
		intent.putExtra(AppConstants.EXTRA_TITLE, this.getResources().getString(
				R.string.util_outer_label_websearch_regist_title));
		intent.putExtra("searchWord", searchWord);
		// リクエストコード 0 で呼び出す
		startActivityForResult(intent, 0);
	}

	/**
	 * Search books in book shelf.
	 *
	 * @param searchWord the search word
	 */
	private void searchBooksInBookShelf(String searchWord) {
		// Matches are loaded here only to check for an empty result. When nothing matches, a
		// dialog is shown and the shelf is still rebuilt with no books. An empty word switches
		// back to showing the whole group.
		mSearchWordInBookShelf = searchWord;
		mHistoryBooks = mHistoryBookModel.getSearchResultInBookShelf(mBookGroupId, searchWord);
		if (mHistoryBooks.size() <= 0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(R.string.util_outer_alert_no_books_fit_search_condition);
			dialog.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			});
			dialog.create().show();
		}
		mShowRange = ShowRange.SearchResult;
		if (searchWord.equals("")) {
			mShowRange = ShowRange.All;
		}
		// initBookShelf reloads mHistoryBooks itself according to mShowRange and the stored word.
		clearUpAllView();
		initBookShelf();
		setBookPosition();
	}

	/**
	 * Show move marker.
	 */
	private void showMoveMarker() {
		// Both arrows fade out over ARRAY_FADE_ANIMATION_MILLIS. The left arrow shows only when a
		// lower group exists and the right arrow only when group+1 is below MAX_BOOKGROUP_NUMBER.
		// Group 0 shows only the right arrow, and group 2 only the left.
		ImageView arrowLeft = (ImageView) findViewById(R.id.array_left);
		ImageView arrowRight = (ImageView) findViewById(R.id.array_right);
		arrowLeft.invalidate();
		arrowRight.invalidate();
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(AppConstants.ARRAY_FADE_ANIMATION_MILLIS);
		//動作補間
		anim.setInterpolator(new LinearInterpolator());
		anim.setFillAfter(true);
		anim.setFillBefore(true);
		if (mBookGroupId - 1 >= 0) {
			arrowLeft.setVisibility(View.VISIBLE);
			arrowLeft.setAnimation(anim);
		} else {
			arrowLeft.setVisibility(View.INVISIBLE);
		}
		if (mBookGroupId + 1 < MAX_BOOKGROUP_NUMBER) {
			arrowRight.setVisibility(View.VISIBLE);
			arrowRight.setAnimation(anim);
		} else {
			arrowRight.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Sets the bookshelf background rows.
	 */
	@SuppressWarnings("deprecation")
	private void setBookShelfBackGround() {
	   
	    System.gc();
	    
	    // Adds one background row per ceil(books/columns). The book count is raised to at least
	    // AppConstants.MAX_BOOKS_NUMBER, so a short shelf still fills with rows. With 14 books and
	    // 3 columns, ceil(4.67) gives 5 rows. Dividing an int by a double makes ceil see the
	    // fraction.
	    DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		LinearLayout llf = new LinearLayout(this);
		llf.setOrientation(LinearLayout.VERTICAL);
		LinearLayout llb = new LinearLayout(this);
		llb.setOrientation(LinearLayout.VERTICAL);
		
		int maxBooksNum;
		if (mHistoryBooks.size() >= AppConstants.MAX_BOOKS_NUMBER) {
			maxBooksNum = mHistoryBooks.size();
		} else {
			maxBooksNum = AppConstants.MAX_BOOKS_NUMBER;
		}
		if (isPortrait()) {
			mBackGroundDrawable = getApplicationContext().getResources().getDrawable(R.drawable.bookshelf_bg2_port);
			double colspan;
		    colspan = Double.parseDouble(getResources().getString(R.string.book_shelf_colspan_portrait));

		    LinearLayout.LayoutParams lp;    
			lp = new LinearLayout.LayoutParams(
					(int)mDisplayInfo.getWidthPixels(),
					getBookShelfCellHeight());
			for (int i = 0; i < (int) Math.ceil(maxBooksNum / colspan); i++) {
				ImageView imageViewFront;
				imageViewFront = new ImageView(this);
				imageViewFront.setBackgroundDrawable(mBackGroundDrawable);
				llf.addView(imageViewFront, lp);
				ImageView imageviewBack = new ImageView(this);
				imageviewBack.setBackgroundDrawable(mBackGroundDrawable);
				llb.addView(imageviewBack, lp);
			}	
			// Both grids get the same rows: the front copy under the cells and the back copy in
			// the grid that slides out during a turn.
			mBookShelfGrid.addView(llf);
			mBookShelfMoveGrid.addView(llb);
		}	else {
			mBackGroundDrawable = getApplicationContext().getResources().getDrawable(R.drawable.bookshelf_bg2_land);
			double colspan;
		    colspan = Double.parseDouble(getResources().getString(R.string.book_shelf_colspan_landscape));

		    LinearLayout.LayoutParams lp;    
			lp = new LinearLayout.LayoutParams(
					(int)mDisplayInfo.getWidthPixels(),
					getBookShelfCellHeight());
			for (int i = 0; i < (int) Math.ceil(maxBooksNum / colspan); i++) {
				ImageView imageViewFront;
				imageViewFront = new ImageView(this);
				imageViewFront.setBackgroundDrawable(mBackGroundDrawable);
				llf.addView(imageViewFront, lp);
				ImageView imageviewBack = new ImageView(this);
				imageviewBack.setBackgroundDrawable(mBackGroundDrawable);
				llb.addView(imageviewBack, lp);
			}	
			mBookShelfGrid.addView(llf);
			mBookShelfMoveGrid.addView(llb);
		}
		// The row views keep the drawable. Only the field is cleared.
		mBackGroundDrawable = null;
	}
	
	/**
	 * リサイズ.
	 *
	 * @param bit the bit
	 * @param width the width
	 * @param height the height
	 * @return the bitmap
	 */
	Bitmap changeBitmapSize (Bitmap bit, int width, int height) {
		// Stretches bit into a new RGB_565 bitmap of the given size and recycles the input, so
		// callers must use only the returned bitmap.
		System.gc();
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(result);
		int w = bit.getWidth();
		int h = bit.getHeight();
       	Rect src = new Rect(0, 0, w, h);
       	Rect dst = new Rect(0, 0, width, height);
    	canvas.drawBitmap(bit, src, dst, null);
    	bit.recycle();
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		

		// Request code 0 is shared by the config, group-list and web-search screens.
		if (requestCode == 0){

			// 結果コードによって処理を変える
			if (resultCode == AppConstants.RESULT_FINISH_PARENT_ACTIVITY) {
				// A child screen asked for the whole shelf to close.
				finish();
			} else if (resultCode == AppConstants.RESULT_BOOK_CHANGE_GROUP){
				// The shelf switches to the destination group. The pending moveGroupId then makes
				// initBookShelf reassign the selected books there.
				moveGroupId = data.getIntExtra("moveGroupId", moveGroupId);
				mBookGroupId = moveGroupId;
				// mIsOnPause stays set, so onResume rebuilds the shelf of the new group whether
				// this result comes before or after onStart.
			} else if (resultCode == AppConstants.RESULT_BACK_FROM_BOOKGROUPLIST){
				// Returning from the group list without moving keeps edit mode only when the
				// result asks for it. Otherwise edit mode closes and the selection is dropped.
				mEditModeViewStatus = data.getBooleanExtra("isBackFromGroupList", false);

				if(!mEditModeViewStatus){
					mEditModeView.setVisibility(View.INVISIBLE);
					mIsEditMode = false;
					mSelectedBooks.clear();
				}

			}
		}
		
		// Checked for every request code. The web search word is restored, with null turned into
		// "".
		if(resultCode == AppConstants.RESULT_RETURN_FROM_REGIST){
			mSearchWordOnWeb = data.getStringExtra("searchWord");
			if (mSearchWordOnWeb == null) {
				mSearchWordOnWeb = "";
			}
		}
	}

	/**
	 * Removes the images.
	 */
	private void removeImages() {
		// Views are dropped before the config screen opens. onPause and onResume rebuild them.
		LinearLayout ll = (LinearLayout) findViewById(R.id.regist_linear01); 
		ll.removeAllViews();
		mBackGroundDrawable = null;
		mBookShelfMoveGrid.removeAllViews();
		mBookShelfGrid.removeAllViews();
		mOverLayBookImage = null;
		System.gc();
	}
	
	/**
	 * Sets the translation latest book list button click event.
	 */
	private void setTranslationToLatestBookListButtonClickEvent() {
	} 

	/**
	 * Sets the translation category book list button click event.
	 */
	private void setTranslationToCategoryBookListButtonClickEvent() { 
	}

	/**
	 * Sets the translation company name book list button click event.
	 */
	private void setTranslationToCompanyNameBookListButtonClickEvent() {
		// Opens the registration screen on the shop URL as a plain launch, with no result
		// expected.
		ImageButton companyNameBookButton;
		companyNameBookButton = (ImageButton) findViewById(R.id.company);
		companyNameBookButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), BookRegisterTopActivity.class);
				
				intent.putExtra(AppConstants.EXTRA_URL,getResources().getString(
						R.string.shop_url));
				intent.putExtra(AppConstants.EXTRA_TITLE, getResources().getString(
						R.string.util_outer_label_companyname_regist_title));
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Sets the translation id pass add Book button click event.
	 */
	private void setTranslationToIdPassAddBookButtonClickEvent() {
	}


	/**
	 * Sets the translation config button click event.
	 */
	private void setTranslationToConfigButtonClickEvent() {
		// The web search word is passed to the config screen, and the result comes back with
		// request code 0.
		ImageButton translationConfigButton;
		translationConfigButton = (ImageButton) findViewById(R.id.sheding);
		translationConfigButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ConfigActivity.class);
				intent.putExtra("searchWord", mSearchWordOnWeb);
				removeImages();				
				startActivityForResult(intent, 0);
			}
		});
	}

	/**
	 * Sets the display config button click event.
	 */
	private void setDisplayConfigButtonClickEvent() {
		ImageButton displayConfigButton;
		displayConfigButton = (ImageButton) findViewById(R.id.displayconfig_button);
		displayConfigButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDisplayConfigDialog();
			}
		});
	}

	/**
	 * Sets the edits the mode button click event.
	 */
	private void setEditModeButtonClickEvent() {

		// Starting edit mode clears any earlier selection before the toolbar slides in.
		final ImageView editMode = (ImageView) this.findViewById(R.id.editmode);
		editMode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				ImageView editModeSelected = (ImageView) findViewById(R.id.editmode_selected);
				editModeSelected.setVisibility(View.VISIBLE);
				editMode.setVisibility(View.INVISIBLE);
				mSelectedBooks.clear();
				setEditModeVisibleAnimation();
			}
		});
	}

	/**
	 * Sets the edits the mode show Animation.
	 */
	private void setEditModeVisibleAnimation(){
		
		// Opens edit mode only when it is not already open and the whole group is shown. The
		// keyboard is hidden first.
		if(!mIsEditMode && mShowRange == ShowRange.All) {
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (getCurrentFocus() !=  null) {
				mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_open_editmode);

			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// While this is true, touch handling does not draw a drag image.
					mIsEditModeAnimation = true;

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mIsEditModeAnimation = false;
					// When the slide ends, any drag or group animation state left from before is
					// cleared.
					mIsBookShelfTranslateAnim = false;
					mIsBookMoving = false;

				}
			});

			mEditModeToolBar.startAnimation(animation);
			// The overlay becomes visible at once while its toolbar slides in.
			mEditModeView.setVisibility(View.VISIBLE);
			mIsEditMode = true;
			
			ImageView completeSelected = (ImageView) mEditModeView.findViewById(R.id.complete_selected);
			ImageView complete = (ImageView) mEditModeView.findViewById(R.id.complete);
			
			completeSelected.setVisibility(View.INVISIBLE);
			complete.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * @param bookImage 表紙画像
	 * @param progressBar ダウンロードプログレスバー
	 * @param historyBookIdx ブックのソート位置
	 * @param groupId ブックグループID
	 * @param bit 表紙画像のビットマップ
	 */
	public void coverBitmapDownloaded(ImageView bookImage, ProgressBar progressBar, int historyBookIdx, int groupId, Bitmap bit) {

		/** onPause以降、または非同期処理中にブックグループが変わった場合は何もしない */
		if (mIsOnPause || groupId != mBookGroupId) {
			// Drops results that arrive after onPause or from a task that was queued for another
			// group.
			return;
		}
		
        // A failed download falls back to the bundled no-image cover.
        if (bit == null) {
			// ダウンロードが失敗した場合
            bit = BitmapFactory.decodeResource(this.getResources(), R.drawable.cover_no_image);
        }
        
		// The index is checked again because mHistoryBooks may have been reloaded or shortened
		// since the task was queued.
		if (bit != null && mHistoryBooks != null && mHistoryBooks.size() != 0 && mHistoryBooks.size() > historyBookIdx) {
			// The page shape falls back to 1.0 wide by 1.5 tall when the book has neither W/H nor
			// divW/divH. The values are parsed as floats.
			float pageH = 1.5f;
			if (!mHistoryBooks.get(historyBookIdx).getH().equals("")) {
				pageH = Float.parseFloat(mHistoryBooks.get(historyBookIdx).getH());
			} else if (!"".equals(mHistoryBooks.get(historyBookIdx).getDivH())) {
				pageH = Float.parseFloat(mHistoryBooks.get(historyBookIdx).getDivH());
			}
			float pageW = 1.0f;
			if (!mHistoryBooks.get(historyBookIdx).getW().equals("")) {
				pageW = Float.parseFloat(mHistoryBooks.get(historyBookIdx).getW());
			} else if (!"".equals(mHistoryBooks.get(historyBookIdx).getDivW())) {
				pageW = Float.parseFloat(mHistoryBooks.get(historyBookIdx).getDivW());
			}
			int imageW = bit.getWidth();
			int imageH = bit.getHeight();
			float expansionRate;
			// scale is page width over height. A cover of 600x800 with scale 2 keeps the full
			// width and crops a 300-high band centred at y 250. With scale 0.667 it keeps the full
			// height and crops a 533-wide band starting at x 33.
			float scale = pageW / pageH;
			int offSetX;
			int offSetY;
			int trimH;
			int trimW;
			// For a wide page, the width is fitted to the target cover width. For a tall page, the
			// height is fitted to the target cover height.
			if (scale >= 1) {
				offSetX = 0;
				offSetY = (int)(imageH/2 - imageW/scale/2);
				trimH = (int)(imageW / scale);
				trimW = imageW;
				expansionRate = (float) getBookImageWidth() / trimW;
			} else {
				offSetX = (int) (imageW / 2 - imageH * scale / 2);
				offSetY = 0;
				trimH = imageH;
				trimW = (int)(imageH * scale);
				expansionRate = mDensityRate * getBookImageHeight() / trimH;
			}
			//負数になった場合の補正
			if(offSetX < 0){
				// Clamping keeps the crop inside the bitmap. A 400x800 cover with scale 0.667
				// gives an x offset of -66, which becomes 0, and a width of 533, which is cut to
				// 400.
				offSetX = 0;
			}
			if(offSetY < 0){
				offSetY = 0;
			}
			//元画像の領域外参照しない
			if(trimH > imageH){
				trimH = imageH;
			}
			if(trimW > imageW){
				trimW = imageW;
			}
			//最小サイズは1
			if(trimW < 1){
				trimW = 1;
			}
			if(trimH < 1){
				trimH = 1;
			} 
			// Crops the band out of the decoded cover.
			Bitmap trimBitmap = Bitmap.createBitmap(bit, offSetX, offSetY, trimW, trimH);

			// A second pass keeps the result inside the target box. If a width of 300 exceeds a
			// target of 200, both sides are multiplied by 0.667.
			int dstW = (int)(trimW * expansionRate);
			int dstH = (int)(trimH * expansionRate);
			if (scale >= 1 && dstH > getBookImageHeight()) {
				float reExpansionRate = (float) getBookImageHeight()/dstH;
				dstW = (int) (dstW * reExpansionRate);
				dstH = (int) (dstH * reExpansionRate);
			} 
			if (scale < 1 && dstW > getBookImageWidth()) {
				float reExpansionRate = (float) getBookImageWidth()/dstW;
				dstW = (int) (dstW * reExpansionRate);
				dstH = (int) (dstH * reExpansionRate);
			}
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(
					trimBitmap,
					dstW,
					dstH,
					true);

			// Half of the spare width is added to the left margin, which centres a narrow cover in
			// its slot.
			float addMarginLeft = getBookImageWidth() - scaledBitmap.getWidth();
			if (addMarginLeft > 0) addMarginLeft = addMarginLeft / 2;

			RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) createBookImageParamWC();
			lp2.leftMargin += (int) addMarginLeft;

			bookImage.setLayoutParams(lp2);
			((ReflectImageView)bookImage).setImageBitmap(
					scaledBitmap,
					mHistoryBooks.get(historyBookIdx).isReaded(),
					checkBookIsSelected(mHistoryBooks.get(historyBookIdx)),
					mHistoryBooks.get(historyBookIdx).isHavingDownloadMode());
					
					// メモリ解放
					scaledBitmap.recycle();

					trimBitmap.recycle();

					bit.recycle();

					bookImage.setBackgroundDrawable(null);
			// The spinner is hidden and its drawables are released, then the finished cover is
			// shown.
			progressBar.setVisibility(View.GONE);
			progressBar.destroyDrawingCache();
			progressBar.setBackgroundDrawable(null);
			progressBar.setProgressDrawable(null);
			bookImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Check book is selected.
	 *
	 * @param historyBook the history_book
	 * @return true, if successful
	 */
	private boolean checkBookIsSelected(HistoryBook historyBook){
		// Selection keys always have the form "id,csid". Other code rebuilds them with split(","),
		// so that parsing only works for ids without commas.
		return mSelectedBooks.contains(historyBook.getId() + "," + historyBook.getCsid());
	}

	/**
	 * Finish long click.
	 *
	 * @param bookImage the book image
	 */
	protected void finishLongClick(ImageView bookImage) {
		// The dragged cell slides into the slot of its current sort number, and then every sort
		// number is saved.
		DraggableRelativeLayout dRL = (DraggableRelativeLayout)bookImage.getParent();

		// Animates the cell into its current slot.
		moveBookToCurrentPosition(dRL.getSortNo());

		/** sortNo更新*/
		updateSortNo();

	}

	/**
	 * Update sort no.
	 */
	protected void updateSortNo() {
		// Each cell's sort number is copied to the book at the same index, and all books are
		// written in one model call. This relies on the two lists being aligned.
		ArrayList<HistoryBook> historyBooks = new ArrayList<HistoryBook>();
		for (int i = 0; i < mHistoryBooks.size(); i++) {
			int sortNo = getDraggableRelativeLayoutSortNoByIdx(i);
			HistoryBook hist = mHistoryBooks.get(i);
			hist.setSortNo(sortNo);
			historyBooks.add(hist);
		}
		mHistoryBookModel.updateSortNoHistoryBook(historyBooks);
	}

	/**
	 * Gets the hit book idx.
	 *
	 * @param x the x
	 * @param y the y
	 * @param exclusionSortNo the exclusion sort no
	 * @return the hit book idx
	 */
	protected int getHitBookIdx(int x, int y, int exclusionSortNo) {

		// y arrives in scroll-content coordinates and is shifted up by twice the sub-toolbar
		// height. The first cell other than the dragged one whose hit rectangle contains the point
		// gives its sort number. If none does, the result is -1.
		Rect hitRect = new Rect();
		RelativeLayout bookSubToolBar = (RelativeLayout) findViewById(R.id.sub_tool);
		y -= (bookSubToolBar.getHeight()) * 2;

		for (int j = 0; j < mHistoryBooks.size(); j++) {
			int sortNo = getDraggableRelativeLayoutSortNoByIdx(j);
			if (sortNo != exclusionSortNo) {
				DraggableRelativeLayout dRL = getDraggableRelativeLayoutBySortNo(sortNo);
				dRL.getHitRect(hitRect);
				if (hitRect.contains(x, y)) {
					return sortNo;
				}
			}
		}
		return -1;
	}

	/**
	 * Gets the draggable relative layout by sort no.
	 *
	 * @param sortNo the sort no
	 * @return the draggable relative layout by sort no
	 */
	private DraggableRelativeLayout getDraggableRelativeLayoutBySortNo (int sortNo) {
		
		// A linear search over the cells. When no cell has that number, a new detached cell is
		// returned, so callers never get null but changes to that result appear nowhere.
		for (int i = 0; i < mHistoryBooks.size(); i++) {
			if (getDraggableRelativeLayoutSortNoByIdx(i) == sortNo) {
				return mDraggableRLList.get(i);
			}
		}
		return new DraggableRelativeLayout(this,null);
	}	

	/**
	 * Gets the draggable relative layout Idx by sort no.
	 *
	 * @param sortNo the sort no
	 * @return the draggable relative layout index, or -1 if not found
	 */
	private int getDraggableRelativeLayoutIndexBySortNo (int sortNo) {

		for (int i = 0; i < mHistoryBooks.size(); i++) {
			if (getDraggableRelativeLayoutSortNoByIdx(i) == sortNo) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Gets the draggable relative layout sort no by idx.
	 *
	 * @param idx the idx
	 * @return the draggable relative layout sort no by idx
	 */
	public int getDraggableRelativeLayoutSortNoByIdx (int idx) {

		// idx must be below mDraggableRLList.size(). Callers loop to mHistoryBooks.size(), so both
		// lists must have the same length.
		return mDraggableRLList.get(idx).getSortNo();

	}

	/**
	 * Sets the book position.
	 */
	public void setBookPosition(){
		// Cell widths are computed first because getBookPositionByIdx reads them. Cells are placed
		// by list index, not by sort number.
		setBookShelfCellWidth();
		
		for (int i = 0; i < mHistoryBooks.size(); i++) {

			DraggableRelativeLayout dRL = mDraggableRLList.get(i);
			dRL.setPositionByLayoutParams(getBookPositionByIdx(i));
		}
	}

	private void setBookShelfCellWidth(){
		// The usable width is split evenly by the column count. For example, (1080 - 2×40) / 3
		// gives 333 px. Here the colspan resources must be integers, while setBookShelfBackGround
		// parses them as doubles.
		mBookShelfPortraitCellWidth = (int)(mDisplayInfo.getWidthPixels() - getBookShelfMarginLeft() * 2) / Integer.parseInt(getResources().getString(R.string.book_shelf_colspan_portrait));
		mBookShelfLandscapeCellWidth = (int)(mDisplayInfo.getWidthPixels() - getBookShelfMarginLeft() * 2) / Integer.parseInt(getResources().getString(R.string.book_shelf_colspan_landscape));
	}

	/**
	 * Gets the book position by idx.
	 *
	 * @param bookIdx the book idx
	 * @return the book position by idx
	 */
	public Point getBookPositionByIdx(int bookIdx){
		// Cells fill the grid row by row. With 3 columns, a cell width of 333, a cell height of
		// 400, a left margin of 40 and a top margin of 20, index 4 is column 1 of row 1, at x 373
		// and y 420.
		int x;
		int y;

		if(isPortrait()) {

			int cols;

			cols = Integer.parseInt(getResources().getString(R.string.book_shelf_colspan_portrait));
			x = (bookIdx % cols) * mBookShelfPortraitCellWidth + getBookShelfMarginLeft();
			y = (bookIdx / cols) * getBookShelfCellHeight()  + getBookShelfMarginTop();

		} else {

			int cols;

			cols = Integer.parseInt(getResources().getString(R.string.book_shelf_colspan_landscape));

			x = (bookIdx % cols) * mBookShelfLandscapeCellWidth  + getBookShelfMarginLeft();

			y = (bookIdx / cols) * getBookShelfCellHeight() + getBookShelfMarginTop();
		}
		return new Point(x,y);
	}


	/**
	 * bookImage を全て取得してそれぞれにイベントリスナーを設置する
	 */
	public void setBookImageListenerEvent() {

		// Run after a reorder so each book's click and touch listeners sit on the cell that now
		// carries its sort number.
		for (int i = 0; i < mHistoryBooks.size(); i++) {

			HistoryBook history_book = mHistoryBooks.get(i);

			DraggableRelativeLayout dRL = getDraggableRelativeLayoutBySortNo(history_book.getSortNo());
			ImageView bookImage = (ImageView)dRL.getChildAt(DraggableRelativeLayout.CHILD_INDEX_BOOK_IMAGE);

			setBookImageClickListener(bookImage, history_book);
			setBookImageTouchListener(bookImage, history_book);

		}
	}

	/**
	 * Sets the selected status.
	 *
	 * @param history_book the new selected status
	 */
	private void setSelectedStatus(HistoryBook history_book) {
		// Toggles the book in or out of the selection. mIsSelected keeps the result of that toggle
		// for setCoverBitmapStatus. The move and delete buttons become active only while the
		// selection is not empty; otherwise their *_selected images show instead.
		String bid = history_book.getId() + "," + history_book.getCsid();
		if(mSelectedBooks.size() > 0) {
			if(mSelectedBooks.contains(bid)) {
				mSelectedBooks.remove(bid);
				mIsSelected = false;
			} else {
				mSelectedBooks.add(bid);
				mIsSelected = true;
			}
		} else {
			mSelectedBooks.add(bid);
			mIsSelected = true;
		}
		ImageView moveSelected = (ImageView) findViewById(R.id.move_selected);
		ImageView deleteSelected = (ImageView) findViewById(R.id.delete_selected);
		if(mSelectedBooks.size() > 0) {
			moveSelected.setVisibility(View.INVISIBLE);
			deleteSelected.setVisibility(View.INVISIBLE);
			move.setVisibility(View.VISIBLE);
			delete.setVisibility(View.VISIBLE);
		} else {
			moveSelected.setVisibility(View.VISIBLE);
			deleteSelected.setVisibility(View.VISIBLE);
			move.setVisibility(View.INVISIBLE);
			delete.setVisibility(View.INVISIBLE);
		}	   
	}


	/**
	 * Sets the cover bitmap status.
	 *
	 * @param bookImage the new cover bitmap status
	 */
	private void setCoverBitmapStatus(ImageView bookImage, HistoryBook history_book) {

		// Redraws a cover from the cached cover.png after a selection change, with the same crop
		// and fit as coverBitmapDownloaded. It reads mIsSelected, so it must run right after
		// setSelectedStatus.
		System.gc();
	    BitmapFactory.Options opt = new BitmapFactory.Options();
	    opt.inScaled = false;
		opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
		mStorage = StorageUtil.getStorageInstance(this, history_book.getId(), history_book.getCsid());
		Bitmap bmp = JPEGFileCache.getImage(
				mStorage.getCachePath("cover.png"),mOpt, mKey, history_book.isDrm());

		if(bmp == null) {
			bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.cover_no_image);
		}

		int imageW = bmp.getWidth();
		int imageH = bmp.getHeight();
		float pageH = 1.5f;
		if (!history_book.getH().equals("")) {
			pageH = Float.parseFloat(history_book.getH());
		} else if (!"".equals(history_book.getDivH())) {
			pageH = Float.parseFloat(history_book.getDivH());
		}
		float pageW = 1.0f;
		if (!history_book.getW().equals("")) {
			pageW = Float.parseFloat(history_book.getW());
		} else if (!"".equals(history_book.getDivW())) {
			pageW = Float.parseFloat(history_book.getDivW());
		}
		float expansionRate;
		float scale = pageW / pageH;
		int offSetX;
		int offSetY;
		int trimH;
		int trimW;
		if (scale >= 1) {
			offSetX = 0;
			offSetY = (int)(imageH/2 - imageW/scale/2);
			trimH = (int)(imageW / scale);
			trimW = imageW;
			expansionRate = (float) getBookImageWidth() / trimW;
		} else {
			offSetX = (int) (imageW / 2 - imageH * scale / 2);
			offSetY = 0;
			trimH = imageH;
			trimW = (int)(imageH * scale);
			expansionRate = mDensityRate * getBookImageHeight() / trimH;
		}
		//負数になった場合の補正
		if(offSetX < 0){
			offSetX = 0;
		}
		if(offSetY < 0){
			offSetY = 0;
		}
		//元画像の領域外参照しない
		if(trimH > imageH){
			trimH = imageH;
		}
		if(trimW > imageW){
			trimW = imageW;
		}
		//最小サイズは1
		if(trimW < 1){
			trimW = 1;
		}
		if(trimH < 1){
			trimH = 1;
		}
		Bitmap trimBitmap = Bitmap.createBitmap(bmp, offSetX, offSetY, trimW, trimH);
		int dstW = (int)(trimW * expansionRate);
		int dstH = (int)(trimH * expansionRate);
		if (scale >= 1 && dstH > getBookImageHeight()) {
			float reExpansionRate = (float) getBookImageHeight()/dstH;
			dstW = (int) (dstW * reExpansionRate);
			dstH = (int) (dstH * reExpansionRate);
		} 
		if (scale < 1 &&dstW > getBookImageWidth()) {
			float reExpansionRate = (float) getBookImageWidth()/dstW;
			dstW = (int) (dstW * reExpansionRate);
			dstH = (int) (dstH * reExpansionRate);
		}
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(
				trimBitmap,
				dstW,
				dstH,
				true);

		float addMarginLeft = getBookImageWidth() - scaledBitmap.getWidth();
		if (addMarginLeft > 0) addMarginLeft = addMarginLeft / 2;

		RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) createBookImageParamWC();
		lp2.leftMargin += (int) addMarginLeft;

		bookImage.setLayoutParams(lp2);
		((ReflectImageView)bookImage).setImageBitmap(scaledBitmap,
				history_book.isReaded(),
				mIsSelected,
				history_book.isHavingDownloadMode());
				
				// メモリ解放
				trimBitmap.recycle();
				
				scaledBitmap.recycle();
		
				bmp.recycle();

				bookImage.setBackgroundDrawable(null);
		bookImage.setVisibility(View.VISIBLE);
	}

	/**
	 * Created anew by each initBookShelf. It receives events from the shelf scroll view and from
	 * cover touches.
	 */
	GestureDetector gestureDetector;
	/**
	 * Sets the draggable listener event.
	 *
	 * @param bookImage the new draggable listener event
	 */
	private void setBookImageTouchListener(final ImageView bookImage, final HistoryBook history_book) {
		
		bookImage.setOnTouchListener(new View.OnTouchListener() {
			
			int moveGroupId;

			public boolean onTouch(View v, MotionEvent event) {
				// Reset on every event. Only the ACTION_UP of a drag that began with a long press
				// sets it again.
				mIsLongClickEnded = false;
				
				DraggableInsideScrollView sView = (DraggableInsideScrollView) findViewById(R.id.bookshelf_scroll_view);

				// The scroll view is missing during a rebuild, so the event is left unhandled.
				if (sView == null) return false;
				// 200ms以上押し続けたらドラッグ開始とみなす
				if (event.getEventTime() - event.getDownTime() >= 200 && mIsTurning == false && !mIsScrolling) {
					// A press held for 200 ms while the shelf is neither turning nor scrolling
					// becomes a drag. Outside edit mode this only makes the next click get
					// swallowed.
					mIsBookMoving = true;
					mIsBookMovingEnd = false;
				}
			
				// During a drag in edit mode, the cell gets the event, the overlay image follows
				// the finger (except during edit or group animations), and the cell under the
				// finger is hit-tested.
				if(mIsBookMoving && mIsEditMode ){

					DraggableRelativeLayout dRL = (DraggableRelativeLayout)bookImage.getParent();

					dRL.onTouchEvent(event);
					
					
					if (mIsBookShelfTranslateAnim == false && mIsEditModeAnimation == false) {
						// The overlay shows the selected icon only for books in the selection.
						// mIsSelected is set just for this call.
						if (mSelectedBooks.contains(history_book.getId() + "," + history_book.getCsid())) {
							mIsSelected = true;
							drawDragBookImage(bookImage, history_book, dRL, event, mIsSelected);
							mIsSelected = false;
						} else {
							drawDragBookImage(bookImage, history_book, dRL, event, false);
						}
					}					
					/*ここからDraggableRelativeLayoutの入れ替え*/
					int hitBookSortNo = getHitBookIdx((int)event.getRawX(), (int)event.getRawY()+sView.getScrollY(), dRL.getSortNo());

					// Landing on another cell shifts the books in between and takes that cell's
					// sort number. The new order is saved and the listeners are bound again.
					if (hitBookSortNo != -1) {
						moveBookWithAnimationSet(hitBookSortNo, dRL.getSortNo());
						updateSortNo();
						setBookImageListenerEvent();
					}
				}


				// While dragging, a finger within 250 px of the top or 150 px of the screen bottom
				// scrolls the shelf 30 px per move event.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					
					if (mIsBookMoving) {
						                		
						/**上スクロール*/
						if (event.getRawY() < SCROLL_UP_AREA_HEIGHT) {

							sView.scrollTo(0, sView.getScrollY() - SCROLLING_SIZE);

						/**下スクロール*/
						} else if (event.getRawY() > (mDisplayInfo.getHeightPixels() - SCROLL_DOWN_AREA_HEIGHT)) {

							sView.scrollTo(0, sView.getScrollY() + SCROLLING_SIZE);
						}
					}else{
						//ActionMoveかつ500ms以上経過後スクロールとみなす
						if(event.getEventTime() - event.getDownTime() >= 500){
							// A move without a drag counts as scrolling once 500 ms have passed.
							// The gesture detector gets raw coordinates, and the scroll view gets
							// the raw y minus the header height.
							mIsScrolling = true;
						}
						/* onTouchから呼ばれたことを通知させる */
					    event.setLocation(event.getRawX(), event.getRawY());
					    gestureDetector.onTouchEvent(event);
					    
					    /**ズレた分を戻す*/
					    LinearLayout header = (LinearLayout)findViewById(R.id.header);
					    event.setLocation(event.getRawX(), event.getRawY() - header.getHeight());
					    
                			    sView.onTouchEvent(event);
					}
						// Move events are consumed so the cover's click handling does not see
						// them.
						return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Lifting without a drag passes the event to the gesture detector, so a fling
					// that starts on a cover can still turn the shelf.
					if(!mIsBookMoving){
						event.setLocation(event.getRawX(), event.getRawY());
					    gestureDetector.onTouchEvent(event);						
					}else{
						// Marks the end of a long press so the onClick that follows does not open
						// the book.
						if(mIsLongClick){
	                		mIsLongClick = false;
	                		Log.d("anim", "mIsLongClickEnded = true");
							mIsLongClickEnded = true;
	                	}
						// In search results a dropped book is neither snapped back nor saved.
						if(mShowRange != ShowRange.All) {
							return false;
						}
						DraggableRelativeLayout dRL = (DraggableRelativeLayout)bookImage.getParent();

						// The cell snaps into its slot and becomes visible again, the overlay is
						// hidden and the orientation is unlocked. A fresh overlay view is created
						// for the next drag.
						moveBookToCurrentPosition(dRL.getSortNo());
						dRL.setVisibility(View.VISIBLE);

						mOverLayBookImage.setVisibility(View.GONE);
						controlOrientationFix(false);

						mOverLayBookImage = new ImageView(getBaseContext());
					    event.setLocation(event.getRawX(), event.getRawY());
					    gestureDetector.onTouchEvent(event);
					}
				}
				else{
					// ACTION_DOWN and other actions go to the cell and to the gesture detector.
					Log.d("else","else");
					DraggableRelativeLayout dRL = (DraggableRelativeLayout)bookImage.getParent();
				    dRL.onTouchEvent(event);
					event.setLocation(event.getRawX(), event.getRawY());
					gestureDetector.onTouchEvent(event);
				}
				
				// Returns false so the click and long-click listeners still receive the touch.
				return false;
			}
		});

	}

	/**
	 * Sets the book image click listener.
	 *
	 * @param bookImage the book image
	 * @param history_book the history_book
	 */
	private void setBookImageClickListener(final ImageView bookImage,
			final HistoryBook history_book) {
		
		// A long press outside edit mode, when not scrolling, opens edit mode. It returns false,
		// so onClick still fires on release, and onClick then returns early because mIsLongClick
		// is set.
		bookImage.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				Log.d("anim", "onLongClick");
				if (!mIsEditMode && !mIsScrolling) {
					
					mIsLongClick = true;
					
					ImageView complete = (ImageView) mEditModeView.findViewById(R.id.complete);
					ImageView completeSelected = (ImageView) mEditModeView.findViewById(R.id.complete_selected);
					
					complete.setVisibility(View.VISIBLE);
					completeSelected.setVisibility(View.INVISIBLE);

					setEditModeVisibleAnimation();

				}

				return false;
			}
		});

		bookImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("anim", "onClick");
				// Swallows the click that follows a long press or a drag, and resets both flags.
				if (mIsLongClick || !mIsBookMovingEnd) {
					mIsBookMovingEnd = true;
					mIsLongClick = false;
					return;
				}
				
				// A tap opens the book only outside edit mode and when the shelf is not turning or
				// scrolling.
				if (!mIsLongClickEnded && !mIsEditMode && !mIsTurning && !mIsScrolling) {
					
					DraggableRelativeLayout dRL = (DraggableRelativeLayout)bookImage.getParent();
					// If this cell reports a download state, all running downloads are saved and
					// stopped before the book opens.
					if(dRL.getDownloadState()) {
						stopAllDownload();
					}
					
					// mIsClicked blocks a second tap until hideStandByImage, transitionToViewer or
					// a failure path clears it.
					if (!mIsClicked) {
						mIsClicked = true;
						// A book without download mode needs the network, so offline only the
						// offline dialog is shown.
						if (!history_book.isHavingDownloadMode() && !NetworkUtil.isConnected(getApplicationContext())) {
							showAfterOnclickOfflineDialog();
							mIsClicked = false;
						} else {
							onBookImageClicked(history_book, dRL.mCollectiveFileDownloader.isDownloading());
						}
					}
				}
				// In edit mode a tap toggles the book's selection and redraws its cover.
				if (mIsEditMode && !mIsScrolling) {
					setSelectedStatus(history_book);
					setCoverBitmapStatus(bookImage, history_book);
				}
				mIsScrolling = false;
				mIsLongClickEnded = false;
			}
		});
	}

	/**
	 * Checks if is exists downloading book.
	 *
	 * @return true, if is exists downloading book
	 */
	private final boolean isExistsDownloadingBook() {

		// Returns true as soon as any cell's downloader reports that it is downloading.
		int sortNo;
		DraggableRelativeLayout dRL;

		for (int i = 0; i < mHistoryBooks.size(); i++) {

			sortNo = getDraggableRelativeLayoutSortNoByIdx(i);
			dRL = getDraggableRelativeLayoutBySortNo(sortNo);

			if (dRL.mCollectiveFileDownloader.isDownloading()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Stop all download.
	 */
	protected void stopAllDownload() {
		// The file count is saved before stopping, so the next build shows the progress bar where
		// it stopped.
		int sortNo;
		DraggableRelativeLayout dRL;

		for (int i = 0; i < mHistoryBooks.size(); i++) {

			sortNo = getDraggableRelativeLayoutSortNoByIdx(i);
			dRL = getDraggableRelativeLayoutBySortNo(sortNo);

			if (dRL.mCollectiveFileDownloader.isDownloading()) {
				/** ダウンロード済みファイル数を保存 */
				dRL.mCollectiveFileDownloader.saveDownloadFileCount();
				dRL.mCollectiveFileDownloader.stopDownload();
			}

		}
	}

	/**
	 * Book image clicked.
	 *
	 * @param historyBook the history_book
	 * @param isDownloading the is downloading
	 */
	private void onBookImageClicked(final HistoryBook historyBook, boolean isDownloading) {

		// mStorage is pointed at this book before the worker thread starts. mIsRich picks the
		// viewer's page-turn style. onPause sets mIsThreadRunning to false, and the worker then
		// only hides the standby screen.
		mStorage = StorageUtil.getStorageInstance(this
				, historyBook.getId()
				, historyBook.getCsid());
		mIsRich = mSharedPreferences.getBoolean(AppConstants.SP_IS_RICH, true);
		mIsThreadRunning = true;
		final BookShelfActivity activity = this;
		// The server checks and downloads below run on a new thread; what they show (dialogs, the
		// viewer) is posted to mHandler.
		new Thread(new Runnable() {
			// The worker checks a no-cache book's contents URL, makes sure ibook.xml is present,
			// reloads or parses it, and then opens the viewer or a dialog through mHandler.
			public void run() {
	 
		/** no_cacheブックのうちIDが「startiasoft.com000」で始まるブックは除く */
		if ( historyBook.isHavingisNoCache() && !historyBook.getId().startsWith(AppConstants.URL_DIRECT_BOOK_ID_PREFIX) ) {
			// One of four login URLs is chosen by csid. Any unknown csid uses the first one.
			String registLoginUrl = null;
			switch (historyBook.getCsid()) {
			case AppConstants.Japan:
				registLoginUrl = LOGIN_URL_JAPAN;
				break;
			case AppConstants.Taiwan:
				registLoginUrl = LOGIN_URL_TAIWAN;
				break;
			case AppConstants.Singapore:
				registLoginUrl = LOGIN_URL_SINGAPORE;
				break;
			case AppConstants.China:
				registLoginUrl = LOGIN_URL_CHINA;
				break;
			default:
				registLoginUrl = LOGIN_URL_JAPAN;
				break;

			}
			try {
				// Asks the server for the book's current contents URL, sending the id, password
				// and device type "1".
				String noCacheCheckUrl = BookUtil.checkContentsResult(historyBook.getId(), historyBook.getPassword(), ANDROID_DEVICE, registLoginUrl);

				/** NO_CACHEブックのContentsURLが変わっていた場合 */
				if(!historyBook.getBookUrl().equals(noCacheCheckUrl)) {

					/** ibook.xmlがアクセス可能か判定 */
					if (!FileCache.isUrlUseful(noCacheCheckUrl + "ibook.xml")) {
						// When ibook.xml is not reachable at the new URL, the dialog is shown and
						// the tap ends without changing the book.
						mHandler.post(new Runnable() {
							public void run() {
								showFileNotFoundDialog();
							}
						});
						mIsClicked = false;
						return;
					}

					/*コンテンツのURLを変更*/
					historyBook.setBookUrl(noCacheCheckUrl);
					mHistoryBookModel.updateHistoryBook(historyBook);
					

					// After the URL change is saved, the book's caches are cleared except for
					// cover.png, so files from the old URL are not reused.
					mStorage = StorageUtil.getStorageInstance(activity
							, historyBook.getId()
							, historyBook.getCsid());

					/*キャッシュのcover.png以外削除*/
					File sdCardCacheDir = new File(mStorage.getSDCardCacheDir(historyBook.getId(), historyBook.getCsid()));
					File bodyCacheDir = new File(mStorage.getBodyCacheDir(historyBook.getId(), historyBook.getCsid()));
					com.dalvivo.actibook.util.Util.deleteFileDistinctSpecifiedFilesForNoCache(sdCardCacheDir, new String[]{"cover.png"});
					com.dalvivo.actibook.util.Util.deleteFileDistinctSpecifiedFilesForNoCache(bodyCacheDir, new String[]{"cover.png"});
				}

			} catch (Exception e) {
				// A failed check is only printed, and the book continues with its stored URL.
				e.printStackTrace();
			}

		}
		
		/** xmlがない場合、取得 */
		if (!FileCache.isExists(getBookFilePath(historyBook.getId()))) {
			
			/** 保存先（外部／内部）を切り替えて存在する場合 */
			
			if(FileCache.isExists(getBookFilePathRetry(historyBook.getId(), historyBook.getCsid())))
			{
				// ibook.xml exists at the other storage location, so the SD-card preference is
				// flipped and mStorage is fetched again to point there.
				mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
				Boolean isSDCard = mSharedPreferences.getBoolean(AppConstants.SP_IS_SD_CARD , false);
				mSharedPreferences.edit().putBoolean(AppConstants.SP_IS_SD_CARD , !(isSDCard)).commit();
				
				mStorage = StorageUtil.getStorageInstance(activity
						, historyBook.getId()
						, historyBook.getCsid());
			}
			else
			{
				// Otherwise ibook.xml is downloaded. A false result or an exception shows the
				// not-found dialog and ends the tap.
				try {
					boolean isBookXMLExists = FileCache.saveXMLFile(getBookFilePath(historyBook.getId()),
							historyBook.getBookUrl() + "ibook.xml"
							+ historyBook.getAuthorString(), mKey, historyBook.isDrm());
					if (!isBookXMLExists) {
						mHandler.post(new Runnable() {
							public void run() {
								BookUtil.showDownloadFileNotFoundDialog(activity, null, null);
							}
						});
						mIsClicked = false;
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						public void run() {
							BookUtil.showDownloadFileNotFoundDialog(activity, null, null);
						}
					});
					mIsClicked = false;
					return;
				}
			}
		}

				// This default stands unless the reloadBook branch below replaces it.
				BookReloadResult bookReloadResult = new BookReloadResult();

						// Posts the switch to the standby layout to the UI thread.
						showStandByImage();
						
						// A book with an empty URL skips all server work. Its history date is
						// updated and it opens from local data.
						if (historyBook.getBookUrl().equals("")) {
							historyBook.setHistory_date(Util.getCurrentTime());
							mHistoryBookModel.updateHistoryBook(historyBook);
							if(!historyBook.isHavingDownloadMode()){
								mHandler.post(new Runnable() {
									public void run() {
										showAfterOnclickOnlineDialog(historyBook);
									}
								});
							} else {
								mHandler.post(new Runnable() {
									public void run() {
										transitionToViewer(historyBook);
									}
								});
							}
						}else{

							try {
								String bookId = historyBook.getId();
								int bookCsid = historyBook.getCsid();

								// A book that was never read is remembered in
								// mHistoryBookForReloadConfirmed, its XML files are fetched, and
								// the UI thread then calls showReadingModeSelectDialog to choose
								// between no-cache and download mode.
								if (!historyBook.isReaded()) {
									if (NetworkUtil.isConnected(activity)) {
										mHistoryBookForReloadConfirmed = historyBook;
										BookXMLParser ibookXmlParser = new BookXMLParser();
										ArrayList<Book> mBooks = ibookXmlParser.parse(
												getBookFilePath(bookId), mKey, historyBook.isDrm());

										downloadXMLFile(mBooks , historyBook);

										mHandler.post(new Runnable() {
											public void run() {
												showReadingModeSelectDialog(null);
											}
										});

										return;
									} else {
										// 一度も読み込んでいないブックかつ現在オフラインの場合はオフラインダイアログを表示して終了
										mHandler.post(new Runnable() {
											public void run() {
												showOfflineAlert();
											}
										});
										return;
									}
								} else {
									// A book that was read before, opened offline, gets the offer
									// to view it from cache.
									if (!NetworkUtil.isConnected(activity)) {
										/* オンラインブックかつオフラインの場合 */
										showServerContentsNotFoundDialog(historyBook);
										return;
									} else {
										// reloadBook reports whether the contents changed.
										// ibook.xml is then saved again, and a failed save shows
										// the not-found dialog.
										bookReloadResult = BookUtil
												.reloadBook(activity,
														mStorage,
														historyBook.getBookUrl(),
														historyBook.getId(),
														historyBook.getCsid(),
														historyBook.getAuthorString(),
														getBookFilePath(bookId),
														mKey);

										boolean isBookXMLExists;
										// ibook.xmlが存在するかどうかで判断
										isBookXMLExists = FileCache
												.saveXMLFile(
														getBookFilePath(bookId),
														historyBook
														.getBookUrl()
														+ "ibook.xml"
														+ historyBook
														.getAuthorString(),
														mKey, historyBook.isDrm());

										if (!isBookXMLExists) {
											hideStandByImage();
											mHandler.post(new Runnable() {
												public void run() {
													showFileNotFoundDialog();
												}
											});
											return;
										}
										BookXMLParser ibookXmlParser = new BookXMLParser();
										ArrayList<Book> mBooks = ibookXmlParser.parse(
												getBookFilePath(bookId), mKey, historyBook.isDrm());
										// An empty total in the new ibook.xml is treated like a
										// missing file.
										if ("".equals(mBooks.get(0).getTotal())) {
											hideStandByImage();
											mHandler.post(new Runnable() {
												public void run() {
													showFileNotFoundDialog();
												}
											});
											mIsClicked = false;
											return;
										}

										// The download-mode and no-cache flags are updated from
										// the fresh ibook.xml and saved.
										historyBook.setHavingDownloadMode(mBooks.get(0).getIsHavingDownloadMode());
										historyBook.setHavingisNoCache(mBooks.get(0).getIsHavingNoCache());
										mHistoryBookModel.updateHistoryBook(historyBook);

										downloadXMLFile(mBooks , historyBook);

										// Fetches the system files with download mode off. The
										// completion callback, systemFileDownloaded, does nothing.
										boolean isDownloadMode = false;
										SystemFileDownloadTask systemTask = new SystemFileDownloadTask(
												(SystemFileDownloadable) activity,
												getLinkFilePath(bookId),
												getPageLinkFilePath(bookId),
												getPagesFilePath(bookId),
												getFileListLinkFilePath(bookId),
												historyBook.getBookUrl(), bookId, bookCsid,
												mStorage, historyBook.getAuthorString(), mKey, isDownloadMode, historyBook.isDrm());
										systemTask.execute(); 
									}								
								}
							} catch (Exception e) {
								// After any failure, offline viewing is offered if ibook.xml is
								// cached; otherwise the request-failure dialog is shown.
								e.printStackTrace();
								if (FileCache.isExists(getBookFilePath(historyBook.getId()))) {
									showServerContentsNotFoundDialog(historyBook);
									return;
								} else {
									hideStandByImage();
									System.out.println("bookshelf1111111");
									mHandler.post(new Runnable() {
										public void run() {
											showServerRequestFailureDialog();
										}
									});
									return;
								}
							}

							// If onPause ran meanwhile, only the standby screen is hidden. Changed
							// contents lead to a confirmation; BookReloadConfirmed then chooses
							// the reading mode, and the stored download count is reset to "0".
							if(!mIsThreadRunning){
								hideStandByImage();
							} else if(bookReloadResult.isContentsReloaded()){
								mHandler.post(new Runnable() {
									public void run() {
										BookUtil
										.showReloadConfirmDialog(activity,
												(BookReloadConfirmable) activity);
									}
								});
								// The download count is reset so that the changed contents
								// download from the start.
								historyBook.setDownloadedFileCount("0");
								mHistoryBookModel.updateHistoryBook(historyBook);
								mHistoryBookForReloadConfirmed = historyBook;
								mIsClicked = false;
							} else {
								historyBook.setHistory_date(Util.getCurrentTime());
								mHistoryBookModel.updateHistoryBook(historyBook);
								if(!historyBook.isHavingDownloadMode()){
									mHandler.post(new Runnable() {
										public void run() {
											showAfterOnclickOnlineDialog(historyBook);
										}
									});
								} else {
									mHandler.post(new Runnable() {
										public void run() {
											transitionToViewer(historyBook);
										}
									});
								}
							}

						}


			}
		}).start();
	}

	/**
	 * ダウンロードxml化
	 *
	 * @param books the Book
	 * @param historyBook the History Book
	 * @throws Exception the exception
	 */
	private void downloadXMLFile(ArrayList<Book> books, HistoryBook historyBook) throws Exception {
		// Each file URL is the book URL plus the file name plus the author string. The HD
		// ibook.xml is fetched only when the zoom folder is set. The results of the saves are not
		// checked, and exceptions reach the caller. The path getters use mStorage, so it must be
		// this book's storage.
		String bookId = historyBook.getId();
		
		//HD用ibook.xmlのダウンロード
		if (!books.get(0).getZoomsdFolder().equals("")) {
			FileCache.saveXMLFile(
					getHDBookFilePath(),
					historyBook.getBookUrl()
					+ "ipad/"
					+ "ibook.xml"
					+ historyBook.getAuthorString(),
					mKey, historyBook.isDrm());
		}
		FileCache.saveXMLFile(getLinkFilePath(bookId),
				historyBook.getBookUrl()
				+ "link.xml"
				+ historyBook.getAuthorString(),
				mKey, historyBook.isDrm());
		FileCache.saveXMLFile(getPageLinkFilePath(bookId),
				historyBook.getBookUrl()
				+ "pagelink.xml"
				+ historyBook.getAuthorString(),
				mKey, historyBook.isDrm());
		FileCache.saveXMLFile(getContentFilePath(bookId),
				historyBook.getBookUrl()
				+ "icontent.xml"
				+ historyBook.getAuthorString(),
				mKey, historyBook.isDrm());
		FileCache.saveXMLFile(getPagesFilePath(bookId),
				historyBook.getBookUrl()
				+ "pages.xml"
				+ historyBook.getAuthorString(),
				mKey, historyBook.isDrm());
		FileCache.saveXMLFile(getFileListLinkFilePath(bookId),
				historyBook.getBookUrl()
				+ "filelist.xml"
				+ historyBook.getAuthorString(),
				mKey, historyBook.isDrm());
	}

	/**
	 * Show server request failure dialog.
	 */
	private void showServerRequestFailureDialog() {
		// Dialog texts are looked up by key through AppInfo.getString.
		System.out.println("bookshelf11");
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// ダイアログタイトル設定
		alertDialogBuilder.setTitle(AppInfo.getString(("util_book_request_fail_dialog_title")));
		// ダイアログメッセージ設定
		alertDialogBuilder.setMessage(AppInfo.getString("util_outer_alert_recheck_network_connection"));
		// ポジティブボタン・クリックイベント設定
		alertDialogBuilder.setPositiveButton(AppInfo.getString("util_ok"),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// ダイアログキャンセル設定（false：キャンセル不可、true：キャンセル可能）
		alertDialogBuilder.setCancelable(true);

		// ボタン設定をダイアログ画面に適応
		AlertDialog alertDialog = alertDialogBuilder.create();

		// ダイアログを画面に表示
		alertDialog.show();
	}

	/**
	 * Shows the display config dialog.
	 */
	private void showDisplayConfigDialog() {
		// Item 0 keeps this screen. Item 1 opens the list view with the group, both search words
		// and the show-all flag. Item 2 opens the history list. Both switches finish this
		// activity.
		String[] DIALOG_ITEM = {
				getString(R.string.util_outer_alert_displayconfig_bookshelf_item),
				getString(R.string.util_outer_alert_displayconfig_booklist_item),
				getString(R.string.util_outer_alert_displayconfig_historybook_item)
		};
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(
				AppInfo.getString(("util_outer_label_displayconfig_dialogtitle")));
		
		alertDialogBuilder.setItems(DIALOG_ITEM, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0 : // BookShelfActivity（現在の画面）
					break;
				case 1 : // BookListActivityへ遷移
					Intent intent = new Intent(getApplicationContext(),
							BookListActivity.class);
					intent.putExtra("book_group_id", mBookGroupId);
					intent.putExtra("searchWord", mSearchWordOnWeb);
					intent.putExtra("searchWordInBookShelf", mSearchWordInBookShelf);
					intent.putExtra("searchWord", mSearchWordOnWeb);
					intent.putExtra(AppConstants.EXTRA_IS_SHOW_ALL, (mShowRange==ShowRange.All)? true : false);					
					startActivity(intent);
					finish();
					break;
				case 2 : // HistoryBookListActivityへ遷移
					intent = new Intent(getApplicationContext(),
							HistoryBookListActivity.class);
					intent.putExtra("CalledClass", "BookShelfActivity");
					intent.putExtra("book_group_id", mBookGroupId);
					intent.putExtra("searchWord", mSearchWordOnWeb);
					startActivity(intent);
					finish();
					break;
				}
			}
		});
		alertDialogBuilder.setNegativeButton(getString(R.string.util_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	/**
	 * Show stand by image.
	 */
	public void showStandByImage() {
		// Called from the worker thread in onBookImageClicked. The layout switch is posted through
		// mHandler.
		if (getCurrentFocus() !=  null) {
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		mHandler.post(new Runnable() {
			public void run() {
				mIsShowStandByImage = true;
				((RelativeLayout)findViewById(R.id.layout_main)).setVisibility(View.GONE);
				((RelativeLayout)findViewById(R.id.stand_by_layout)).setVisibility(View.VISIBLE);
			}
		});
	}


	/**
	 * Hide stand by image.
	 */
	public void hideStandByImage() {
		// Also clears mIsClicked, so the next tap on a book is accepted.
		mHandler.post(new Runnable() {
			public void run() {
				mIsShowStandByImage = false;
				RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.layout_main);
				mainLayout.setVisibility(View.VISIBLE);
				((RelativeLayout)findViewById(R.id.stand_by_layout)).setVisibility(View.GONE);
				mIsClicked = false;
			}
		});
	}

	/**
	 * Show file not found dialog.
	 */
	private void showFileNotFoundDialog(){
		// Shown when ibook.xml cannot be fetched or has no total.
		System.out.println("bookshelf22");
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// ダイアログタイトル設定
		alertDialogBuilder.setTitle(AppInfo.getString(("util_book_request_fail_dialog_title")));
		// ダイアログメッセージ設定
		alertDialogBuilder.setMessage(AppInfo.getString("util_book_request_fail_dialog_message"));
		// ポジティブボタン・クリックイベント設定
		alertDialogBuilder.setPositiveButton(AppInfo.getString("util_ok"),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			};
		});

		// ダイアログキャンセル設定（false：キャンセル不可、true：キャンセル可能）
		alertDialogBuilder.setCancelable(true);

		// ボタン設定をダイアログ画面に適応
		AlertDialog alertDialog = alertDialogBuilder.create();

		// ダイアログを画面に表示
		alertDialog.show();
	}

	/**
	 * Show the dialog for viewing a book whose server contents are unreachable.
	 *
	 * @param histBook the history book
	 */
	private void showServerContentsNotFoundDialog(final HistoryBook histBook){
		// Can be called from the worker thread because the dialog is built inside a posted
		// Runnable. OK opens the book from cache, and cancelling hides the standby screen.
		mIsRich = mSharedPreferences.getBoolean(AppConstants.SP_IS_RICH, true);
		final Activity activity = this;
		mHandler.post(new Runnable() {

			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				alertDialogBuilder.setMessage(R.string.util_outer_alert_view_at_offline);
				alertDialogBuilder
				.setPositiveButton(
						AppInfo.getString("util_ok"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								histBook.setHistory_date(Util.getCurrentTime());
								mHistoryBookModel.updateHistoryBook(histBook);
								if(!histBook.isHavingDownloadMode()){
									showAfterOnclickOnlineDialog(histBook);
								} else {
									transitionToViewer(histBook);
								}
							};
						});
				alertDialogBuilder.setCancelable(true);
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						hideStandByImage();
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}

	/**
	 * show Offline Alert.
	 */
	public void showOfflineAlert() {
		// Offered for a book that was never read while the device is offline. OK sets
		// RESULT_OFFLINE and restores the shelf.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.util_outer_alert_addbook_at_offline);
		builder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				setResult(AppConstants.RESULT_OFFLINE);
				hideStandByImage();
			}
		});
		builder.show();
	}
	

	/**
	 * Transition to Viewer.
	 *
	 * @param histBook the hist book
	 */

	private void transitionToViewer(HistoryBook histBook) {
		// mIsClicked is cleared first. After onPause nothing else happens, so a late worker result
		// cannot open the viewer.
		mIsClicked = false;
		if(!mIsOnPause){

			/*履歴ブックの場合はisInHistoryListをtrueに*/
			if(!histBook.isInHistoryList()){
				// Opening a book adds it to the history list the first time.
				histBook.setIsInHistoryList(true);
				mHistoryBookModel.updateHistoryBook(histBook);
			}

			Viewer viewer = new Viewer(this);
			mStorage = StorageUtil.getStorageInstance(this
					, histBook.getId()
					, histBook.getCsid());
			// The SP_IS_RICH preference picks turn style 1; otherwise style 2 is used.
			if (mIsRich) {
				viewer.setTurnStyle(1);
			} else {
				viewer.setTurnStyle(2);
			}
			viewer.setBookUrl(histBook.getBookUrl());

			viewer.setUserID(histBook.getUserID());
			viewer.setUserGroupID(histBook.getUserGroupID());
			viewer.setBookId(histBook.getId());
			viewer.setBookCsid(histBook.getCsid());
			viewer.setAuthorString(histBook.getAuthorString());
			viewer.setIsDrm(histBook.isDrm());
			viewer.setDownloadCompleted(histBook.getIsDownloadCompleted());

			viewer.setBookPath(mStorage.getCacheDir());
			// Download-mode books use view mode 3; all others use view mode 5.
			if(histBook.isHavingDownloadMode()){
				viewer.setViewMode(3);
			}else{
				viewer.setViewMode(5);
			}
			// The viewer is given the listener class by name.
			viewer.setDownloadProcessListener(DownloadHelper.class.getName());
			viewer.setIsSpread(histBook.isSpread());

			AppInfo.setStatusBarHeight(Util.getStatusBarHeight());
			RelativeLayout bookShelfHead = (RelativeLayout)findViewById(R.id.bookshelf_head);
			RelativeLayout bookSubToolBar = (RelativeLayout)findViewById(R.id.sub_tool);
			// Backgrounds are released before the viewer starts.
			mBookShelfGrid.setBackgroundDrawable(null);
			mBookShelfMoveGrid.setBackgroundDrawable(null);
			bookShelfHead.setBackgroundDrawable(null);
			bookSubToolBar.setBackgroundDrawable(null);
			System.gc();
			// The standby flag is cleared through a post, so onResume does not treat the return
			// from the viewer as an interrupted open.
			mHandler.post(new Runnable() {
				public void run() {
					mIsShowStandByImage = false;
				}
			});
			try {
				// A Viewer_Exception is only printed.
				viewer.start();
			} catch (Viewer_Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Move draggable r l sort no ahead.
	 *
	 * @param baseSortNo the base sort no
	 */
	public void moveDraggableRLSortNoAhead(int baseSortNo) {
		// Closes the gap left by a removed book. With base 3 among 1 to 5, cells 4 and 5 become 3
		// and 4.
		DraggableRelativeLayout dRL;
		for (int i = 0; i < mDraggableRLList.size(); i++) {
			if ( mDraggableRLList.get(i).getSortNo() > baseSortNo) {
				dRL = mDraggableRLList.get(i);
				dRL.setSortNo(dRL.getSortNo() - 1);
			}
		}
	}

	/**
	 * Show sort no.
	 */
	public void showSortNo() {
		
		// Logs each cell's index with its sort number.
		for (int i = 0; i < mDraggableRLList.size(); i++) {
			Log.d("sortNo", "DRL i="+i+" sortNo="+mDraggableRLList.get(i).getSortNo());
		}
	}

	/**
	 * @return 保存先を切り替えた場合のibook.xmlのファイルパス
	 */
	private final String getBookFilePathRetry(String bookId, int bookCsid) {
		// Resolves ibook.xml at the alternative storage location for the given book.
		return mStorage.getCachePathRetry(bookId, bookCsid, AppConstants.XML_NAME_BOOK);
	}

	/**
	 * ソート位置からbookの座標を見つける
	 *
	 * @param sortNo
	 * @return bookの座標
	 */
	public Point getBookPositionBySortNo(int sortNo) {
		// Sort numbers start at 1, so sort number 1 maps to grid index 0.
		return getBookPositionByIdx(sortNo-1);
	}

	/**
	 * @return pagesXMLが置かれている一時的ファイルパスを返す
	 */
	private final String getPagesFilePath(String bookId) {
		// Like the other path getters, this ignores bookId and uses the current mStorage.
		return mStorage.getCachePath(AppConstants.XML_NAME_PAGES);
	}

	/**
	 * @return 縦ならtrue、横ならfalse
	 */
	private final Boolean isPortrait() {
		// Landscape and any other orientation value count as not portrait.
		return (getOrientation() == Configuration.ORIENTATION_PORTRAIT) ? true : false;
	}

	/**
	 * @return RelativeLayout.LayoutParams
	 */
	private ViewGroup.LayoutParams createDeleteButtonParam() {
		// Square params with each side equal to getDeleteButtonWidth.
		RelativeLayout.LayoutParams lp;
		lp = new RelativeLayout.LayoutParams(
				getDeleteButtonWidth(), 
				getDeleteButtonWidth());
		return lp;
	}

	/**
	 * @return ibook.xmlが置かれている一時的ファイルパスを返す
	 */
	private final String getBookFilePath(String bookId) {
		return mStorage.getCachePath(AppConstants.XML_NAME_BOOK);
	}

	/**
	 * @return ibook_hd.xmlが置かれている一時的ファイルパスを返す
	 */
	private final String getHDBookFilePath() {
		return mStorage.getCachePath(AppConstants.XML_NAME_HDBOOK);
	}

	/**
	 * @return linkXMLが置かれている一時的ファイルパスを返す
	 */
	private final String getLinkFilePath(String bookId) {
		return mStorage.getCachePath(AppConstants.XML_NAME_LINK);
	}

	/**
	 * @return pageLinkXMLが置かれている一時的ファイルパスを返す
	 */
	private final String getPageLinkFilePath(String bookId) {
		return mStorage.getCachePath(AppConstants.XML_NAME_PAGELINK);
	}

	/**
	 * @return FileListXMLが置かれている一時的ファイルパスを返す
	 */
	private final String getFileListLinkFilePath(String bookId) {
		return mStorage.getCachePath(AppConstants.XML_NAME_FILELIST);
	}

	/**
	 * @return ContentsXMLが置かれている一時的ファイルパスを返す
	 */
	private final String getContentFilePath(String bookId) {
		return mStorage.getCachePath(AppConstants.XML_NAME_CONTENT);
	}

	/**
	 * @return 端末の向きを返す
	 */
	private final int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

	/**
	 * @return 縦横に合わせて動的に変更した後の本棚のマージン
	 */
	private int getBookShelfMarginLeft() {

		// The margin is the screen width times the ratio for the current orientation.
		return isPortrait() ? (int) (mDisplayInfo.getWidthPixels() * BOOK_SHELF_PORTRAIT_MARGIN_LEFT_RATIO):(int) (mDisplayInfo.getWidthPixels() * BOOK_SHELF_LANDSCAPE_MARGIN_LEFT_RATIO);
	}


	/**
	 * @return 縦横に合わせて動的に変更した後の本棚のセルの高さ
	 */
	private final int getBookShelfCellHeight() {
		// The row height follows the screen width in both orientations.
		return isPortrait() ? (int) (mDisplayInfo.getWidthPixels() * BOOK_SHELF_CELL_PORTRAIT_HEIGHT_RATIO):
			(int) (mDisplayInfo.getWidthPixels() * BOOK_SHELF_CELL_LANDSCAPE_HEIGHT_RATIO);
	}

	/**
	 * @return 端末の向きに合わせて動的に変更した後のBookImageのトップマージン
	 */
	private final int getBookShelfMarginTop() {
		// This is the cell height times the top-margin ratio. It is added to every cell's y.
		return isPortrait() ? (int) (getBookShelfCellHeight() * BOOK_IMAGE_PORTRAIT_MARGIN_TOP_RATIO):
			(int) (getBookShelfCellHeight() * BOOK_IMAGE_LANDSCAPE_MARGIN_TOP_RATIO);
	}

	/**
	 * @return 端末の向きに合わせて動的に変更した後のDeleteButtonの幅
	 */
	private int getDeleteButtonWidth() {
		// Both ratios are 0.2, so the button is a fifth of the cell height in either orientation.
		return isPortrait() ? (int) (getBookShelfCellHeight() * DELETE_BUTTON_PORTRAIT_WIDTH_RATIO):
			(int) (getBookShelfCellHeight() * DELETE_BUTTON_LANDSCAPE_WIDTH_RATIO);
	}

	/**
	 * @return 縦横に合わせて動的に変更した後のBookImageのマージン
	 */
	private final int getBookImageMarginLeft() {
		// The usable width times the ratio, divided by the column count, gives each cover's left
		// margin within its cell.
		return isPortrait() ? (int) (((mDisplayInfo.getWidthPixels() - getBookShelfMarginLeft() * 2) * BOOK_IMAGE_PORTRAIT_MARGIN_LEFT_RATIO)) / Integer.parseInt(getResources().getString(R.string.book_shelf_colspan_portrait)):
			(int) (((mDisplayInfo.getWidthPixels() - getBookShelfMarginLeft() * 2) * BOOK_IMAGE_LANDSCAPE_MARGIN_LEFT_RATIO)) / Integer.parseInt(getResources().getString(R.string.book_shelf_colspan_landscape));

	}
	
	/**
	 * @return 縦横に合わせて動的に変更した後のBody View左端のマージン
	 */
	private final int getBookImageBodyMarginLeft() {
		// The portrait ratio is used here even in landscape, with 80 px scaled by it.
		return (int) (getBookImageMarginLeft() + 80 * BOOK_IMAGE_PORTRAIT_MARGIN_LEFT_RATIO);
	}

	/**
	 * @return 縦横に合わせて動的に変更した後のTXTDownloadState の高さ
	 */
	private final int getTxtDownloadStateHeight() {
		// Both branches use the same ratio, so the result depends only on the cell height.
		return isPortrait() ? (int) (getBookShelfCellHeight() * TXT_DOWNLOAD_STATE_HEIGHT_RATIO):
			(int) (getBookShelfCellHeight() * TXT_DOWNLOAD_STATE_HEIGHT_RATIO);
		
	}
	

	/**
	 * Move book with animation set.
	 *
	 * @param hitBookSortNo the hit book idx
	 * @param draggingSortNo the dragging book idx
	 */
	private void moveBookWithAnimationSet (int hitBookSortNo, int draggingSortNo) {
		// The dragged cell is fetched first because renumbering briefly gives two cells the same
		// number. Dragging 2 onto 5 slides 3, 4 and 5 back to become 2, 3 and 4, and the dragged
		// cell becomes 5. Dragging 5 onto 2 slides 4, 3 and 2 forward.
		DraggableRelativeLayout draggingDRL = getDraggableRelativeLayoutBySortNo(draggingSortNo);

		if (hitBookSortNo > draggingSortNo) {
			for (int i = draggingSortNo + 1; i <= hitBookSortNo; i++)
			{
				moveBackBook(i);
				DraggableRelativeLayout dRL = getDraggableRelativeLayoutBySortNo(i);
				dRL.setSortNo(i - 1);
			}
		}else{ 
			for (int i = draggingSortNo - 1; i >= hitBookSortNo; i--)
			{
				moveForwardBook(i);
				DraggableRelativeLayout dRL = getDraggableRelativeLayoutBySortNo(i);
				dRL.setSortNo(i + 1);
			}
		}
		draggingDRL.setSortNo(hitBookSortNo);
	}

	/**
	 * moveBook(sortNo, sortNo + 1)をコールする.
	 *
	 * @param sortNo the sort no
	 */
	private void moveForwardBook(int sortNo) {
		// Animates the cell at sortNo one slot later.
		moveBook(sortNo, sortNo + 1);

	}

	/**
	 * moveBook(sortNo, sortNo - 1)をコールする.
	 *
	 * @param sortNo the sort no
	 */
	private void moveBackBook(int sortNo) {
		// Animates the cell at sortNo one slot earlier.
		moveBook(sortNo, sortNo - 1);
	}

	/**
	 * Move book to current position.
	 *
	 * @param sortNo the sort no
	 */
	private void moveBookToCurrentPosition(int sortNo) {

		// Moves the cell from its current on-screen left and top to its slot. The -1 passes no new
		// sort number.
		DraggableRelativeLayout fromDRL = getDraggableRelativeLayoutBySortNo(sortNo);
		Point fromPoint = new Point(fromDRL.getLeft(), fromDRL.getTop());
		Point toPoint = getBookPositionBySortNo(sortNo);
		setBookTranslateAnimation(toPoint, fromPoint, sortNo, -1);

	}


	/**
	 * Move book.
	 *
	 * @param fromSortNo the from sort no
	 * @param toSortNo the to sort no
	 */
	private void moveBook(int fromSortNo, int toSortNo) {

		DraggableRelativeLayout fromDRL = getDraggableRelativeLayoutBySortNo(fromSortNo);
		Point nothingPoint = getBookPositionByIdx(fromDRL.getSortNo());
		//変更前の位置
		Point fromPoint = getBookPositionBySortNo(fromSortNo);
		//変更後の位置
		Point toPoint= getBookPositionBySortNo(toSortNo);

		// Animates the cell between the slots of the two sort numbers. Its own sort number is
		// changed by the caller.
		setBookTranslateAnimation(toPoint, fromPoint, fromSortNo, toSortNo);
	}

	/**
	 * Sets the book translate animation.
	 *
	 * @param toPoint the to point
	 * @param fromPoint the from point
	 * @param targetSortNo the sort no of the moved book
	 * @param changeToSortNo the new sort no
	 */
	private void setBookTranslateAnimation(Point toPoint,
			Point fromPoint, final int targetSortNo, final int changeToSortNo) {

		// The cell is placed at its destination at once, and the animation runs from the old
		// position to 0 offset. Moving from (40,20) to (373,20) starts the animation at x -333. It
		// lasts 400 ms.
		final DraggableRelativeLayout fromDRL = getDraggableRelativeLayoutBySortNo(targetSortNo);

		//本を移動させるベクトル
		int diffX = toPoint.x - fromPoint.x;
		int diffY = toPoint.y - fromPoint.y;

		TranslateAnimation translate = new TranslateAnimation(
				-diffX,
				0,
				-diffY,
				0);
		translate.setDuration(400);

		fromDRL.setPositionByLayoutParams(toPoint);

		// layout() is applied immediately so the next hit test sees the new bounds before any
		// layout pass.
		fromDRL.layout(toPoint.x,toPoint.y , 
				toPoint.x + fromDRL.getWidth(), toPoint.y + fromDRL.getHeight());

		translate.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation anim) { }

			public void onAnimationEnd(Animation anim) {
				// 長押し中は移動中フラグを落とさない
				if (!mIsLongClick) {
					mIsBookMoving = false;
				}
			}

			public void onAnimationRepeat(Animation anim) { }
		});
		fromDRL.startAnimation(translate);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
	    // Back in edit mode closes edit mode and clears the selection instead of leaving the
	    // screen.
	    if (keyCode == KeyEvent.KEYCODE_BACK && mIsEditMode) {
	        mIsEditMode = false;
	        mEditModeView.setVisibility(View.INVISIBLE);
	        ImageView editMode = (ImageView) this.findViewById(R.id.editmode);
	        editMode.setVisibility(View.VISIBLE);
	    		clearSelectedBooksStatus(mHistoryBooks, mSelectedBooks);
	    } else {
	        result = super.onKeyDown(keyCode, event);
	    }
		
		return result;
	}

	/**
	 * @return RelativeLayout.LayoutParams
	 */
	private ViewGroup.LayoutParams createBookImageParamWC() {
		RelativeLayout.LayoutParams lp;
		// The cover wraps its content. Its left margin places it in the cell, and its bottom
		// margin leaves room for the download state.
		lp = new RelativeLayout.LayoutParams(
				WC, 
				WC);
		lp.setMargins(getBookImageMarginLeft(), 0, 0, getTxtDownloadStateHeight());
		return lp;
	}

	/**
	 * @return RelativeLayout.LayoutParams
	 */
	private ViewGroup.LayoutParams createProgressBarParam() {
		RelativeLayout.LayoutParams lp;
		// The spinner is a square of the cover width, raised 3/8 of the cover height above the
		// bottom margin. With a cover height of 240 px it sits 90 px higher.
		lp = new RelativeLayout.LayoutParams(
				getBookImageWidth(),
				getBookImageWidth());
		lp.setMargins(getBookImageMarginLeft(), 0, 0, getTxtDownloadStateHeight() + getBookImageHeight() * 3 / 8);
		
		return lp;
	}

	/**
	 * @return the book image width
	 */
	private int getBookImageWidth() {
		// The usable width times the ratio, divided by the columns, gives the target cover width.
		return isPortrait() ? (int) ((mDisplayInfo.getWidthPixels()- getBookShelfMarginLeft() * 2) * BOOK_IMAGE_PORTRAIT_WIDTH_RATIO)/ Integer.parseInt(getResources().getString(R.string.book_shelf_colspan_portrait)):
			(int) ((mDisplayInfo.getWidthPixels()- getBookShelfMarginLeft() * 2) * BOOK_IMAGE_LANDSCAPE_WIDTH_RATIO)/ Integer.parseInt(getResources().getString(R.string.book_shelf_colspan_landscape));
	}

	/**
	 * @return the book image height
	 */
	private int getBookImageHeight() {
		// The cell height times the ratio gives the target cover height.
		return isPortrait() ? (int) (getBookShelfCellHeight() * BOOK_IMAGE_PORTRAIT_HEIGHT_RATIO):
			(int) (getBookShelfCellHeight() * BOOK_IMAGE_LANDSCAPE_HEIGHT_RATIO);
	}

	/**
	 * @return the download progress bar height
	 */
	private int getDownloadProgressBarHeight() {
		// DOWNLOAD_PROGRESS_BAR_HEIGHT times mDensityRate, which is fixed at 1, gives 10 px.
		return (int) (DOWNLOAD_PROGRESS_BAR_HEIGHT * mDensityRate);
	}

	/**
	 * Creates the download progress bar param.
	 *
	 * @return RelativeLayout.LayoutParams
	 */
	@SuppressWarnings("deprecation")
	private ViewGroup.LayoutParams createDownloadProgressBarParam() {
		RelativeLayout.LayoutParams lp;
		// The bar matches the cover width and aligns to the bottom of the view with
		// LAYOUT_ID_BOOK_IMAGE, which is the cover in the same cell.
		lp = new RelativeLayout.LayoutParams(
				getBookImageWidth(),
				getDownloadProgressBarHeight());
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, LAYOUT_ID_BOOK_IMAGE);
		lp.setMargins(getBookImageBodyMarginLeft(), 0, 0, 0);
		return lp;
	}

	/**
	 * Control orientation fix.
	 *
	 * @param fixOrient the fix orient
	 */
	private void controlOrientationFix(boolean fixOrient) {
		// true locks the orientation the screen has now. false unlocks it.
		if (fixOrient) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/**
	 * no cache.
	 *
	 * @param book the book
	 */
	public void noCache(Book book) {
		// mHistoryBookForReloadConfirmed must already be set by onBookImageClicked. The book is
		// marked as read, filled from the parsed Book, saved, and then opened.
		mHistoryBookForReloadConfirmed.setHistory_date(Util.getCurrentTime());
		mHistoryBookForReloadConfirmed.setReaded(true);
		mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, false, true);
		mHistoryBookModel
		.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);

		if(!mHistoryBookForReloadConfirmed.isHavingDownloadMode()){
			showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed);
		} else {
			transitionToViewer(mHistoryBookForReloadConfirmed);
		}
	}

	/**
	 * Download mode selected.
	 *
	 * @param book the book
	 */
	public void downloadModeSelected(Book book) {

		// The same as noCache, except the third argument to setHistoryBookData is true.
		mHistoryBookForReloadConfirmed.setHistory_date(Util.getCurrentTime());
		mHistoryBookForReloadConfirmed.setReaded(true);
		mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book
				, true, true);
		mHistoryBookModel
		.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);

		if(!mHistoryBookForReloadConfirmed.isHavingDownloadMode()){
			showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed);
		} else {
			transitionToViewer(mHistoryBookForReloadConfirmed);
		}
	}

	/* (non-Javadoc)
	 * @see com.ixrenex.ixrenex.util.BookReloadConfirmable#BookReloadConfirmed()
	 */
	public void BookReloadConfirmed(){
		// Called after the reload confirmation, and chooses the reading mode for the remembered
		// book.
		showReadingModeSelectDialog(null);
	}

	/**
	 * ibook.xmlの内容に応じてno cacheかダウンロードモードかを選択します.
	 *
	 * @param bookReloadResult
	 *            チェック結果
	 */
	private void showReadingModeSelectDialog(BookReloadResult bookReloadResult) {
		// No dialog appears. ibook.xml of the remembered book is parsed, and its first Book's
		// no-cache flag decides between noCache and downloadModeSelected.
		BookXMLParser ibookXmlParser = new BookXMLParser();
		ArrayList<Book> mBooks = ibookXmlParser.parse(
				getBookFilePath(mHistoryBookForReloadConfirmed
						.getId()),
				mKey,
				mHistoryBookForReloadConfirmed.isDrm());
		Book book = mBooks.get(0);
		if(book.getIsHavingNoCache()){
			noCache(book);
		}else{
			downloadModeSelected(book);
		}
	}

	/**
	 * Sets the edits the mode layout.
	 */
	public void setEditModeLayout(){
		// The edit overlay is inflated for the current orientation and added over the content. The
		// setContentView in initBookShelf removes the previous copy.
		System.gc();
		if (isPortrait()) {
			mEditModeView = getLayoutInflater().inflate(R.layout.bookshelf_editmode_port, null);
		} else {
			mEditModeView = getLayoutInflater().inflate(R.layout.bookshelf_editmode_land, null);
		}
		this.addContentView(mEditModeView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		mEditModeToolBar = mEditModeView.findViewById(R.id.editmodetoolbar);

		// move and delete are set again on every build, and setSelectedStatus uses them.
		move = (ImageView) mEditModeView.findViewById(R.id.move);
		delete = (ImageView) mEditModeView.findViewById(R.id.delete);
		
		if( mIsEditMode){
			mEditModeView.setVisibility(View.VISIBLE);
		} else{
			mEditModeView.setVisibility(View.INVISIBLE);
		}

		// The overlay background consumes every touch that reaches it.
		ImageView backimage = (ImageView) mEditModeView.findViewById(R.id.editmode_backimage);
		backimage.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		// With an empty selection, the move and delete images are swapped for their *_selected
		// variants.
		ImageView moveSelected = (ImageView) findViewById(R.id.move_selected);
		ImageView deleteSelected = (ImageView) findViewById(R.id.delete_selected);
		if(mSelectedBooks.size() == 0) {
			moveSelected.setVisibility(View.VISIBLE);
			deleteSelected.setVisibility(View.VISIBLE);
			move.setVisibility(View.INVISIBLE);
			delete.setVisibility(View.INVISIBLE);
		}

		ImageView complete = (ImageView) mEditModeView.findViewById(R.id.complete);
		// Done clears the selection covers, slides the toolbar out and resets the edit flags.
		complete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ImageView completeSelected = (ImageView) mEditModeView.findViewById(R.id.complete_selected);
				ImageView editMode = (ImageView) findViewById(R.id.editmode);
				editMode.setVisibility(View.VISIBLE);
				completeSelected.setVisibility(View.VISIBLE);
				v.setVisibility(View.INVISIBLE);
				
				clearSelectedBooksStatus(mHistoryBooks, mSelectedBooks);

				Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_close_editmode);
				mEditModeToolBar.startAnimation(animation);
				mEditModeView.setVisibility(View.INVISIBLE);
				mIsEditMode = false;
				mIsBookMoving = false;
				mIsSelected = false;
			}
		});
		// The selection count is passed to the group list. mIsChangeGroup keeps the selection
		// through the pause that follows.
		move.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mIsChangeGroup = true;
				Intent intent = new Intent(getApplicationContext(), BookGroupListActivity.class);
				intent.putExtra("groupId", mBookGroupId);
				intent.putExtra("selectedBooksNum", mSelectedBooks.size());
				startActivityForResult(intent, 0);				
			}
		}); 
		// Asks for confirmation before deleting the selected books.
		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAlertForDelete();
			}
		});
	}
	
	/**
	 * Clear selected books status.
	 *
	 * @param historyBooks the history books
	 * @param selectedBooks the selected books
	 */
	public void clearSelectedBooksStatus(ArrayList<HistoryBook> historyBooks, ArrayList<String> selectedBooks) {
		// Loops over the books, not the selection, so setSelectedStatus can remove entries from
		// selectedBooks safely during the loop. Each selected book is toggled off and redrawn.
		// Entries for books not on the shelf are dropped by the final clear.
		for (int i = 0 ; i<historyBooks.size(); i++) {
			HistoryBook history_book = historyBooks.get(i);
			String bid = history_book.getId() + "," + history_book.getCsid();
			if (selectedBooks.contains(bid)) {
				DraggableRelativeLayout dRL = getDraggableRelativeLayoutBySortNo(history_book.getSortNo());
				ImageView bookImage = (ImageView)dRL.getChildAt(DraggableRelativeLayout.CHILD_INDEX_BOOK_IMAGE);
				setSelectedStatus(history_book);
				setCoverBitmapStatus(bookImage, history_book);
			}
		}
		selectedBooks.clear();
	}
	
	public void showAlertForDelete()
	{
	        	// Two or more books get a message with the count. One book gets its name. With
	        	// none selected, no dialog is shown.
	        	AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(this);
	            alertDialogBuilder.setTitle(AppInfo.getString(("outer_alert_deletebook_in_bookshelf_dialogtitle")));
	            
	            if (mSelectedBooks.size() >= 2) {
	            	String format_deletebook_in_bookshelf_dialogmessage = AppInfo.getString("outer_alert_deletebook_in_bookshelf_dialogmessage");
		            String deletebook_in_bookshelf_dialogmessage = String.format(format_deletebook_in_bookshelf_dialogmessage, mSelectedBooks.size());
		            alertDialogBuilder.setMessage(deletebook_in_bookshelf_dialogmessage);
	            } else if (mSelectedBooks.size() == 0) {
	            	return;
	            } else {
	            	String [] temp = mSelectedBooks.get(0).split(",");
	                // Splits the single selection key back into id and csid to look up the name.
	                final HistoryBook history_book = mHistoryBookModel.getDeleteHistoryBookByBookId(temp[0],Integer.valueOf(temp[1]));
		            String format_deletebook_in_bookshelf_dialogmessage3 = AppInfo.getString("outer_alert_deletebook_in_bookshelf_dialogmessage2");
		            String deletebook_in_bookshelf_dialogmessage3 = String.format(format_deletebook_in_bookshelf_dialogmessage3,history_book.getName());
	            	alertDialogBuilder.setMessage(deletebook_in_bookshelf_dialogmessage3);
	            }
	            final Activity activity = this;
	            alertDialogBuilder.setPositiveButton(R.string.util_yes,
	                  new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int which) 
	                                {
	                                	// The selection is copied for the background cache
	                                	// deletion, because mSelectedBooks is cleared before that
	                                	// thread finishes.
	                                	dialog.dismiss();
	                                	final ArrayList<String> mSelectedArrCp = new ArrayList<String>();
		                				mSelectedArrCp.addAll(mSelectedBooks);
	                	            	StringBuffer deleIds = new StringBuffer();
	                	            	StringBuffer csids = new StringBuffer();
	                				    // Builds quoted ids and plain csids for the model calls.
	                				    // Books a/1 and b/2 give "'a','b'" and "1,2", and the
	                				    // quotes stay in the split ids.
	                				    for (int i = 0;i<mSelectedBooks.size();i++) {
	                				    						String bookInfo = mSelectedBooks.get(i);	
	                				    						String[] temp = bookInfo.split(",");
	                							                        deleIds.append("'"+ temp[0] + "',");
	                							                        csids.append(temp[1] + ",");
	                							                        
	                							                        //download停止
	                							                        int sortNo = mHistoryBookModel.getDeleteHistoryBookByBookId(temp[0],Integer.valueOf(temp[1])).getSortNo();
	                							        			// Each book's download is stopped before its records
	                							        			// are deleted.
	                							        			DraggableRelativeLayout dRL = getDraggableRelativeLayoutBySortNo(sortNo);
	                							        			dRL.mCollectiveFileDownloader.stopDownload();
	                							                        
	                				    }
	                			        // The trailing comma is removed before the lists are
	                			        // joined and split.
	                			        String ids = deleIds.substring(0, deleIds.length()-1).toString();
	                			        String[] tmpIds = ids.split(",");
	                			        String bookCsids = csids.substring(0, csids.length()-1).toString();
	                			        String[] tmpBookCsids = bookCsids.split(",");
	                			        // Deletes the books' shelf entries, bookmarks, links and
	                			        // pages.
	                			        mHistoryBookModel.deleteHistoryBookFromBookShelf(tmpIds, tmpBookCsids);
	            				        mBookmarkModel.deleBookmarksBybookidAndCsid(tmpIds, tmpBookCsids);
	            				        mLinkModel.deleLinks(ids);
	            				        mHistoryBookModel.updateHistoryBook(tmpIds, tmpBookCsids);
	            				        PageModel.delePagesByBookId(activity, ids);

	                				        // Cache files are deleted on a separate thread. The
	                				        // BookUtil call is chosen by whether the book is still
	                				        // in the history list.
	                				        final Runnable runnable = new Runnable() {

	                				            public void run() {
	                				            	for (int i = 0;i<mSelectedArrCp.size();i++) {
						                        					String[] temp = mSelectedArrCp.get(i).split(",");
						                        	            	final HistoryBook history_book = mHistoryBookModel
						                        	                        	.getDeleteHistoryBookByBookId(temp[0],
						                        	                                	Integer.valueOf(temp[1]));
						                        	            	if(history_book != null){
							                        	                    if (history_book.isInHistoryList()) {
							                        	                    	BookUtil.deleteCacheFileOfBookFromBookShelf(
															mStorage,history_book.getId(),
							                        	                                history_book.getCsid());
							                        	                    } else {
							                        	                    	BookUtil.deleteCacheFileOfBook(
															mStorage,history_book.getId(),
							                        	                                history_book.getCsid());
							                        	                    }
						                        	            	}else{
												BookUtil.deleteCacheFileOfBook(
													mStorage,temp[0],
							                        	                                Integer.valueOf(temp[1]));
						                        	            	}
	                				            			 
	                				            		}
	                				            		mSelectedArrCp.clear();
	                				            }
	                				        };

	                				        final Thread thread = new Thread(runnable);
	                				        thread.start();
	                				        
	                	            		
	                	            		// The shelf is rebuilt without the deleted books, and
	                	            		// edit mode closes.
	                	            		initBookShelf();
	                	      		        setBookPosition();	                	      		        
	                	        		    mSelectedBooks.clear();
	                	        			ImageView moveSelected = (ImageView) findViewById(R.id.move_selected);	
	                	            		ImageView deleteSelected = (ImageView) findViewById(R.id.delete_selected);
	                	            		moveSelected.setVisibility(View.VISIBLE);
	                	            		deleteSelected.setVisibility(View.VISIBLE);
	                	            		move.setVisibility(View.INVISIBLE);
	                	        			delete.setVisibility(View.INVISIBLE);	                	        			
	                	                	mEditModeView.setVisibility(View.INVISIBLE);	                	        			
	                	                	ImageView editMode = (ImageView) findViewById(R.id.editmode);
	            	                	    editMode.setVisibility(View.VISIBLE);
	            	                	    
	                	                	mIsEditMode = false;
	                	        			mIsBookMoving = false;
	                	        			mIsSelected = false;
	                            }
	            });
	            alertDialogBuilder.setNegativeButton(R.string.util_no,
	                            new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int which) 
	                                {
	                                	dialog.dismiss();
	                                }
	            });
	            alertDialogBuilder.setCancelable(true);
	            // Kept so onPause can dismiss it.
	            alertDeleteDialog = alertDialogBuilder.create();
	            alertDeleteDialog.show();
}

	/**
	 * Change book group.
	 *
	 * @param book the book
	 * @param currentGroupId the current group id
	 * @param moveGroupId the destination group id
	 */
	private void changeBookGroup(HistoryBook book, int currentGroupId, int moveGroupId) {
		
		// Stops the book's download and slides the later books back. The cell is hidden and
		// removed from the list, and the book is appended to the destination group at size+1. The
		// current group is then reloaded and the cells are reordered as sort numbers 1..n.
		int sortNo = book.getSortNo();
		int index = getDraggableRelativeLayoutIndexBySortNo(sortNo);
		DraggableRelativeLayout dRL = getDraggableRelativeLayoutBySortNo(sortNo);
		dRL.mCollectiveFileDownloader.stopDownload(); //ダウンロード停止 
		// Sort numbers start at 1, so this loop covers every book after the moved one.
		for (int i = sortNo + 1; i <= mDraggableRLList.size(); i++) {
			moveBackBook(i);
		}
		dRL.setVisibility(View.GONE);
		moveDraggableRLSortNoAhead(sortNo);
		mDraggableRLList.remove(index);
		mHistoryBookModel.moveSortNoAhead(sortNo, currentGroupId);
		book.setBookGroupId(moveGroupId);
		book.setSortNo(mHistoryBookModel.getHistoryBooksInBookShelf(moveGroupId).size() + 1);
		mHistoryBookModel.updateHistoryBook(book);
		mHistoryBooks = mHistoryBookModel.getHistoryBooksInBookShelf(currentGroupId);
		
		ArrayList<DraggableRelativeLayout> dRLList = new ArrayList<DraggableRelativeLayout>();
		for (int i=0; i<mHistoryBooks.size(); i++) {
			dRLList.add(getDraggableRelativeLayoutBySortNo(i+1));
		}
		mDraggableRLList = dRLList;
		updateSortNo();
		setBookImageListenerEvent();	
    }
	
	//本棚グループが変更されたときに呼ばれる
	public void editModeToolBarReset(){
		//カレントグループの編集ボタンを点灯させる

		for(int i = 0;i < MAX_BOOKGROUP_NUMBER + 1;i++){
			// Shows the selected icon for the current group and the plain icon for every other
			// group.
			if( i == mBookGroupId ){
				mEditModeIcon[i].setVisibility(View.INVISIBLE);
				mEditModeIconSelected[i].setVisibility(View.VISIBLE);
			}else{
				mEditModeIcon[i].setVisibility(View.VISIBLE);
				mEditModeIconSelected[i].setVisibility(View.INVISIBLE);
			}
		}
		
	}
	
	/**
	 * Turn right book shelf.
	 */
	public void turnRightBookShelf() {

		// Group 0 has no previous shelf, so the turn is ignored.
		if (mBookGroupId != ID_BOOKGROUP1) {
			/** サブツールバーを閉じる */
			if(mIsEditMode && !mEditModeViewStatus){
				// The edit toolbar closes and the selection is dropped, unless the group list
				// asked to keep edit mode.
				Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_close_editmode);
				mEditModeToolBar.startAnimation(animation);
				mEditModeView.setVisibility(View.INVISIBLE);
				mIsEditMode = false;
				mSelectedBooks.clear();
			}
			
			/** 本棚の切り替え中フラグを立てる */
			mIsTurning = true;
			/** 現在表示している本棚をmBookGroupId - 1に変更する */
			mBookGroupId--;
			// 中身クリア
			mBackGroundDrawable = null;

			
			// An empty search box switches back to showing the whole group. A non-empty box keeps
			// the current range and word.
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			EditText searchInBookShelf = (EditText) findViewById(R.id.search_in_bookshelf); 
			if(searchInBookShelf.getText().toString().equalsIgnoreCase("")){
				mSearchWordInBookShelf = searchInBookShelf.getText().toString();
				mShowRange = ShowRange.All;
			}
			im.hideSoftInputFromWindow(searchInBookShelf.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			// The new group is built before the slide starts.
			clearUpAllView();
			initBookShelf();
			setBookPosition();

			/** スライドするアニメーションをセットする */
			Animation animationIn = AnimationUtils.loadAnimation(getBaseContext(),
					R.anim.push_right_in);

			Animation animationOut = AnimationUtils.loadAnimation(getBaseContext(),
					R.anim.push_right_out);

			// The touch listener consumes shelf touches until the slide-in ends and mIsTurning is
			// cleared.
			animationIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {				
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mIsTurning = false;
				}
			});

			// The new grid slides in while the move grid, holding the same background rows, slides
			// out.
			mBookShelfGrid.startAnimation(animationIn);
			mBookShelfMoveGrid.startAnimation(animationOut);

			LinearLayout ll = (LinearLayout) findViewById(R.id.regist_linear01); 
			ll.requestFocus();
		}
	}

	/**
	 * Turn left book shelf.
	 */
	public void turnLeftBookShelf() {

		// Group 2 has no next shelf, so the turn is ignored.
		if (mBookGroupId != ID_BOOKGROUP3) {

			/** サブツールバーを閉じる */
			if(mIsEditMode && !mEditModeViewStatus){
				// The edit toolbar closes and the selection is dropped, unless the group list
				// asked to keep edit mode.
				Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_close_editmode);
				mEditModeToolBar.startAnimation(animation); 
				mEditModeView.setVisibility(View.INVISIBLE);
				mIsEditMode = false;
				mSelectedBooks.clear();
			}

			/** 本棚の切り替え中フラグを立てる */
			mIsTurning = true;
			/** 現在表示している本棚をmBookGroupId + 1に変更する */
			mBookGroupId++;
			// 中身クリア
			mBackGroundDrawable = null;
			

			// An empty search box switches back to showing the whole group.
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			EditText searchInBookShelf = (EditText) findViewById(R.id.search_in_bookshelf); 
			if(searchInBookShelf.getText().toString().equalsIgnoreCase("")){
				mSearchWordInBookShelf = searchInBookShelf.getText().toString();
				mShowRange = ShowRange.All;
			}
			im.hideSoftInputFromWindow(searchInBookShelf.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			// The new group is built before the slide starts.
			clearUpAllView();
			initBookShelf();
			setBookPosition();

			/** スライドするアニメーションをセットする */
			Animation animationIn = AnimationUtils.loadAnimation(getBaseContext(),
					R.anim.push_left_in);

			Animation animationOut = AnimationUtils.loadAnimation(getBaseContext(),
					R.anim.push_left_out);

			// Turning ends when the slide-in finishes.
			animationIn.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {				
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mIsTurning = false;
				}
			});

			// The new grid slides in while the move grid slides out.
			mBookShelfGrid.startAnimation(animationIn);
			mBookShelfMoveGrid.startAnimation(animationOut);

			LinearLayout ll = (LinearLayout) findViewById(R.id.regist_linear01); 
			ll.requestFocus();
		}
	}

	/**
	 * Draw drag book image.
	 *
	 * @param bookImage the book image
	 * @param history_book the history_book
	 * @param dRL the d r l
	 * @param event the event
	 * @param isSelected whether the book is selected
	 */
	public void drawDragBookImage(ImageView bookImage, HistoryBook history_book,
			DraggableRelativeLayout dRL, MotionEvent event, boolean isSelected) {

		// Builds the image that follows the finger from the cached cover, with the same crop and
		// fit as the shelf covers.
		mMoveBookId = history_book.getId();

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = false;
		opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
		// mStorage points at the dragged book so the cached cover path is this book's.
		mStorage = StorageUtil.getStorageInstance(this, history_book.getId(), history_book.getCsid());
		Bitmap bmp = JPEGFileCache.getImage(
				mStorage.getCachePath("cover.png"),mOpt, mKey, history_book.isDrm());

		if(bmp == null) {
			bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.cover_no_image);
		}

		int imageW = bmp.getWidth();
		int imageH = bmp.getHeight();
		float pageH = 1.5f;
		if (!history_book.getH().equals("")) {
			pageH = Float.parseFloat(history_book.getH());
		} else if (!"".equals(history_book.getDivH())) {
			pageH = Float.parseFloat(history_book.getDivH());
		}
		float pageW = 1.0f;
		if (!history_book.getW().equals("")) {
			pageW = Float.parseFloat(history_book.getW());
		} else if (!"".equals(history_book.getDivW())) {
			pageW = Float.parseFloat(history_book.getDivW());
		}
		float expansionRate;
		float scale = pageW / pageH;
		int offSetX;
		int offSetY;
		int trimH;
		int trimW;
		// A wide page keeps the full image width; a tall page keeps the full height.
		if (scale >= 1) {
			offSetX = 0;
			offSetY = (int)(imageH/2 - imageW/scale/2);
			trimH = (int)(imageW / scale);
			trimW = imageW;
			expansionRate = (float) getBookImageWidth() / trimW;
		} else {
			offSetX = (int) (imageW / 2 - imageH * scale / 2);
			offSetY = 0;
			trimH = imageH;
			trimW = (int)(imageH * scale);
			expansionRate = mDensityRate * getBookImageHeight() / trimH;
		}

		//負数になった場合の補正
		if(offSetX < 0){
			offSetX = 0;
		}
		if(offSetY < 0){
			offSetY = 0;
		}
		//元画像の領域外参照しない
		if(trimH > imageH){
			trimH = imageH;
		}
		if(trimW > imageW){
			trimW = imageW;
		}
		//最小サイズは1
		if(trimW < 1){
			trimW = 1;
		}
		if(trimH < 1){
			trimH = 1;
		}
		
		// The crop is cut from the decoded cover.
		Bitmap trimBitmap = Bitmap.createBitmap(bmp, offSetX, offSetY, trimW, trimH);
		
		if( bmp.isRecycled() )
		{
			bmp.recycle();
		}
		// A second fitting pass keeps the drag image inside the cover box.
		int dstW = (int)(trimW * expansionRate);
		int dstH = (int)(trimH * expansionRate);
		if (scale >= 1 && dstH > getBookImageHeight()) {
			float reExpansionRate = (float) getBookImageHeight()/dstH;
			dstW = (int) (dstW * reExpansionRate);
			dstH = (int) (dstH * reExpansionRate);
		} 
		if (scale < 1 && dstW > getBookImageWidth()) {
			float reExpansionRate = (float) getBookImageWidth()/dstW;
			dstW = (int) (dstW * reExpansionRate);
			dstH = (int) (dstH * reExpansionRate);
		}
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(
				trimBitmap,
				dstW,
				dstH,
				true);
		/** メモリ解放 */
		trimBitmap.recycle();
		trimBitmap = null;

		/** 変更可能なコピーを作成 */
		bmp = scaledBitmap.copy(scaledBitmap.getConfig(), true);

		/** メモリ解放 */
		scaledBitmap.recycle();
		scaledBitmap = null;
		
		// The canvas is 40 px wider and 70 px taller than the cover. The cover is drawn at (15,40)
		// with a 15 px outer blur at alpha 125 as its shadow.
		scaledBitmap = Bitmap.createBitmap(
				bmp.getWidth() + 40,
				bmp.getHeight() + 40 + 30,
				Bitmap.Config.ARGB_8888);

		Canvas cv = new Canvas(scaledBitmap);

		Paint shadowPaint = new Paint();
		BlurMaskFilter blurFilter = new BlurMaskFilter(15, BlurMaskFilter.Blur.OUTER);
		shadowPaint.setMaskFilter(blurFilter);
		shadowPaint.setAlpha(125);

		cv.drawBitmap(bmp, 15, 40, null);
		cv.drawRect(15, 40, bmp.getWidth() + 15, bmp.getHeight() + 40, shadowPaint);

		/** メモリ解放 */
		bmp.recycle();
		
		// Unread books get the NEW badge, which is drawn from mNewIcon.
		if (!history_book.isReaded()) {
		    scaledBitmap = createBmpWithNewIcon(scaledBitmap);
		}
		bmp = scaledBitmap;
		
		// The selected icon is drawn on a mutable copy, 5 px above the bottom at the left edge.
		if (isSelected) {
			Bitmap selectedIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.selected);
			Bitmap temp = bmp.copy(bmp.getConfig(), true);
			
			bmp.recycle();
			
			bmp = temp;
			
			Canvas cvSelected = new Canvas(bmp);
			
		    int iconWidth = selectedIcon.getWidth();
		    int iconHeight = selectedIcon.getHeight();
		    int drawY = cvSelected.getHeight() - iconHeight - 5;
		    
		    Rect srcRect = new Rect(0, 0, iconWidth, iconHeight);
		    Rect dstRect = new Rect(0, drawY, iconWidth, drawY + iconHeight);
		    cvSelected.drawBitmap(selectedIcon, srcRect, dstRect, null);
		    
		    selectedIcon.recycle();

		    scaledBitmap.recycle();
		    scaledBitmap = null;
			
		}
		
		// Books without download mode get the no-cache badge, unless they are selected.
		if(!history_book.isHavingDownloadMode() && !isSelected) {
			Bitmap nocacheIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.nocache);
			Bitmap temp = bmp.copy(bmp.getConfig(), true);
			
			bmp.recycle();
			
			bmp = temp;
			
			Canvas cvSelected = new Canvas(bmp);
			
		    int iconWidth = nocacheIcon.getWidth();
		    int iconHeight = nocacheIcon.getHeight();
		    int drawY = cvSelected.getHeight() - iconHeight - 5;
		    
		    Rect srcRect = new Rect(0, 0, iconWidth, iconHeight);
		    Rect dstRect = new Rect(0, drawY, iconWidth, drawY + iconHeight);
		    cvSelected.drawBitmap(nocacheIcon, srcRect, dstRect, null);

		    nocacheIcon.recycle();

		    scaledBitmap.recycle();
		}
		// The overlay now shows the finished drag image.
		mOverLayBookImage.setImageBitmap(bmp);

		// The overlay is centred on the finger. A cover at screen (100,500) of size 120x180,
		// touched at (60,80), gives 100, and 490 minus the window's top inset.
		if((DraggableInsideScrollView) findViewById(R.id.bookshelf_scroll_view) != null) {
		int[] coords = new int[2];
		bookImage.getLocationOnScreen(coords);
		android.widget.AbsoluteLayout.LayoutParams params =
				new android.widget.AbsoluteLayout.LayoutParams(
						bookImage.getWidth(), 
						bookImage.getHeight(),
						coords[0] + (int)(event.getX() - bookImage.getWidth() / 2), 
						coords[1] + (int)(event.getY() - bookImage.getHeight() / 2));
		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		params.y -= rect.top;
		mOverLayBookImage.setLayoutParams(params);
		
		mEditModeDraggableView = (AbsoluteLayout) findViewById(R.id.editmode_draggableview);

		// The overlay is detached from any earlier parent before it is added, so that addView does
		// not fail.
		ViewGroup parent = (ViewGroup) mOverLayBookImage.getParent();
		if (parent != null) parent.removeView(mOverLayBookImage);    	

		mEditModeDraggableView.addView(mOverLayBookImage);
		
		mOverLayBookImage.setVisibility(View.VISIBLE);

		/** ドラッグ時の向き固定解除 */
		controlOrientationFix(false);

		// The real cell is hidden, so only the overlay shows where the book is.
		dRL.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Book group change animation.
	 *
	 * @return the animation set
	 */
	private AnimationSet bookGroupChangeAnimation() {

		// The overlay shrinks to 0 after 200 ms, moves 200 px up and left, and fades to half, all
		// over 500 ms. When it ends, the drag and animation flags clear and the group icons are
		// reset.
		ScaleAnimation scale = new ScaleAnimation(1f, 0f, 1f, 0f,
				Animation.ABSOLUTE,mOverLayBookImage.getWidth()/2 , 
				Animation.ABSOLUTE , mEditModeIconBase[0].getHeight()/2 - mOverLayBookImage.getTop() );
		scale.setStartOffset(200);
		scale.setDuration(500);

		TranslateAnimation trans = new TranslateAnimation(0,-200,0,-200);

		AlphaAnimation alpha = new AlphaAnimation(1.0f,0.5f);

		AnimationSet set = new AnimationSet(true);
		set.addAnimation(trans);
		set.addAnimation(scale);
		set.addAnimation(alpha);
		set.setDuration(500);
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mIsBookShelfTranslateAnim = true;
				
			}
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				mIsBookShelfTranslateAnim = false;
				mIsBookMoving = false;
				editModeToolBarReset();
			}
		});
		return set;
	}
	
	/**
	 * Copies bmp into a mutable bitmap, draws mNewIcon 10 px from the right and 5 px from the
	 * bottom, and recycles the input. It needs mNewIcon to be decoded.
	 */
	public static Bitmap createBmpWithNewIcon (Bitmap bmp) {

		System.gc();
		
		Bitmap ret = bmp.copy(bmp.getConfig(), true);
		Canvas cv = new Canvas(ret);

	    int iconWidth = mNewIcon.getWidth();
	    int iconHeight = mNewIcon.getHeight();
	    int drawWidth = iconWidth;
	    int drawHeight = iconHeight;
	    int drawX = cv.getWidth() - drawWidth - (10);
	    int drawY = cv.getHeight() - drawHeight - 5;
        
        Rect srcRect = new Rect(0, 0, iconWidth, iconHeight);
        Rect dstRect = new Rect(drawX, drawY, drawX + drawWidth, drawY + drawHeight);
        cv.drawBitmap(mNewIcon, srcRect, dstRect, null);

        bmp.recycle();
        bmp = null;
        
		return ret;
	}

	private void initSharedPreferences()
	{
		// The preference is written only if the key is absent, so a stored choice is kept.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this); 

		if(!mSharedPreferences.contains(AppConstants.SP_IS_RICH)) {
			mSharedPreferences.edit()
			.putBoolean(AppConstants.SP_IS_RICH, true).commit();
		}
	}

	public void showAfterOnclickOnlineDialog(final HistoryBook historyBook)
	{
		// When offline, no dialog is shown and the viewer does not open.
		if(NetworkUtil.isConnected(getApplicationContext()))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(AppInfo.getStringIdentifier("util_outer_alert_addbook_at_online"));
			builder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					transitionToViewer(historyBook);
				}
			});
			builder.create();
			builder.show();
		}
	}

	public void showAfterOnclickOfflineDialog()
	{
		// Shown when a book without download mode is tapped while offline.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(AppInfo.getStringIdentifier("util_outer_alert_addbook_at_offline"));
		builder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		builder.create();
		builder.show();
	}
}
