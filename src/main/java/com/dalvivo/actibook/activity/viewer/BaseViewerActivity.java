/*
 * Shared base for the book viewer screens. It reads the launch extras and the cached book XML,
 * keeps all viewer position and download state in mState, and runs tile and media downloads,
 * background and page music, embedded and full-screen video, the menu bars and the moves to other
 * screens. Subclasses draw pages and turn them through showCurrentPage, bitmapDownloaded and the
 * two turn methods. Start-up runs in order: onCreate prepares storage and the BGM player,
 * beginOnCreate parses the book and picks the start page, and endOnCreate builds the overlay views
 * and draws the page using what beginOnCreate set. Download tasks report back through the
 * Downloadable callbacks here, and those callbacks check the static ViewerState.mIsStopped flag
 * that stopDownloadTasks raises. Audio players and playback flags are static, so BGM, page music,
 * link audio and video pause and resume each other across instances.
 */
package com.dalvivo.actibook.activity.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.activity.BookmarkListActivity;
import com.dalvivo.actibook.activity.HelpActivity;
import com.dalvivo.actibook.activity.IndexListActivity;
import com.dalvivo.actibook.activity.LinkListActivity;
import com.dalvivo.actibook.activity.TextSearchActivity;
import com.dalvivo.actibook.activity.ThumbnailListActivity;
import com.dalvivo.actibook.activity.VideoPlayerActivity;
import com.dalvivo.actibook.activity.layout.PageEmbedVideoViewsLayout;
import com.dalvivo.actibook.activity.paint.PaintActivity;
import com.dalvivo.actibook.api.Viewer;
import com.dalvivo.actibook.api.exception.Viewer_Exception;
import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.component.GoogleAnalyticsTrackerWrapper;
import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.Content;
import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.entity.Text;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.BookmarkModel;
import com.dalvivo.actibook.model.PageModel;
import com.dalvivo.actibook.service.CollectiveFileDownloader;
import com.dalvivo.actibook.service.DownloadHelper;
import com.dalvivo.actibook.service.ViewConfigHelper;
import com.dalvivo.actibook.service.asynctask.BGMDownloadTask;
import com.dalvivo.actibook.service.asynctask.DetailPageBitmapDownloadTask;
import com.dalvivo.actibook.service.asynctask.HDPageBitmapDownloadTask;
import com.dalvivo.actibook.service.asynctask.PageMusicDownloadTask;
import com.dalvivo.actibook.service.asynctask.VideoDownloadTask;
import com.dalvivo.actibook.service.interfaces.BGMDownloadable;
import com.dalvivo.actibook.service.interfaces.CollectiveFileDownloadable;
import com.dalvivo.actibook.service.interfaces.DetailPageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.HDPageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.PageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.PageEmbedVideoViewListener;
import com.dalvivo.actibook.service.interfaces.PageMusicDownloadable;
import com.dalvivo.actibook.service.interfaces.VideoDownloadable;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.Util;
import com.dalvivo.actibook.util.ViewerUtil;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;
import com.dalvivo.actibook.util.xmlparser.ContentXMLParser;
import com.dalvivo.actibook.util.xmlparser.LinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PageLinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PagesXMLParser;
import com.dalvivo.actibook.util.xmlparser.TextXMLParser;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Baseクラス
 **/
public abstract class BaseViewerActivity extends ActiBookBaseActivity implements GestureDetector.OnGestureListener , GestureDetector.OnDoubleTapListener,
PageBitmapDownloadable,DetailPageBitmapDownloadable,HDPageBitmapDownloadable, BGMDownloadable , VideoDownloadable , CollectiveFileDownloadable , PageMusicDownloadable{
  
    protected static final String TAG = "Actibook Viewer";

    /**
     * Back-key guard window in milliseconds, measured from the time stored in onStart. onKeyDown
     * ignores a back press that arrives sooner: a press 300 ms after the screen starts is dropped,
     * while one at 600 ms closes the viewer.
     */
    private static final long     BACK_DELAY_TIME  = 500;

    /**
     * These playback flags and players are static, so their values outlive a single viewer
     * instance. That is why onCreate releases and replaces the BGM player left over from an
     * earlier instance before this one uses it.
     */
    public static boolean mIsPageVideoPlaying = false;
    /**
     * Background music player. bgmDownloaded replaces it with a new looping player once the music
     * file is available. The back key, goBack and transitionToBookShelf stop and release it when
     * the viewer closes.
     */
    public static MediaPlayer mMPBGM = new MediaPlayer(); //BGM
    public static boolean mPaused = false; //BGMの一時停止用フラグ
    public static MediaPlayer mPageMusic = new MediaPlayer(); //ページ音楽
    public static boolean mPageMusicPaused = false; //ページ音楽の一時停止用フラグ
    /**
     * Assigned in beginOnCreate before the BGM download task is started, because the prepared
     * listeners of the BGM and page music players read the ringer mode through it. The volume seek
     * bar also reads and sets the music stream through it.
     */
    public static AudioManager mAudioMgr;
    /**
     * Set to true just before the video player activity is started. While it is true, onResume
     * releases link and page music, skips every audio restart, and bgmDownloaded pauses BGM as
     * soon as it starts.
     */
    public static boolean mIsVideoPlay = false;

    /**
     * Dialog ids passed to showDialog and built in onCreateDialog. The first lists the pages that
     * carry videos. The second says that no storage location exists to hold them.
     */
    private static final int VIDEO_DOWNLOAD_EXISTS_DIALOG              = 0;
    private static final int VIDEO_DOWNLOAD_PATH_NOT_EXISTS_DIALOG     = 1;

    /**
     * Records that the video wait dialog was shown at start-up. onActivityResult then dismisses
     * and re-shows it once after a media error on page 1, and clears this flag.
     */
    private boolean mIsVideoDownloadExistsDialog;
    
    /**
     * Set by onPause when embedded videos were paused and their state recorded. onResume restores
     * their playback only while this is true, and clears it straight away so a later resume does
     * not restore them twice.
     */
    public boolean isPauseMovies;

    /** Timer */
    class DoubleTapDelayTimer extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own thread 500 ms after setDoubleTapDelayTimer, and clears the
            // double-tap flag set there.
            mState.mIsDoubleTapped = false;
        }
    }

    /** Timer */
    class TurnPageDelayTimer extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own thread 1000 ms after setTurnPageDelayTimer, and clears the
            // turning flag set there.
            mState.mIsTurning = false;
        }
    }

    /*********************************/
    /**
     ** メンバ変数 **
     **/
    /*********************************/

    /** ダウンロード進捗 */
    ProgressBar mDownloadProgressBar;

    /** Tap */
    public PointF mStart = new PointF();
    public float mOldDist = 0f;
    /* Mid point */
    PointF mMid = new PointF();

    /* ビュー */
    public int mViewerMode = 0;
    
    /* パーサ */
    ContentXMLParser contentParser = new ContentXMLParser();
    /**
     * Each parser reads one cached XML file in beginOnCreate. It is passed the key and the DRM
     * flag from mState together with the file path.
     */
    LinkXMLParser linkParser = new LinkXMLParser();
    PagesXMLParser pagesParser = new PagesXMLParser();
    PageLinkXMLParser pagelinkParser = new PageLinkXMLParser();
    BookXMLParser bookParser = new BookXMLParser();
    
    /* リンク */
    int[] linkKinds;
    /**
     * Parallel arrays rebuilt by transitionToLink for the links on the current page or spread.
     * Index i of each array describes the same link, and they are sent to the link list screen as
     * separate extras.
     */
    String[] linkTitles;
    String[] linkUrls;

    /* 目次 */
    String[] mContentTitles;
    /**
     * Filled in beginOnCreate with one title and one destination page per contents entry, in the
     * same order. They are passed unchanged to the index and search screens.
     */
    int[] mContentDestPages;

    /* ハイライト */
    public TextHighLightAreasView mTextHighLightAreasView;

    /* リンク配置 */
    public BaseImageView mCurrentPageView = null;    //現在のページ
    SlidePageView mPreviousPageView = null;    //前のページ
    public PageLinkAreasView mPageLinkAreasView;
    public MovieAreasView mMovieAreasView;

    /* Bitmap */
    Bitmap mCurrentPenBitmap = null;
    /**
     * Pen overlays held while a detail or HD zoom is requested. The single-page one is used in
     * portrait or single-page landscape, and the left and right ones are used in a spread.
     * cleanPaintBitmap recycles all three and sets them to null.
     */
    Bitmap mLeftPenBitmap = null;
    Bitmap mRightPenBitmap = null;
    
    /**
     * Created when the activity object is built, so its looper is the main thread's. Worker
     * threads post screen work through it, as the video check in onActivityResult does.
     */
    public Handler mHandler = new Handler();

    /**
     * Page recorded at the end of onResume and at each turnPage. onResume compares the current
     * page against it to decide whether link and page music must be released.
     */
    public int mPreviousPageNo = 1;

    ArrayList<Link> links;
    ArrayList<Content> contents;
    ArrayList<PageLink> mPagelinks;
    ArrayList<PageLink> currentPagelinks;

    ArrayList<Page> pages;

    BookmarkModel bookmarkModel;

    /**
     * Holds the book, the current position, display metrics, storage paths, bookmarks and the
     * three bitmap download managers. Nearly every method here reads or updates it.
     */
    public ViewerState mState = new ViewerState();

    /** ダウンロード管理 */
    public boolean mIsAllDownloadCompleted = false;
    /**
     * mIsAllDownloadCompleted is overwritten in beginOnCreate only when the launch intent carries
     * the completion extra, and it becomes true when the collective download ends.
     * mIsDownloadCompleted always takes that extra, defaulting to false, and only affects how
     * detail and HD tiles are queued.
     */
    boolean mIsDownloadCompleted = false;

    /* 統計 */
    public GoogleAnalyticsTrackerWrapper mTracker = new GoogleAnalyticsTrackerWrapper();

    /** 音 */
    public String mBookMusicFileName;

    /* GestureDetector */
    GestureDetector gestureDetector;

    /** Menuキー押下フラグ */
    private boolean mIsPressedMenuKey = false;

    /** エラー発生フラグ */
    protected boolean mIsError = false;

    /** 起動直後か */
    private boolean mIsCreate;
    
    // ピンチ用
    protected float[] values = new float[9];//行列の値
    protected Matrix mMatrix = new Matrix();
    protected Matrix mPenMatrix = new Matrix();
    protected Matrix mMoveMatrix = new Matrix();
    protected PointF mBasePoint = new PointF();
    protected boolean isNowPinchInAndDrag = false;
    protected float mZoomedScale = 0.0f;
    protected int mZoomScrollX = -1;
    protected int mZoomScrollY = -1;

    /** 一括ダウンロード */
    CollectiveFileDownloader mCollectiveFileDownloader;
    /**
     * Keys are video page numbers. onActivityResult checks membership to decide whether to show
     * the waiting notice after a media error while a card is mounted.
     */
    HashMap<Integer, Boolean> mVideoDownloadingHash;
    private DownloadProcessListener mDownloadProcessListener = null;
    private ViewConfigListener mViewConfigListener = null;
    /**
     * Kept so that transitionToViewConfig can hand the same search keyword to the relaunched
     * viewer.
     */
    private String searchWord;
    /** バックキー無効時間の基準時刻 */
    private long transitionTime;
    /**
     * Read from the launch intent. Both are sent with the open-book analytics event and forwarded
     * to the relaunched viewer in transitionToViewConfig.
     */
    private String userID;
    private String groupID;

    /** 埋め込み動画が再生中だったか */
    private boolean mHasEmbedVideoPlaying;

    /********************************/
    /*
     * 
     * ピンチ処理用 のメンバー変数
     */
    /********************************/
    protected float pinchOutLevel = 1f;
    /**
     * getPinchMatrix stores the raised level here when it has to lift a pinch level so that the
     * page actually grows.
     */
    protected float prePinchOutLevel = 1f;
    float distScale = 0.0f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Search results live in static fields of the search screen. They are cleared here so that
        // matches left from another book are gone before any search of this one runs.
        TextSearchActivity.matchTexts.clear();
        TextSearchActivity.searchWordText = null;
        TextSearchActivity.choiceText = -1;
        /**
         * タッチ関連
         */
        gestureDetector = new GestureDetector(this, this);
        // 詳細ページのダウンロード待ち時間を設定
        setDetailPageBitmapDownloadManagerSleepTime();
        setHDPageBitmapDownloadManagerSleepTime();
        /** BGM */
        mMPBGM.release();
        // The static BGM player may still hold a previous viewer's stream. Releasing it and
        // creating a fresh one gives this instance an idle player, so isPlaying checks return
        // false until this book's music starts.
        mMPBGM = new MediaPlayer();

        // Marks the first start. The first call of startPageMusicIfMusicExists on a page without
        // music then leaves BGM alone and clears this flag, and onResume also clears it at its
        // end.
        mIsCreate = true;
        
        Intent intent = getIntent();
        // While this flag is true, cache deletion here and analytics tracking in beginOnCreate are
        // skipped. beginOnCreate sets it back to false as its last step.
        mState.mIsConfigView = intent.getBooleanExtra(AppConstants.EXTRA_IS_CONFIG_VIEW, false);
        mState.mIsVisibleMenu = intent.getBooleanExtra(AppConstants.EXTRA_IS_DISPLAY_MENU, false);
        mState.mBookId = intent.getStringExtra(AppConstants.EXTRA_BOOK_ID);
        mState.mBookCsid = intent.getIntExtra(AppConstants.EXTRA_BOOK_CSID, 1);
        mState.mIsDownloadMode = intent.getBooleanExtra(AppConstants.EXTRA_IS_DOWNLOAD_MODE, false);
        final String bookDirStr = intent.getStringExtra(AppConstants.EXTRA_BOOK_PATH);
        // A missing path extra becomes an empty string, so Storage always receives a non-null
        // path.
        String path = bookDirStr!=null?bookDirStr:"";
        mState.mStorage = new Storage(this,path);
        /** Noキャッシュの場合、Bookファイル以外を削除 */
        if(!mState.mIsConfigView){
            deleteAllFilesExceptCoverAndXml();
        }
    }

    /**
     * 起動パラメータとXMLの読み込み
     * */
    public void beginOnCreate(){
        Intent intent = getIntent();
        mState.mBookUrl = intent.getStringExtra(AppConstants.EXTRA_BOOK_URL);

        // ViewerStateの初期化
        initViewerState();

        userID = intent.getStringExtra(AppConstants.EXTRA_USER_ID);
        groupID = intent.getStringExtra(AppConstants.EXTRA_USERGROUP_ID);

        //displayIdを初期化
        mState.mDisplayId = intent.getIntExtra(AppConstants.EXTRA_INDEX, 0);
        
        ///初回ダウンロード完了
        if(intent.hasExtra(AppConstants.EXTRA_IS_DOWNLOAD_COMPLETED)){
            // Assigned only when the extra exists, so without the extra the field keeps its
            // current value. The next line always reads the extra into mIsDownloadCompleted, and
            // an absent extra gives false.
            mIsAllDownloadCompleted = intent.getBooleanExtra(AppConstants.EXTRA_IS_DOWNLOAD_COMPLETED, false);
        }
        mIsDownloadCompleted = intent.getBooleanExtra(AppConstants.EXTRA_IS_DOWNLOAD_COMPLETED, false);
        mState.mAuthorString = intent.getStringExtra(AppConstants.EXTRA_AUTHOR_STRING);
        mState.mIsDrm = intent.getBooleanExtra(AppConstants.EXTRA_IS_DRM, false);
        mState.mDisplayInfo = new DisplayInfo(this,AppInfo.getStatusBarHeight());

        // Must be set before the BGM download task is started below, because that player's
        // prepared listener reads the ringer mode from it.
        mAudioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        /** ダウンロード待ちのビデオダウンロード用タスク管理用Hash */
        mVideoDownloadingHash = new HashMap<Integer, Boolean>();

        /** SDcard */
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Overrides the SD-card preference that initViewerState just loaded. If no card is
            // mounted the flag is false, whatever was saved.
            mState.mIsSDCard = false;
        }

        SharedPreferences mSp = PreferenceManager.getDefaultSharedPreferences(this);
        // When the preferences were never saved, spread defaults to on and rich defaults to off.
        // updateViewConfig writes both keys when the user changes them.
        mState.mIsSpread = mSp.getBoolean(AppConstants.SP_IS_SPREAD, true);
        mState.mIsRich = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(AppConstants.SP_IS_RICH,false);

        //ファイルパス
        String bookFilePath = mState.mStorage.getCachePath(AppConstants.XML_NAME_BOOK);
        String hdBookFilePath = mState.mStorage.getCachePath(AppConstants.XML_NAME_HDBOOK);
        String linkFilePath = mState.mStorage.getCachePath(AppConstants.XML_NAME_LINK);
        String pagelinkFilePath = mState.mStorage.getCachePath(AppConstants.XML_NAME_PAGELINK);
        String contentFilePath = mState.mStorage.getCachePath(AppConstants.XML_NAME_CONTENT);
        String pagesFilePath = mState.mStorage.getCachePath(AppConstants.XML_NAME_PAGES);

        /** XML群 */
        try {
            // Takes the first entry of the book XML as the book. The HD list can be null, and in
            // that case a new empty Book is used so that later calls on mHDBook still have an
            // object.
            mState.mBook = bookParser.parse(bookFilePath,mState.mKey,mState.mIsDrm).get(0);
            mState.mBook.setId(mState.mBookId);
            ArrayList<Book> hdBooklist = bookParser.parse(hdBookFilePath,mState.mKey,mState.mIsDrm);
            mState.mHDBook = (hdBooklist==null)?new Book():hdBooklist.get(0);
            mState.mHDBook.setId(mState.mBookId);
            // Tile counts for HD pages are derived from the HD book. getHDBitmap multiplies the
            // two entries of this array to get the number of HD tiles per page.
            mState.mHDDivPerPageArray = ViewerUtil.calculateHDImageCount(mState.mHDBook);
            mState.initPageSize();

            //統計の開始
            mTracker.start(mState.mBook.getGAID(), this,mState.mBook.isShouldAnalytics(),!mState.mIsConfigView,mState.mBookUrl,true);

            links = linkParser.parse(linkFilePath,mState.mKey,mState.mIsDrm);
            mPagelinks = pagelinkParser.parse(pagelinkFilePath,mState.mKey,mState.mIsDrm);
            contents = contentParser.parse(contentFilePath,mState.mKey,mState.mIsDrm);
            pages = pagesParser.parse(pagesFilePath,mState.mKey,mState.mIsDrm);

            //目次の調整
            mContentTitles = new String[contents.size()];
            // Flattened into two arrays, one entry per contents item, because the index and search
            // screens receive them as intent extras.
            mContentDestPages = new int[contents.size()];
            for (int i = 0; i < contents.size(); i++) {
                mContentTitles[i] = contents.get(i).getTitle();
                mContentDestPages[i] = contents.get(i).getDestPage();
            }
        }catch(Exception e) {
            // A failure in any parser is only printed. Files after the failing one are not parsed,
            // and their fields keep whatever values they had before.
            e.printStackTrace();
        }

        /** ページ数 */
        mState.mPageCount = Integer.parseInt(mState.mBook.getTotal());

        /** BitmapOption */
        mState.mOpt.inPreferredConfig = Bitmap.Config.RGB_565;
        // RGB_565 uses two bytes per pixel instead of four, and purgeable lets the platform drop
        // pixel memory under pressure. The tile download tasks are given this same options object.
        mState.mOpt.inPurgeable = true;

        /** 音楽 */
        mBookMusicFileName = mState.mBook.getBookMusicFileName();
        // The BGM download starts only for a non-empty file name. bgmDownloaded then builds and
        // starts the looping player when the file is ready.
        if (!(mBookMusicFileName == null || mBookMusicFileName.equals(""))) {
            BGMDownloadTask bgmTask = new BGMDownloadTask(this,mBookMusicFileName,mState.mBookUrl,mState.mBookId,mState.mStorage,mState.mAuthorString,mState.mKey,mState.mIsDrm);
            bgmTask.execute();
        }

        /** ページの設定 */


        //VideoPlayer, BookShelfからの遷移の場合
        int pageNo = intent.getIntExtra(AppConstants.EXTRA_PAGE_NO, -1);
        // A search keyword in the intent takes priority over a plain page number.
        searchWord = intent.getStringExtra(AppConstants.EXTRA_SEARCH_KEYWORD);
        if (!mState.mIsConfigView) {

            //統計
            mTracker.trackPageView("/android_" + mState.mBookId + "_book");
            
            mTracker.trackBookView(mState.mBookUrl);
            
            mTracker.trackOpenBookEvent(mState.mBook.getTitle(),userID,groupID,mState.mBook.getIsHavingCover(),mState.mBook.getToRight());
            
        }

        // This applies only when the book enables search. With no page given, the search screen
        // opens with the force flag set. With a page given, the viewer jumps there and runs
        // doSearch synchronously to fill the static match list. When search is disabled, both the
        // keyword and the page number are ignored.
        if (searchWord != null && !searchWord.equals("")) {
            if (mState.mBook.isSearchTool() == true) {
                TextSearchActivity.searchWordText = searchWord;
                if (pageNo < 0) {
                    transitionToTextSearch(true);
                } else {
                    mState.mDisplayId = pageNo;
                    //統計
                    if(!mState.mIsConfigView) {
                        mTracker.trackSearchEvent(searchWord);
                    }
                    doSearch();
                    //統計
                    if(!mState.mIsConfigView) {
                        mTracker.trackTurnPageAfterSearchEvent(searchWord,mState.getCurrentPageNo());
                    }
                }
            }
        } else if (pageNo >= 0) {
            //VideoPlayerからの遷移
            mState.mDisplayId = pageNo;
        }

        /**
         * ページ数が大きい場合は最後のページ、
         * 0より小さい場合は最初のページをセットする
         */
        if (mState.getCurrentPageNo() > mState.mPageCount) {

            // Clamps the start position. A page past the end shows the last one: mDisplayId
            // becomes mPageCount - 1, which is 19 for a 20-page book. A negative index shows the
            // first page.
            mState.mDisplayId = mState.mPageCount-1;
            
        } else if(mState.mDisplayId < 0){
            
            mState.mDisplayId = 0;
            
        }
        
        //統計(ページ遷移イベントを送信)
        if (!mState.mIsConfigView) {
            // Sends the turn event for the start page. In a spread, trackTurnPageEvent reports the
            // lower page number of the spread.
            trackTurnPageEvent(mState.getCurrentPageNo());
        }

        //コンフィグ→falseに戻す
        mState.mIsConfigView = false;
    }

    protected void showFileNotFoundDialog(){
        // Shown by onStart when mIsError is set. OK finishes the activity. Because the dialog is
        // cancelable, dismissing it with back leaves the viewer open.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(AppInfo.getString("util_book_request_fail_dialog_title"));
        alertDialogBuilder.setMessage(AppInfo.getString("util_book_request_fail_dialog_message"));

        final Context cx = this;

        // ダイアログのボタンを押した場合の処理
        alertDialogBuilder.setPositiveButton(AppInfo.getString("util_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 終了
                ((Activity) cx).finish();
            }
        });
        alertDialogBuilder.setCancelable(true);

        // ダイアログの作成
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void beginOnConfigurationChanged(){
        // 新しい向きで表示情報を作成する
        mState.mDisplayInfo = new DisplayInfo(this,AppInfo.getStatusBarHeight());

        // 以前に使っていたコンポーネントを削除する
        Util.cleanupView(findViewById(AppInfo.getIdIdentifier("layout_main")));
        // The old view tree is cleared and a collection is requested before the new orientation's
        // layout and bitmaps are created, so the old page bitmaps can be reclaimed first.
        System.gc();
    }

    public void endOnConfigurationChanged(){
        // Rebuilds the link, movie and highlight overlays for the new layout before
        // showCurrentPage redraws the page.
        mPageLinkAreasView.init(this,mState.mIsDownloadMode);
        initPageMovieAreasView();
        mTextHighLightAreasView.init(this);

        // コンポーネントへのデータを復元するなど
        showCurrentPage();

        setDownloadProgressBar();

        // ナビゲーションを出す
        displayOrHideMenuAndNavigation();

        // Restores the zoom saved by onConfigurationChanged relative to the new fit scale. For
        // example, a saved 1.5 against a new default of 0.75 zooms by a factor of 2. If the saved
        // scale is not above the new default, the page keeps its default fit and the saved value
        // stays until the next rotation.
        if(mState.mPrePostScale!=0.0 && getDefaultPostScale(mState.mPageSize) < mState.mPrePostScale ){
            mCurrentPageView.postScaleOriginCenter(mState.mPrePostScale/ getDefaultPostScale(mState.mPageSize));
            mState.mPrePostScale = 0.0f;
        }
        mPageLinkAreasView.displayPageLink(mState.getCurrentPageNo(),true);

        mMovieAreasView.displayMovie(mState.getCurrentPageNo(), true);

        mTextHighLightAreasView.displayTextHighLight(mState.getCurrentPageNo(),true);

        // A bookmarked page replays the bookmark animation after the rebuild.
        if(mState.isBookmarked()){
            showBookmarkAnimation();
        }
        // Other audio resumes only when no page video is playing.
        if(!mIsPageVideoPlaying){
            Util.resumeMediaPlayer();
        }

        // Rebinds a running collective download to the progress bar in the new layout. Nothing
        // happens when no download is running.
        resetDownloadProgressBar();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(TAG,"onTouchEvent");
        return super.onTouchEvent(event);
    }

    /**
     * Noキャッシュの場合、表紙とXML以外を削除
     *
     * */
    public Boolean deleteAllFilesExceptCoverAndXml(){
        // Files are deleted only outside download mode, and the method then returns true. In
        // download mode, or when deletion throws, it returns false and the files stay.
        try{
            if(!mState.mIsDownloadMode) {
                ViewerUtil.deleteCacheFileOfBookFromBookShelfForNoCache(mState.mStorage,mState.mBookId,mState.mBookCsid);
                return true;
            }
        }catch(Exception e){
            e.getMessage();
        }
        return false;
    }

    public void initViewerState(){
        mState.init(this);
        mState.mDisplayInfo = new DisplayInfo(this,AppInfo.getStatusBarHeight());
        // Loads the SD-card preference. beginOnCreate then forces it to false when no card is
        // mounted.
        mState.mIsSDCard = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(AppConstants.SP_IS_SD_CARD,false);
    }

    /**
     * ページリンク表示エリアのセットアップ
     * */
    private void initPageLinkAreasView(){
        mPageLinkAreasView= new PageLinkAreasView(this);
        mPageLinkAreasView.init(this,mState.mIsDownloadMode);
    }

    private void initPageMovieAreasView() {
        //既存のビューがあれば破棄する
        if(mMovieAreasView!=null){
            // A view kept from before a configuration change is stopped and dropped, so only the
            // view found in the current layout is used.
            mMovieAreasView.hidePageMovie();
            mMovieAreasView.destroyDrawingCache();
            mMovieAreasView = null;
        }
        mMovieAreasView= (MovieAreasView) this.findViewById(AppInfo.getIdIdentifier("VideoViews"));
        mMovieAreasView.init(this);
    }

    private void initTextHighLightAreasView() {
        mTextHighLightAreasView = new TextHighLightAreasView(this);
        mTextHighLightAreasView.init(this);
    }

    public void endOnCreate(){
        // Both bars start hidden. displayOrHideMenuAndNavigation shows them later when the menu
        // flag is set.
        initNavigationBar();
        initMenuBar();

        initPageLinkAreasView();
        initPageMovieAreasView();
        initTextHighLightAreasView();

        // If the start page, or the other page of its spread, has a video marked for download that
        // is already stored, the video player opens straight away. The page is still drawn
        // afterwards.
        if(getVideoPageNoIfVideoExists(mState.getCurrentPageNo(),-1)>-1){
            transitionToVideoPlayerIfVideoExists(mState.getCurrentPageNo(),-1);
        }


        showCurrentPage();

        mTextHighLightAreasView.scrollTextHighLight();

        mPageLinkAreasView.scrollPageLink();

        mMovieAreasView.scrollPageMovie();


        // The download wait dialog appears only on page 1 of a book with at least one video while
        // the full download is unfinished. With neither internal storage nor a mounted card, the
        // no-storage dialog is shown instead.
        if (getVideoCount() > 0 &&
                mState.getCurrentPageNo() == 1 &&
                mIsAllDownloadCompleted==false) {
            if ((!mState.mStorage.isExistInternalStorage()) && !mState.mStorage.isSDCardMounted()) {
                showDialog(VIDEO_DOWNLOAD_PATH_NOT_EXISTS_DIALOG);
            } else {
                showDialog(VIDEO_DOWNLOAD_EXISTS_DIALOG);
                mIsVideoDownloadExistsDialog = true;
            }
        }
        
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 回転前の拡大率を保持
        mState.mPrePostScale = 0.0f;
        // Only a zoomed-in page has its scale saved. At minimum scale the saved value stays 0,
        // which endOnConfigurationChanged treats as nothing to restore.
        if(!mState.isMinScale()){
            mState.mPrePostScale = mCurrentPageView.getCurrentScale();
        }
    }

    /**
     * @see Activity#dispatchKeyEvent(KeyEvent)
     * */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // The menu key toggles the bars on its down event and marks the key as pressed. The
        // matching up event is then consumed and clears the mark. Any other event, including a
        // repeated down while the mark is set, goes to the platform.
        boolean result = true;
        if ((event.getKeyCode() == KeyEvent.KEYCODE_MENU)) {
            int nAction = event.getAction();
            if (mIsPressedMenuKey) {
                if (nAction == KeyEvent.ACTION_UP) {
                    if (mIsPressedMenuKey) {
                        mIsPressedMenuKey = false;
                        return result;
                    }
                }
            } else {
                if (nAction == KeyEvent.ACTION_DOWN) {
                    if (mState.mIsVisibleMenu == false) {
                        mState.mIsVisibleMenu = true;
                    } else {
                        mState.mIsVisibleMenu = false;
                    }
                    //メニューを表示・非表示
                    displayOrHideMenuAndNavigation();
                    mIsPressedMenuKey = true;
                    return result;
                }
            }
        }

        result = super.dispatchKeyEvent(event);
        return result;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        Log.v("INFO", "onShowPress");
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Implemented by each viewer to draw the page at mState's current position. Start-up,
     * configuration changes and the return from the video player all call it.
     */
    public abstract void showCurrentPage();

    @Override
    public void onPause() {
        super.onPause();
        // When leaving by the back key, link and page music were already released and BGM stopped
        // on that path. So pausing and embedded-video bookkeeping run only for other ways of
        // leaving.
        if(mState.mIsBackKeyPushed==false) {
            Util.pauseMediaPlayer();
            if (mMovieAreasView != null) {
                int childCount = mMovieAreasView.getChildCount();
                // With no embedded video views the method returns here, which also skips the
                // analytics dispatch at its end.
                if(childCount == 0){
                    return;
                }
                isPauseMovies = true;
                // 表示中の動画を停止する
                for (int i = 0; i < childCount; i++){
                    // Records each layout's state and position for onResume. The loop stops at the
                    // first layout that has no video view or is in full screen, so layouts after
                    // it are not recorded.
                    PageEmbedVideoViewsLayout layout = (PageEmbedVideoViewsLayout) mMovieAreasView.getChildAt(i);
                    PageEmbedVideoView video = layout.getVideoView();
                    if (video == null || layout.isFullScreen()) {
                        break;
                    }
                    PageEmbedVideoViewsLayout.VideoStatus info = layout.getVideoStatus();

                    if(video.isPlaying()){
                        info.setVideoPlayStatus(AppConstants.PLAYER_PLAYING);
                        info.setSeekPosition(video.getCurrentPosition());
                        layout.pausePlayer();

                    } else if ((info.getVideoPlayStatus() != AppConstants.PLAYER_COMPLETED)&& (info.getVideoPlayStatus() != AppConstants.PLAYER_STOP)){
                        info.setVideoPlayStatus(AppConstants.PLAYER_PAUSING);
                        info.setSeekPosition(video.getCurrentPosition());
                    } else {
                        // 動画を停止している場合
                        info.setSeekPosition(video.getCurrentPosition());

                        // A completed or stopped video shows its thumbnail at the link's width and
                        // height, and its playback is fully stopped.
                        layout.setVideoThumbnail(layout.getMovieLink().getW(),layout.getMovieLink().getH());
                        video.stopPlayback();
                    }
                }
            }
        }

        Log.i(TAG,"Google Analytics dispatch start!!!");
        // Queued analytics hits are sent each time the screen pauses, and again when the back key
        // closes it.
        boolean dispatchResult = mTracker.dispatch();
        Log.i(TAG,"Google Analytics dispatchResult : "+dispatchResult);
    }

    @Override
    public void onStart() {
        super.onStart();

        // When the error flag is set, start-up only shows the not-found dialog and skips
        // everything else.
        if(mIsError){
            showFileNotFoundDialog();
            return;
        }
        // Starts the back-key guard window that onKeyDown measures against BACK_DELAY_TIME.
        transitionTime = System.currentTimeMillis();
        // Clears the stop flag so that download callbacks arriving from now on may update the
        // screen again.
        ViewerState.mIsStopped = false;
        bookmarkModel = BookmarkModel.getInstance(this);
        // Bookmarks are reloaded on every start, so changes made in the bookmark screen show when
        // the viewer returns.
        mState.mBookmarks = bookmarkModel.getBookmarks(mState.mBookId,mState.mBookCsid);

        Intent intent = getIntent();

        if(intent.hasExtra(AppConstants.EXTRA_IS_DOWNLOAD_COMPLETED)) {
            ///初回ダウンロード完了
            if (mIsAllDownloadCompleted == false) {
                // Only a false value is updated, so a completion already recorded is never undone
                // by the intent.
                mIsAllDownloadCompleted = intent.getBooleanExtra(AppConstants.EXTRA_IS_DOWNLOAD_COMPLETED, false);
            }
        }

        // Creates and starts the collective download when none exists and the book is not fully
        // downloaded.
        setDownloadProgressBar();

        /** Navigationを表示 */
        if (mState.mIsVisibleMenu == true) {
            displayOrHideMenuAndNavigation();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void stopDownloadTasks() {
        /** ダウンロードファイル数の保存 */
        saveDownloadFileCountAndClearCollectiveFileDownloader();

        /** 画像Downloadタスクを削除 */
        mState.mPageBitmapDownloadManager.deleteTasks();
        mState.mDetailPageBitmapDownloadManager.deleteTasks();
        mState.mHDPageBitmapDownloadManager.deleteTasks();

        // スレッド実行フラグ更新
        ViewerState.mIsStopped = true;

        // Dropped even when it was not downloading, so the next setDownloadProgressBar creates a
        // fresh downloader.
        mCollectiveFileDownloader = null;

    }

    @Override
    public void onResume() {
        super.onResume();
        // BackKeyフラグを初期化する
        mState.mIsBackKeyPushed = false;

        /**
         * ページが変わったか、ビデオ再生から戻ってきた時には
         * リンクと音を停止させる
         **/
        if (mState.getCurrentPageNo() != mPreviousPageNo || mIsVideoPlay == true) {
            // Link audio and page music belong to the page they started on. They are released
            // after a page change or when returning from the video player.
            Util.releaseLinkAndPageMusic();
        }

        // Restores embedded videos paused in onPause. A video whose file is missing after the full
        // download, with no download running, is fetched again and started when loading completes.
        // Otherwise the recorded state decides whether it plays, pauses or shows its thumbnail.
        if (mMovieAreasView != null && isPauseMovies) {
            isPauseMovies = false;
            int childCount = mMovieAreasView.getChildCount();
            for (int i = 0; i < childCount; i++){
                final PageEmbedVideoViewsLayout playerLayout = (PageEmbedVideoViewsLayout) mMovieAreasView.getChildAt(i);
                final PageEmbedVideoViewsLayout.VideoStatus info = playerLayout.getVideoStatus();
                final PageLink movieLink = playerLayout.getMovieLink();
                final String videoFilePath = mState.mStorage.getSDCardMoviePath(mState.mBookId, mState.mBookCsid, movieLink.getUrl());
                if(!FileCache.isExists(videoFilePath)&&mIsAllDownloadCompleted&&!info.isDownloading()) {

                    playerLayout.stopPlayer();
                    videoDownloadTaskStart(mState.getCurrentPageNo(), movieLink, new PageEmbedVideoViewListener() {
                        @Override
                        public void onLoadingStart() {
                            info.setDownloadCompleted(false);
                            info.setDownloading(true);
                        }
                        @Override
                        public void onLoadingComplete() {
                            // Plays only if the file exists after loading. Otherwise the loading
                            // page stays shown.
                            playerLayout.setVideoPath(FileCache.replaceSystemFileName(videoFilePath));
                            // ファイルの存在を確認してから再生する
                            if(FileCache.isExists(videoFilePath)) {
                                mMovieAreasView.startPlayer(playerLayout,movieLink,info);
                            }else{
                                playerLayout.displayLoadingPage();
                            }
                        }
                        @Override
                        public void onPlayError() {
                        }
                    });
                    playerLayout.displayLoadingPage();
                } else if(!playerLayout.isFullScreen()) {
                    switch (info.getVideoPlayStatus()) {
                            // 再生
                        case AppConstants.PLAYER_PLAYING:
                            // Records that an embedded video resumed playing. This blocks the
                            // audio restarts below and the BGM resume for later stopped layouts.
                            if(!mHasEmbedVideoPlaying) {
                                mHasEmbedVideoPlaying = true;
                            }
                            playerLayout.setVideoViewSeekPosition(info.getSeekPosition());
                            playerLayout.displayControllerBar(AppConstants.SHORT_PLAYER_CONTROL_DELAY_TIME);
                            // 再生開始
                            playerLayout.startPlayer();
                            break;
                            // 一時停止
                        case AppConstants.PLAYER_PAUSING:
                            playerLayout.setVideoViewSeekPosition(info.getSeekPosition());
                            // Below API level 11, a video recorded as pausing is restarted. From
                            // level 11 on it stays paused with a longer control bar delay, and
                            // other audio resumes.
                            if (Util.getDeviceAndroidSDKVersion() < 11) {
                                playerLayout.displayControllerBar(AppConstants.SHORT_PLAYER_CONTROL_DELAY_TIME);
                                // 再生開始
                                playerLayout.startPlayer();
                            }else {
                                playerLayout.displayControllerBar(AppConstants.LONG_PLAYER_CONTROL_DELAY_TIME);
                                playerLayout.pausePlayer();
                                //再生中だった他の音源を再生する
                                Util.resumeMediaPlayer();
                            }
                            break;
                        case AppConstants.PLAYER_COMPLETED:
                        case AppConstants.PLAYER_STOP:
                            playerLayout.setVideoViewSeekPosition(info.getSeekPosition());
                            playerLayout.setVideoThumbnail(movieLink.getW(),movieLink.getH());
                            // Other audio resumes only if no earlier layout in this pass resumed
                            // playing.
                            if(!mHasEmbedVideoPlaying) {
                                //再生中だった他の音源を再生する
                                Util.resumeMediaPlayer();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Audio restarts only when no link audio is playing, the video player is not active and no
        // embedded video resumed. Paused link audio takes precedence, then page music that is
        // playing or paused. Otherwise music for the current page is looked up and started.
        if ((LinkListActivity.mMP == null || !LinkListActivity.mMP.isPlaying()) && mIsVideoPlay == false && !mHasEmbedVideoPlaying) {
            if (LinkListActivity.mPaused == true && !mIsPageVideoPlaying) {
                /** リンクを止めていたら再開 */
                Util.resumeLinkMediaPlayer();
            } else if (mPageMusic != null && (!mIsPageVideoPlaying) && (mPageMusic.isPlaying() || mPageMusicPaused == true)) {
                /** PageMusicが再生中か一時停止中だったら再開 */
                Util.resumePageMusicMediaPlayer();
            } else {
                startPageMusicIfMusicExists(mState.getCurrentPageNo(),-1);
            }
        }
        // Reset for the next resume, and the current page is recorded for the next page-change
        // comparison.
        mHasEmbedVideoPlaying = false;
        mIsCreate = false;
        mPreviousPageNo = mState.getCurrentPageNo();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        if(keyCode == KeyEvent.KEYCODE_BACK) {
            //遷移直後のバックキー入力を無視する
            if((System.currentTimeMillis() - transitionTime) < BACK_DELAY_TIME){
                return result;
            }
            /** リンクとページ音楽を解放 */
            Util.releaseLinkAndPageMusic();

            /** BGM */
            if(mState.mIsBackKeyPushed==false) {
                // BGM is stopped and released only on the first back press, and only if it is
                // playing. mPaused is then set, so resume paths treat it as paused.
                if (mMPBGM.isPlaying() == true) {
                    mMPBGM.stop();
                    mMPBGM.release();
                    mPaused = true;
                }
            }
            // This flag stops prepared music listeners and the BGM and page music download
            // callbacks from starting playback while the screen closes.
            mState.mIsBackKeyPushed = true;

            /** TextSearch初期化処理 */
            TextSearchActivity.matchTexts = new ArrayList<Text>();
            TextSearchActivity.searchWordText = "";

            stopDownloadTasks();
            
            Log.i(TAG,"Google Analytics dispatch start!!!");
            boolean dispatchResult = mTracker.dispatch();
            Log.i(TAG,"Google Analytics dispatchResult : "+dispatchResult);
            
            // onDestroy runs its cache cleanup, tracker stop and bitmap release here directly,
            // before finish.
            onDestroy();
            finish();
        } else {
            // 戻るボタン以外の時はフラグを降ろす
            mState.mIsBackKeyPushed = false;
        }

        result = super.onKeyDown(keyCode, event);
        return result;
    }

    public void saveDownloadFileCountAndClearCollectiveFileDownloader() {
        // CollectiveFileDownloaderのDownload停止(DL途中の場合はDL停止)およびDL済みファイル数の保存
        if (mCollectiveFileDownloader != null && mCollectiveFileDownloader.isDownloading()) {
            // The count of fetched files is saved before stopping, so the saved progress includes
            // everything already fetched. A downloader that is not downloading is left untouched
            // here.
            mCollectiveFileDownloader.saveDownloadFileCount();
            mCollectiveFileDownloader.stopDownload();
            mCollectiveFileDownloader = null;
        }
    }

    @Override
    protected void onDestroy() {
        /** Noキャッシュの場合、Bookファイル以外を削除 */
        if(!mState.mIsConfigView){
            deleteAllFilesExceptCoverAndXml();
            // The stored event counter is removed only on a normal close. A settings relaunch sets
            // the config flag first and so keeps it.
            PreferenceManager.getDefaultSharedPreferences(this).edit().remove("EventUniqueNumber").commit();
        }

        mTracker.stop();

        // 画像Downloadマネージャのタスクを削除
        cleanAll();

        super.onDestroy();
    }

    /**
     * 詳細ページBitmap取得
     * */
    public void getDetailBitmap(int pageNo,int viewType) {

        Log.v("CLM_HD", "detail:["+pageNo+"] task added.");
        // Detail zoom always uses a 3 by 3 tile grid. Tile i gets x = i / 3 + 1 and y = i % 3 + 1,
        // so i = 5 becomes x2y3 and i = 8 becomes x3y3. The task index passed on is i + 1, running
        // from 1 to 9.
        int count=9;// 3x3 is fixed,
        String file_name;
        for(int i=0; i<count; i++) {
            file_name = "x" + (i / 3 + 1) + "y" + (i % 3 + 1);
            // The tile URL is the book URL, then the 3/g_<page>/ folder, then the tile name with
            // .jpg, then the author string. The cache path uses only the tile file name under the
            // page's zoom folder.
            String uri = mState.mBookUrl + "3/" + "g_" +pageNo+ "/" + file_name + ".jpg" + mState.mAuthorString;
            String cacheFilePath = mState.mStorage.getCacheZoomPagePath(pageNo,file_name+".jpg");
            try {
                DownloadDetailPageBitmap(uri, cacheFilePath,pageNo, i,viewType);

            } catch (OutOfMemoryError e) {
                DebugUtil.writeLog(TAG,e.getMessage());
                // If creating the task runs out of memory, the same tile is retried once from a
                // Timer 5 seconds later.
                DelayDownloadDetailPageBitmap(uri, cacheFilePath,pageNo, i,viewType);
            }
        }
    }

    /**
     * HDページBitmap取得
     * */
    public void getHDBitmap(int pageNo,int viewType){
        Log.v("CLM_HD", "HD:["+pageNo+"] task added.");
        // The HD tile count is the product of the two division entries, and both x and y are
        // derived from the first entry. With {3, 2} the six tiles are x1y1, x1y2, x1y3, x2y1, x2y2
        // and x2y3.
        int count=mState.mHDDivPerPageArray[0]*mState.mHDDivPerPageArray[1];
        String file_name;
        for(int i=0; i<count; i++) {
            file_name = "x" + (i / mState.mHDDivPerPageArray[0]  + 1) + "y" + (i % mState.mHDDivPerPageArray[0]   + 1);
            // HD tiles come from the ipad/4/g_<page>/ folder under the book URL and are cached in
            // the HD zoom folder.
            String uri = mState.mBookUrl + "ipad/4/" + "g_" +pageNo+ "/" + file_name + ".jpg" + mState.mAuthorString;
            String cacheFilePath = mState.mStorage.getCacheHDZoomPagePath(pageNo,file_name+".jpg");

            try {
                DownloadHDPageBitmap(uri, cacheFilePath,pageNo, i,viewType);
            } catch (OutOfMemoryError e) {
                DebugUtil.writeLog(TAG,e.getMessage());
                DelayDownloadHDPageBitmap(uri, cacheFilePath,pageNo, i,viewType);
            }
        }

    }

    /**
     * 動画再生準備開始
     * @param videoPageNo　動画ページNo.
     * @param movieLink　再生する動画Pageリンク
     * @param l Activityで処理しステータス管理
     * */
    public void videoDownloadTaskStart(int videoPageNo, PageLink movieLink, PageEmbedVideoViewListener l) {
        // Without a movie link, the page's own video file name is used with kind 0. With a link,
        // its URL is used with kind 9. When the file is already stored, no task starts and the
        // listener is never called.
        int kind = 0;
        String videoFileName = "";
        if(movieLink==null) {
            videoFileName = getVideoFileName(videoPageNo);
        }else{
            videoFileName = movieLink.getUrl();
            kind = 9;
        }

        String videoFilePath = mState.mStorage.getSDCardMoviePath(mState.mBookId,mState.mBookCsid,videoFileName);

        if(!FileCache.isExists(videoFilePath)) {

            VideoDownloadTask task = new VideoDownloadTask(this,videoFileName, videoFilePath,mState.mBookId,mState.mBookUrl,mState.mAuthorString,mState.mKey, videoPageNo, mState.mIsDrm, kind,l);
            task.execute();
        }
    }

    /**
     * ページ音楽ダウンロードタスク開始
     * */
    private void pageMusicDownloadTaskStart(int musicPageNo) {
        // Callers pass only pages for which a music file name was found, so the task always gets a
        // name.
        String pageMusicFileName = getMusicFileName(musicPageNo);
        PageMusicDownloadTask task = new PageMusicDownloadTask(this,pageMusicFileName,mState.mBookId,mState.mBookUrl,mState.mStorage,mState.mAuthorString,mState.mKey, musicPageNo, mState.mIsDrm);
        task.execute();

    }

    /**
     * 詳細ページダウンロードタスク生成.
     * */
    private boolean DownloadDetailPageBitmap(String uri, String cacheFilePath,int pageNo,int i,int viewType) {
        // Chooses one of three ways to queue a tile. During a collective download the default
        // sleep time is restored first. On non-tablets, or on tablets in landscape below
        // Honeycomb, while the download is not complete, a tile cached on internal storage sets
        // the manager's sleep to 10 ms and any other tile to 25 ms. Every other case uses 25 ms.
        if(mCollectiveFileDownloader!=null&&mCollectiveFileDownloader.isDownloading()){
            setDetailPageBitmapDownloadManagerSleepTime();
            DetailPageBitmapDownloadTask task = new DetailPageBitmapDownloadTask(this,mState.mOpt, cacheFilePath, pageNo, i + 1,viewType,mState.mKey,mState.mIsDrm);
            task.setUri(uri);
            mState.mDetailPageBitmapDownloadManager.addTask(task);

        }else if(((!mState.isPortrait()&&Build.VERSION.SDK_INT< AppConstants.BUILD_HONEYCOMB)|| !mState.isTablet())&&!mIsDownloadCompleted) {
            //キャッシュの有無で待ち時間を変える
            if (FileCache.isExists(cacheFilePath)&&!mState.mIsSDCard) {
                mState.mDetailPageBitmapDownloadManager.setThreadSleepTime(10);
                DetailPageBitmapDownloadTask task = new DetailPageBitmapDownloadTask(this, mState.mOpt, cacheFilePath, pageNo, i + 1, viewType, mState.mKey, mState.mIsDrm);
                task.setUri(uri);
                mState.mDetailPageBitmapDownloadManager.addTask(task);
            } else {
                DetailPageBitmapDownloadTask task = new DetailPageBitmapDownloadTask(this, mState.mOpt, cacheFilePath, pageNo, i + 1, viewType, mState.mKey, mState.mIsDrm);
                task.setUri(uri);
                mState.mDetailPageBitmapDownloadManager.setThreadSleepTime(25);
                mState.mDetailPageBitmapDownloadManager.addTask(task);
            }
        } else {
            //その他の場合
                DetailPageBitmapDownloadTask task = new DetailPageBitmapDownloadTask(this, mState.mOpt, cacheFilePath, pageNo, i + 1, viewType, mState.mKey, mState.mIsDrm);
                task.setUri(uri);
                mState.mDetailPageBitmapDownloadManager.setThreadSleepTime(25);
                mState.mDetailPageBitmapDownloadManager.addTask(task);
        }
        return true;
    }

    /**
     * HDページダウンロードタスク生成.
     * */
    private boolean DownloadHDPageBitmap(String uri, String cacheFilePath,int pageNo,int i,int viewType) {
        // Same queueing rules as for detail tiles, applied to the HD manager and its tasks.
        if(mCollectiveFileDownloader!=null&&mCollectiveFileDownloader.isDownloading()) {
            setHDPageBitmapDownloadManagerSleepTime();
            HDPageBitmapDownloadTask task = new HDPageBitmapDownloadTask(this, mState.mOpt, cacheFilePath, pageNo, i + 1,  viewType,mState.mKey,mState.mIsDrm);
            task.setUri(uri);
            mState.mHDPageBitmapDownloadManager.addTask(task);
        }else if (((!mState.isPortrait()&&Build.VERSION.SDK_INT< AppConstants.BUILD_HONEYCOMB)|| !mState.isTablet())&&!mIsDownloadCompleted) {
            //キャッシュの有無で待ち時間を変える
            if (FileCache.isExists(cacheFilePath)&&false==mState.mIsSDCard) {
                HDPageBitmapDownloadTask task = new HDPageBitmapDownloadTask(this,mState.mOpt, cacheFilePath, pageNo, i + 1, viewType,mState.mKey,mState.mIsDrm);
                task.setUri(uri);
                mState.mHDPageBitmapDownloadManager.setThreadSleepTime(10);
                mState.mHDPageBitmapDownloadManager.addTask(task);
            } else {
                HDPageBitmapDownloadTask task = new HDPageBitmapDownloadTask(this, mState.mOpt, cacheFilePath, pageNo, i + 1, viewType,mState.mKey,mState.mIsDrm);
                task.setUri(uri);
                mState.mHDPageBitmapDownloadManager.setThreadSleepTime(25);
                mState.mHDPageBitmapDownloadManager.addTask(task);
            }
        } else {
            //その他の場合
            HDPageBitmapDownloadTask task = new HDPageBitmapDownloadTask(this, mState.mOpt, cacheFilePath, pageNo, i + 1, viewType,mState.mKey,mState.mIsDrm);
            task.setUri(uri);
            mState.mHDPageBitmapDownloadManager.setThreadSleepTime(25);
            mState.mHDPageBitmapDownloadManager.addTask(task);
        }
        return true;
    }

    /**
     * 見開き用のビットマップ取得(詳細)
     * @param pageNo　表示中ページ番号
     * */
    public void getSpreadDetailPageBitmap(int pageNo) {
        // Each side is fetched only when its page number lies in 1..mPageCount, so a side numbered
        // 0 or past the last page is skipped. viewType 8 marks the left tiles and 16 the right
        // ones.
        if(mState.getSpreadLeftPageNo(pageNo)>0&&mState.getSpreadLeftPageNo(pageNo)<=mState.mPageCount) {
            getDetailBitmap(mState.getSpreadLeftPageNo(pageNo),8);
        }
        if(mState.getSpreadRightPageNo(pageNo)>0&&mState.getSpreadRightPageNo(pageNo)<=mState.mPageCount) {
            getDetailBitmap(mState.getSpreadRightPageNo(pageNo),16);
        }
    }

    /**
     * 見開き用のビットマップ取得(HD)
     * @param pageNo　表示中ページ番号
     * */
    public void getSpreadHDPageBitmap(int pageNo) {
        if(mState.getSpreadLeftPageNo(pageNo)>0&&mState.getSpreadLeftPageNo(pageNo)<=mState.mPageCount) {
            getHDBitmap(mState.getSpreadLeftPageNo(pageNo),8);
        }
        if(mState.getSpreadRightPageNo(pageNo)>0&&mState.getSpreadRightPageNo(pageNo)<=mState.mPageCount) {
            getHDBitmap(mState.getSpreadRightPageNo(pageNo),16);
        }
    }

    /**
     * 詳細ビットマップ生成条件。
     * @param bit 取得したビットマップ
     * @return ビットマップ更新を行うか
     * */
    public final Boolean isDetailPageBitmapUpdatable(Bitmap bit) {
        // A downloaded tile is applied only when downloads are not stopped, the bitmap exists, a
        // detail zoom is the active request, and, in spread mode, the page size is 2 or 3. Each
        // failed check sets the result to false and nothing sets it back.
        Boolean result = true;
        if (ViewerState.mIsStopped) {
            result = false;
        }
        if (bit == null) {
            result = false;
        }
        if (!(mState.mPageSize == 3 || mState.mPageSize == 2 ) && mState.mIsSpread) {
            result = false;
        }

        if(!mState.mHasGetDetailBitmap){
            result = false;
        }

        return result;
    }

    /**
     * Same as the detail check but without the spread page-size rule. A later detail request
     * clears mHasGetHDBitmap, so HD tiles that arrive late are rejected.
     */
    public final boolean isHDPageBitmapUpdatable(Bitmap bit) {
        boolean result = true;
        if (ViewerState.mIsStopped) {
            result = false;
        }
        if (bit == null) {
            result = false;
        }

        if(!mState.mHasGetHDBitmap){
            result = false;
        }
        return result;
    }

    /**
    * Singleページビットマップ生成
    * @param pageNo 生成するページナンバー
    * */
    final Bitmap getOriginalPageBitmapByPageNo(int pageNo,int viewType){
        // Base page images are read from the 1/ folder as <page>.jpg. GetPageBitmap receives both
        // the cache path and the URL.
        String uri = mState.mBookUrl + "1/" + pageNo + ".jpg" + mState.mAuthorString;
        String cacheFilePath = mState.mStorage.getCachePagePath(pageNo);

        Bitmap bit = null;

        bit = mState.GetPageBitmap(cacheFilePath, uri,pageNo,viewType);

        // Scaled to the book's standard size before the pen layer is drawn, so the pen bitmap is
        // stretched to cover that whole rectangle whatever its own size.
        bit = mState.changeBitmapSize(bit,mState.getBookStandardWi(),mState.getBookStandardHi());
        if (bit == null) {
            bit = null;
        } else {
            /** ペイントを追加 */
            Canvas canvas = new Canvas(bit);
            Bitmap penBit = mState.getPenImage(pageNo);
            if (penBit != null) {
                Rect srcPenRect = new Rect(0, 0, penBit.getWidth(), penBit.getHeight());
                Rect destPenRect = new Rect(0, 0,bit.getWidth(),bit.getHeight());
                canvas.drawBitmap(penBit, srcPenRect, destPenRect, null);
            }
        }

        return bit;
    }

    final Bitmap conflateSpreadLeftAndRightPageBitmap(Bitmap leftPageBitmap, Bitmap rightPageBitmap,boolean addPen) {
        Bitmap bit_i = null;

        System.gc();

        // Output holds two pages side by side at page size scale. With book width 300, height 400
        // and page size 2, the bitmap is 1200 by 800 and each page fills a 600 by 800 half.
        bit_i = Bitmap.createBitmap(mState.getBookWi() * mState.mPageSize * 2, mState.getBookHi()
                * mState.mPageSize, Bitmap.Config.RGB_565);
        Canvas offCanvas = new Canvas(bit_i);

        Rect srcPageTopRect = new Rect(0, 0, leftPageBitmap.getWidth(), leftPageBitmap.getHeight());
        Rect destPageTopRect = new Rect(0, 0, mState.getBookWi() * mState.mPageSize ,     mState.getBookHi()
                * mState.mPageSize);
        offCanvas.drawBitmap(leftPageBitmap, srcPageTopRect, destPageTopRect, null);
        // Each input is recycled right after it is drawn, so callers must not use either bitmap
        // after this call.
        leftPageBitmap.recycle();

        Rect srcPageTopRect2 = new Rect(0, 0, rightPageBitmap.getWidth(), rightPageBitmap.getHeight());
        Rect destPageTopRect2 = new Rect(mState.getBookWi()* mState.mPageSize, 0, mState.getBookWi()
                * mState.mPageSize * 2, mState.getBookHi() * mState.mPageSize);
        offCanvas.drawBitmap(rightPageBitmap, srcPageTopRect2, destPageTopRect2, null);
        rightPageBitmap.recycle();
        /** ペイントを追加 */
        if(addPen) {
            // The pen layers are looked up from mState's current page, not from the pages passed
            // in, and each is recycled after drawing.
            Bitmap leftPenBitmap = getSpreadLeftPenBitmap(mState.getCurrentPageNo(), 8);
            if (leftPenBitmap != null) {
                Rect srcPenRect = new Rect(0, 0, leftPenBitmap.getWidth(), leftPenBitmap.getHeight());
                Rect destPenRect = new Rect(0, 0, mState.getBookWi() * mState.mPageSize, mState.getBookHi()
                        * mState.mPageSize);
                offCanvas.drawBitmap(leftPenBitmap, srcPenRect, destPenRect, null);
                leftPenBitmap.recycle();
            }
        }
        if(addPen) {
            Bitmap rightPenBitmap = getSpreadRightPenBitmap(mState.getCurrentPageNo(), 16);
            if (rightPenBitmap != null) {
                int marginLeft = mState.getBookWi() * mState.mPageSize;
                int w = mState.getBookWi() * mState.mPageSize;
                int h = mState.getBookHi() * mState.mPageSize;
                Rect srcPenRect = new Rect(0, 0,rightPenBitmap.getWidth(),rightPenBitmap.getHeight());
                Rect destPenRect = new Rect(marginLeft, 0, w + marginLeft, h );
                offCanvas.drawBitmap(rightPenBitmap, srcPenRect, destPenRect, null);
                rightPenBitmap.recycle();
            }
        }

        return bit_i;
    }

    /**
     * 見開き詳細ページ
     * @param addPen ペイントを合成するか
     * */
    public Bitmap conflateOriginalSpreadLeftAndRightPageBitmap(Bitmap leftPageBitmap, Bitmap rightPageBitmap,int pageNo,boolean addPen) {
        Bitmap bit_i = null;

        System.gc();

        // Same layout at the book's standard size, with the pen layers taken for the given pageNo.
        // A standard width of 500 gives a result 1000 wide, with the right page starting at x 500.
        bit_i = Bitmap.createBitmap(mState.getBookStandardWi() * 2, mState.getBookStandardHi()
                , Bitmap.Config.RGB_565);
        Canvas offCanvas = new Canvas(bit_i);

        Rect srcPageTopRect = new Rect(0, 0, leftPageBitmap.getWidth(), leftPageBitmap.getHeight());
        Rect destPageTopRect = new Rect(0, 0, mState.getBookStandardWi() , mState.getBookStandardHi());
        offCanvas.drawBitmap(leftPageBitmap, srcPageTopRect, destPageTopRect, null);
        leftPageBitmap.recycle();

        Rect srcPageTopRect2 = new Rect(0, 0, rightPageBitmap.getWidth(), rightPageBitmap.getHeight());
        Rect destPageTopRect2 = new Rect(mState.getBookStandardWi(), 0, mState.getBookStandardWi()*2, mState.getBookStandardHi());
        offCanvas.drawBitmap(rightPageBitmap, srcPageTopRect2, destPageTopRect2, null);
        rightPageBitmap.recycle();
        /** ペイントを追加 */
        if(addPen) {
            Bitmap leftPenBitmap = getSpreadLeftPenBitmap(pageNo, 8);
            if (leftPenBitmap != null) {
                Rect srcPenRect = new Rect(0, 0, leftPenBitmap.getWidth(), leftPenBitmap.getHeight());
                Rect destPenRect = new Rect(0, 0, mState.getBookStandardWi(), mState.getBookStandardHi());
                offCanvas.drawBitmap(leftPenBitmap, srcPenRect, destPenRect, null);
                leftPenBitmap.recycle();
            }
        }
        if(addPen) {
            Bitmap rightPenBitmap = getSpreadRightPenBitmap(pageNo, 16);
            if (rightPenBitmap != null) {
                int marginLeft = mState.getBookStandardWi();
                int w = mState.getBookStandardWi();
                int h = mState.getBookStandardHi();
                Rect srcPenRect = new Rect(0, 0,rightPenBitmap.getWidth(),rightPenBitmap.getHeight());
                Rect destPenRect = new Rect(marginLeft, 0, w + marginLeft, h );
                offCanvas.drawBitmap(rightPenBitmap, srcPenRect, destPenRect, null);
                rightPenBitmap.recycle();
            }
        }

        return bit_i;
    }

    final Bitmap conflateSpreadLeftAndRightPNGBitmap(Bitmap leftPNGBitmap,
                                                     Bitmap rightPNGBitmap) {
        Bitmap bit_i = null;

        // ARGB_4444 keeps the transparency of the PNG overlays. Both images are drawn unscaled,
        // the right one shifted by one scaled page width, and both inputs are then recycled.
        bit_i = Bitmap.createBitmap(mState.getBookWi() * mState.mPageSize * 2, mState.getBookHi() * mState.mPageSize, Bitmap.Config.ARGB_4444);
        Canvas offCanvas = new Canvas(bit_i);

        offCanvas.drawBitmap(leftPNGBitmap, 0, 0, null);
        offCanvas.drawBitmap(rightPNGBitmap, mState.getBookWi() * mState.mPageSize, 0, null);
        leftPNGBitmap.recycle();
        rightPNGBitmap.recycle();

        return bit_i;
    }

    public void setBitmapOnImageView(ImageView iView, Bitmap bit, int index) {
        iView.setImageBitmap(bit);
    }

    @Override
    public abstract void bitmapDownloaded(Bitmap bitmap, int index, int viewType);

    public abstract Boolean turnPageCourseLeft();

    public abstract Boolean turnPageCourseRight();

    /** メニューを表示、非表示 */
    public void displayOrHideMenuAndNavigation() {
        // Showing the bars also redraws the page links and text highlights for the current page.
        // Hiding them leaves those overlays as they are.
        if (mState.mIsVisibleMenu) {
            /** メニューを表示させる */
            displayNavigationBar();
            displayMenuBar();

            mPageLinkAreasView.displayPageLink(mState.getCurrentPageNo(), true);

            mTextHighLightAreasView.displayTextHighLight(mState.getCurrentPageNo(),true);
        } else {
            hideNavigationBar();
            hideMenuBar();

        }
    }

    public TranslateAnimation getTranslateAnimation() {
        // Slides the view down from one view height above its place over 275 ms.
        // displayNavigationBar gives this same instance to the progress strip, so both move
        // together.
        TranslateAnimation translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
                0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
                -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        translate.setDuration(275);
        return translate;
    }

    /** Navigationを表示 */
    public void displayNavigationBar() {
        final RelativeLayout menu = (RelativeLayout) findViewById(AppInfo.getIdIdentifier("NavigationBar"));
        menu.setVisibility(View.VISIBLE);
        /** Translateアニメーション */
        TranslateAnimation translate = getTranslateAnimation();
        menu.setAnimation(translate);

        // The progress strip is shown only while a collective download runs.
        if(mCollectiveFileDownloader!=null&&mCollectiveFileDownloader.isDownloading()){
            LinearLayout downloadProgressBarWrapper = (LinearLayout) findViewById(AppInfo.getIdIdentifier("downloadProgressBarWrapper"));
            downloadProgressBarWrapper.setVisibility(View.VISIBLE);
            downloadProgressBarWrapper.setAnimation(translate);
        }
    }

    /** Menuを表示 */
    public void displayMenuBar() {
        final LinearLayout menu = (LinearLayout) findViewById(AppInfo.getIdIdentifier("MenuBar"));
        menu.setVisibility(View.VISIBLE);

        /** Translateアニメーション */
        TranslateAnimation translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
                0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        // Slides the menu up from one view height below its place, mirroring the navigation bar's
        // entry.
        translate.setDuration(275);
        menu.setAnimation(translate);
    }


    /** Navigationに情報設定 */
    public void getNavigation() {
        // The page number is capped at mPageCount.
        final int page_num = (mState.getCurrentPageNo() > mState.mPageCount) ? mState.mPageCount : mState.getCurrentPageNo();

        String pagename = AppInfo.getString("util_viewer_label_page_number");
        String page_name = String.format(pagename, page_num);

        // The title of a contents entry pointing at this page replaces the default page label. The
        // loop does not stop at a match, so if two entries point at one page the later one wins.
        for (int i = 0; i < contents.size(); i++) {
            Content content = contents.get(i);
            if (page_num == content.getDestPage()) {
                page_name = content.getTitle();
            }
        }

        /** ページ番号、ページ名 を設定 */
        RelativeLayout view = (RelativeLayout) findViewById(AppInfo.getIdIdentifier("NavigationBar"));
        LinearLayout layout1 = (LinearLayout) view.findViewById(AppInfo.getIdIdentifier("LinearLayout01"));
        TextView pageNameView = (TextView) layout1.findViewById(AppInfo.getIdIdentifier("PageName"));
        // The page name width is fixed at 60 percent of the screen width, and -2 makes the height
        // wrap its content.
        pageNameView.setLayoutParams(new LinearLayout.LayoutParams((int) (mState.mDisplayInfo.getWidthPixels() * 0.6), -2));
        pageNameView.setText(page_name);
        LinearLayout layout2 = (LinearLayout) view.findViewById(AppInfo.getIdIdentifier("LinearLayout02"));
        TextView currentPageNoView = (TextView) layout2.findViewById(AppInfo.getIdIdentifier("CurrentPageNo"));
        TextView totalPageNoView = (TextView) layout2.findViewById(AppInfo.getIdIdentifier("TotalPageNo"));
        currentPageNoView.setText(String.valueOf(page_num));
        totalPageNoView.setText(String.valueOf(mState.mPageCount));

        /** 見開き中ならページを”-”で区切って表示(currentPageNo) */
        if (mState.isLandscape() && mState.mIsSpread) {
            // In landscape spread mode both pages are shown, right first for right-bound books and
            // left first otherwise. For example left 4 and right 5 show "4-5" in a left-bound
            // book. If either side is out of range, the single number set above remains.
            if (mState.isToRight()) {
                if (mState.getSpreadRightPageNo(mState.getCurrentPageNo()) > 0 && mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) <= mState.mPageCount) {
                    currentPageNoView.setText(String.valueOf(mState.getSpreadRightPageNo(mState.getCurrentPageNo()) + "-" + mState.getSpreadLeftPageNo(mState.getCurrentPageNo())));
                }
            } else {
                if (mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) > 0 && mState.getSpreadRightPageNo(mState.getCurrentPageNo()) <= mState.mPageCount) {
                    currentPageNoView.setText(String.valueOf(mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) + "-" + mState.getSpreadRightPageNo(mState.getCurrentPageNo())));
                }
            }

        }

        /** ナビゲーションのクリックイベントを設定 */
        setNavigationClickEvent();

    }

    public void setNavigationClickEvent() {
        RelativeLayout view = (RelativeLayout) findViewById(AppInfo.getIdIdentifier("NavigationBar"));
        ImageButton transitionToBookShelfButton = (ImageButton) view.findViewById(AppInfo
                .getIdIdentifier("TransitionToBookShelfButton"));

        // Consumes every touch on the bar, so taps on it never reach the page underneath.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        transitionToBookShelfButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                transitionToBookShelf();
            }
        });



        ImageButton transitionToHelpButton = (ImageButton) view.findViewById(AppInfo.getIdIdentifier("OtherButton"));

        transitionToHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageHelp();
            }
        });
    }

    /** Menuに情報設定 */
    public void getMenu() {

        // Hides the search button when the book has no search tool, then attaches the handlers to
        // every menu button.
        LinearLayout view = (LinearLayout) findViewById(AppInfo.getIdIdentifier("MenuBar"));
        /** FullTextSearchがない場合は非表示 */
        if (mState.mBook.isSearchTool() == false) {
            ImageButton transitionToTextSearchButton = (ImageButton) view.findViewById(AppInfo
                    .getIdIdentifier("SearchButton"));
            transitionToTextSearchButton.setVisibility(View.GONE);
        }

        /** 各メニューボタンにクリックイベントを設定 */
        setMenuClickEvent();
    }

    public void setMenuClickEvent() {
        LinearLayout view = (LinearLayout) findViewById(AppInfo.getIdIdentifier("MenuBar"));
        ImageButton searchButton = (ImageButton) view.findViewById(AppInfo.getIdIdentifier("SearchButton"));
        ImageButton linkButton = (ImageButton) view.findViewById(AppInfo.getIdIdentifier("LinkButton"));
        ImageButton bookInfoButton = (ImageButton) view.findViewById(AppInfo.getIdIdentifier("BookInfoButton"));
        ImageButton personalButton = (ImageButton) view.findViewById(AppInfo.getIdIdentifier("PersonalButton"));
        ImageButton configButton = (ImageButton) view.findViewById(AppInfo.getIdIdentifier("configButton"));

        // Consumes every touch on the menu bar, so taps between its buttons never reach the page
        // underneath.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        /** TextSearch画面に遷移 */
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transitionToTextSearch(false);
            }
        });

        /** Thumbnail画面に遷移 */
        bookInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transitionToThumbnail();
            }
        });

        /** BookMarkListまたはPaint画面に遷移 */
        personalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPersonalDialog();
            }
        });

        /** リンクがないページはボタン非表示 */
        if (!isLinkExists(mState.getCurrentPageNo())) {
            // Link button visibility is set for the page that is current when this runs.
            linkButton.setVisibility(View.GONE);
        } else {
            /** Link画面に遷移 */
            linkButton.setVisibility(View.VISIBLE);
            linkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    transitionToLink();
                }
            });
        }

        /** Config設定画面表示 */
        configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfigDialog();
            }
        });
    }

    /** Navigationを非表示 */
    public void hideNavigationBar() {
        // Slides the navigation bar up out of view over 275 ms. The progress strip is hidden with
        // it even while a download is running, and displayNavigationBar shows it again.
        TranslateAnimation translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
                0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
        translate.setDuration(275);
        //ナビゲーションのアニメーション
        RelativeLayout navi = (RelativeLayout) findViewById(AppInfo.getIdIdentifier("NavigationBar"));
        navi.setAnimation(translate);
        navi.setVisibility(View.GONE);
        //DL-Barをハイド
        LinearLayout downloadProgressBarWrapper = (LinearLayout) findViewById(AppInfo.getIdIdentifier("downloadProgressBarWrapper"));
        downloadProgressBarWrapper.setAnimation(translate);
        downloadProgressBarWrapper.setVisibility(View.GONE);
    }

    /** メニューを非表示にする */
    public void hideMenuBar() {
        LinearLayout menu = (LinearLayout) findViewById(AppInfo.getIdIdentifier("MenuBar"));

        /** Translateアニメーション */
        TranslateAnimation translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
                0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
        translate.setDuration(275);
        menu.setAnimation(translate);

        menu.setVisibility(View.GONE);
    }

    /** Navigationを初期化 */
    public void initNavigationBar() {
        RelativeLayout rlayout = (RelativeLayout) findViewById(AppInfo.getIdIdentifier("NavigationBar"));
        rlayout.setVisibility(View.GONE);
    }

    private void resetDownloadProgressBar() {
        if(mCollectiveFileDownloader!=null&&mCollectiveFileDownloader.isDownloading()) {
            ProgressBar downloadProgressBar = (ProgressBar) findViewById(AppInfo.getIdIdentifier("downloadProgressBar"));
            mCollectiveFileDownloader.resetDownloadProgressBar(downloadProgressBar);
        }
    }

    /** Menuを初期化 */
    public void initMenuBar() {
        LinearLayout rlayout = (LinearLayout) findViewById(AppInfo.getIdIdentifier("MenuBar"));
        rlayout.setVisibility(View.GONE);
    }

    /**
     * 目次があるか。
     * @return true..目次あり
     * */
    boolean isIndexExists() {
        return contents.size() > 0;
    }

    /**
     * ページリンクの有無判定
     * @param pageNo 判定対象ページ番号
     * @return ページリンクがあるか
     * */
    boolean isLinkExists(int pageNo) //今見てるページにリンクがあるか
    {
        // In non-portrait spread mode a link on either page of the spread counts. Otherwise only
        // an exact page match counts. An empty link list gives false.
        Boolean result = false;
        for (Link link : links) {
            int pageNo_i = link.getPage();
            if (mState.isPortrait() == false && mState.mIsSpread == true) {
                if (pageNo_i == mState.getSpreadLeftPageNo(pageNo) || pageNo_i == mState.getSpreadRightPageNo(pageNo)) {
                    result = true;
                    break;
                }
            } else {
                if (pageNo_i == pageNo) {
                    result = true;
                    break;
                }
            }

        }
        return result;
    }

    /**
     * 動画ファイルの名称取得
     * @param pageNo 判定するページ番号
     * */
    String getVideoFileName(int pageNo) //今見てるページに動画があるか
    {
        // Returns the movie name of the first page entry with this number and a non-empty movie,
        // or null. A page number such as -1 that matches no entry also gives null.
        String videoFileName = null;
        for (Page page : pages) {
            if (pageNo == page.getPageNo() && page.getMovie() != null && !page.getMovie().equals("")) {
                videoFileName = page.getMovie();
                break;
            }
        }
        return videoFileName;
    }

    /**
     * 音楽ファイルがあるか
     * @param pageNo 判定するページ
     * @return ファイル名　無ければNull
     * */
    String getMusicFileName(int pageNo) {
        // Same lookup for page music, with an extra guard for a null or empty page list.
        String musicFileName = null;
        if (pages != null && !pages.isEmpty()) {
            for (Page page : pages) {
                if (pageNo == page.getPageNo() && page.getMusic() != null && !page.getMusic().equals("")) {
                    musicFileName = page.getMusic();
                    break;
                }
            }
        }
        return musicFileName;
    }

    /**
     * ImageViewの拡大率を取得
     * */
    public final float getScaleByImageView(ImageView view) {
        // Returns only the horizontal scale, which is the zoom when scaling is uniform.
        Matrix matrix = view.getImageMatrix();
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * ズームMatrix取得
     * @param zoomLevel ズームレベル
     * @return Matrix
     * */
    Matrix getMatrix(int zoomLevel) {
        Matrix m = new Matrix();

        // The book size multiplied by the page size is the image that the matrix maps onto the
        // display.
        float bookH_i = mState.getBookHf() * mState.mPageSize;
        float bookW_i = mState.getBookWf() * mState.mPageSize;

        float postScale = ViewerUtil.getPostScale(mState.mDisplayInfo.getWidthPixels(),
                mState.mDisplayInfo.getHeightPixels(), bookW_i, bookH_i,
                mState.getOrientation(), mState.getMagnification(zoomLevel),mState.mIsSpread);
        int preZoomLevel = zoomLevel - 1;

        // From level 1 in single-page landscape, if the level 0 scale is at least as large as the
        // scale computed for this level, mState.mZoomLevel is raised by one and the scale
        // recomputed for it, so the zoom step enlarges the page.
        if (preZoomLevel == 0 && mState.isLandscape() && !mState.mIsSpread) {
            float prePostScale = ViewerUtil.getPostScale(mState.mDisplayInfo.getWidthPixels(),
                    mState.mDisplayInfo.getHeightPixels(), bookW_i, bookH_i,
                    mState.getOrientation(), mState.getMagnification(preZoomLevel),mState.mIsSpread);

            if (prePostScale >= postScale) {
                mState.mZoomLevel++;
                postScale = ViewerUtil.getPostScale(mState.mDisplayInfo.getWidthPixels(),
                        mState.mDisplayInfo.getHeightPixels(), bookW_i, bookH_i,
                        mState.getOrientation(), mState.getMagnification(mState.mZoomLevel),mState.mIsSpread);
            }
        }

        // Portrait tablets at level 0 fit the page width exactly. An 800-pixel screen over a
        // 600-unit-wide book gives a scale of about 1.333.
        if (mState.isPortrait() && mState.isTablet()) {
            if (zoomLevel == 0) {
                postScale = mState.mDisplayInfo.getWidthPixels() / bookW_i;
            }
        }

        // Scaling is applied before translation, so the offsets are in screen pixels for the
        // already scaled page.
        m.postScale(postScale, postScale);

        // 平行移動
        float postTransX = ViewerUtil.getPostTranslateX(mState.mDisplayInfo.getWidthPixels(), bookW_i,
                postScale, mState.getOrientation(),mState.isMinScale(),mState.mIsSpread);
        float postTransY = ViewerUtil.getPostTranslateY(mState.mDisplayInfo.getHeightPixels(), bookH_i,
                postScale, mState.getOrientation(),mState.isMinScale(),mState.mIsSpread);

        m.postTranslate(postTransX, postTransY);

        //デバッグ用
        float[] val_i = new float[9];
        m.getValues(val_i);
        Log.d("getMatrix", "zoomLevel=" + zoomLevel);
        Log.d("getMatrix", "postScale=" + postScale);
        Log.d("getMatrix", "MSCALE_X=" + val_i[Matrix.MSCALE_X]);
        Log.d("getMatrix", "MSCALE_Y=" + val_i[Matrix.MSCALE_Y]);

        return m;
    }

    /**
     * ピンチズーム用マトリックス取得
     * @param zoomLevel ズームレベル
     * */
    Matrix getPinchMatrix(float zoomLevel) {
        Matrix m = new Matrix();

        float bookH_i = mState.getBookHf() * mState.mPageSize;
        float bookW_i = mState.getBookWf() * mState.mPageSize;

        float postScale = ViewerUtil.getPostScale(mState.mDisplayInfo.getWidthPixels(),
                mState.mDisplayInfo.getHeightPixels(), bookW_i, bookH_i, mState.getOrientation(), zoomLevel,mState.mIsSpread);
        // Fractional pinch levels are floored here. Any level from 1.0 up to just under 2.0 gives
        // 0, so the same raise as in getMatrix applies anywhere in that range, and the raised
        // level is kept in pinchOutLevel.
        int preZoomLevel = (int) Math.floor(zoomLevel - 1);

        if (preZoomLevel == 0 && mState.isLandscape() && !mState.mIsSpread) {
            float prePostScale = ViewerUtil.getPostScale(mState.mDisplayInfo.getWidthPixels(),
                    mState.mDisplayInfo.getHeightPixels(), bookW_i, bookH_i, mState.getOrientation(),
                    mState.getMagnification(preZoomLevel),mState.mIsSpread);

            if (prePostScale >= postScale) {
                zoomLevel++;
                postScale = ViewerUtil.getPostScale(mState.mDisplayInfo.getWidthPixels(),
                        mState.mDisplayInfo.getHeightPixels(), bookW_i, bookH_i, mState.getOrientation(),
                        zoomLevel,mState.mIsSpread);
                pinchOutLevel = zoomLevel;
            }
        }

        // zoomLevel == 0 is an exact float comparison, so only a level of exactly zero fits the
        // width.
        if (mState.isPortrait() && mState.isTablet()) {
            if (zoomLevel == 0) {
                postScale = mState. mDisplayInfo.getWidthPixels() / bookW_i;
            }
        }

        m.postScale(postScale, postScale);

        // 平行移動
        float postTransX = ViewerUtil.getPostTranslateX(mState.mDisplayInfo.getWidthPixels(), bookW_i,
                postScale, mState.getOrientation(),mState.isMinScale(),mState.mIsSpread);
        float postTransY = ViewerUtil.getPostTranslateY(mState.mDisplayInfo.getHeightPixels(), bookH_i,
                postScale, mState.getOrientation(),mState.isMinScale(),mState.mIsSpread);

        m.postTranslate(postTransX, postTransY);

        // デバッグ用
        float[] val_i = new float[9];
        m.getValues(val_i);
        

        return m;
    }

    /**
     * ページめくり可能か判定
     * @param course ページめくり方向
     * @return 判定結果
     * */
    public boolean isTurnable(int course) {
        // Course 1 and the other course stop at opposite ends depending on binding. In a
        // right-bound book, course 1 stops at page 1 and the other course at the last page; a
        // left-bound book is the reverse. In landscape spread mode the spread's right or left page
        // is tested with <= 1 or >= mPageCount instead of exact matches.
        Boolean isTurnable = true;
        if (mState.isPortrait()) {
            if (course == 1) {
                if (mState.isToRight() && mState.getCurrentPageNo() == 1) {
                    isTurnable = false;
                } else if (!mState.isToRight() && mState.getCurrentPageNo() == mState.mPageCount) {
                    isTurnable = false;
                }
            } else {
                if (mState.isToRight() && mState.getCurrentPageNo() == mState.mPageCount) {
                    isTurnable = false;
                } else if (!mState.isToRight() && mState.getCurrentPageNo() == 1) {
                    isTurnable = false;
                }
            }
        } else {
            // 横向き
            if (course == 1) {
                if (mState.mIsSpread) {
                    if (mState.isToRight() && mState.getSpreadRightPageNo(mState.getCurrentPageNo()) <= 1) {
                        isTurnable = false;
                    } else if (!mState.isToRight() && mState.getSpreadRightPageNo(mState.getCurrentPageNo()) >= mState.mPageCount) {
                        isTurnable = false;
                    }
                } else {
                    if (mState.isToRight() && mState.getCurrentPageNo() == 1) {
                        isTurnable = false;
                    } else if (!mState.isToRight() && mState.getCurrentPageNo() == mState.mPageCount) {
                        isTurnable = false;
                    }
                }
            } else {
                if (mState.mIsSpread) {
                    if (mState.isToRight() && mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) >= mState.mPageCount) {
                        isTurnable = false;
                    } else if (!mState.isToRight() && mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) <= 1) {
                        isTurnable = false;
                    }
                } else {
                    if (mState.isToRight() && mState.getCurrentPageNo() == mState.mPageCount) {
                        isTurnable = false;
                    } else if (!mState.isToRight() && mState.getCurrentPageNo() == 1) {
                        isTurnable = false;
                    }

                }
            }
        }
        return isTurnable;
    }

    /**
     * Getter:次ページ番号取得。
     * @param course ページめくり方向方向
     * @return NextPageNo.
     * */
    public int getNextPageNo(int course) {
        // mDisplayId is zero-based here, as elsewhere in this class where it is set to pageNo - 1,
        // so one is added to give the current page number.
        return ViewerUtil.getNextPageNo(mState.mDisplayId + 1, mState.mPageCount, course, mState.isToRight(),mState.mIsSpread,mState.isPortrait());
    }

    /**
     * DownloadProgressBar設定
     * */
    public void setDownloadProgressBar() {
        // At most one collective downloader exists at a time, and none is created once everything
        // is downloaded. The activity acts as both the context and the download callback.
        if(mCollectiveFileDownloader == null && !mIsAllDownloadCompleted) {
            ProgressBar downloadProgressBar = (ProgressBar) findViewById(AppInfo.getIdIdentifier("downloadProgressBar"));
            mCollectiveFileDownloader = new CollectiveFileDownloader();
            mCollectiveFileDownloader.init(this, this , mState.mBookUrl,mState.mBookCsid,mState.mAuthorString, mState.mBook, mState.mHDBook, mState.mStorage, downloadProgressBar,mState.mKey,mState.mIsDrm);
            mCollectiveFileDownloader.startDownload();
        }
    }

    /**
     * MusicVolumeSeekBarセットアップ
     * */
    public void setSeekBar() {

        SeekBar musicVolSeekBar = (SeekBar) findViewById(AppInfo.getIdIdentifier("musicVolSeekBar"));

        // The bar's range matches the music stream's maximum. setProgress runs before the listener
        // is attached, so the initial value is not written back, and any later change sets the
        // stream volume with no flags.
        int volume = mAudioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        musicVolSeekBar.setMax(mAudioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

        // 現在の音量をseekBarに反映する

        musicVolSeekBar.setProgress(volume);

        musicVolSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mAudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });
    }

    /**
     * ページ捲りDelay設定
     * */
    void setTurnPageDelayTimer() {
        mState.mIsTurning = true;
        // Each call creates a new Timer with its own thread. The task clears the flag from that
        // thread after 1000 ms.
        Timer t = new Timer();
        t.schedule(new TurnPageDelayTimer(), 1000);
    }

    /**
     * ダブルタップDelay設定
     * */
    void setDoubleTapDelayTimer() {
        mState.mIsDoubleTapped = true;
        // Same pattern with a 500 ms delay for the double-tap flag.
        Timer t = new Timer();
        t.schedule(new DoubleTapDelayTimer(), 500);
    }

    /**
     * Thumnail View表示
     * */
    public void transitionToThumbnail() {
        // The current page is saved in mPerPageNo before leaving. Like every screen opened here,
        // the thumbnail screen uses request code 0, so its result comes back through
        // onActivityResult.
        mState.mPerPageNo = mState.getCurrentPageNo();
        Intent intent = new Intent(getApplicationContext(), ThumbnailListActivity.class);
        intent.putExtra(AppConstants.EXTRA_BOOK_ID, mState.mBookId);
        intent.putExtra(AppConstants.EXTRA_BOOK_URL,mState.mBookUrl);
        intent.putExtra(AppConstants.EXTRA_AUTHOR_STRING, mState.mAuthorString);
        intent.putExtra(AppConstants.EXTRA_IS_DRM, mState.mIsDrm);
        intent.putExtra(AppConstants.EXTRA_TOTAL, mState.mPageCount);
        intent.putExtra(AppConstants.EXTRA_IS_TO_RIGHT, mState.isToRight());
        intent.putExtra(AppConstants.EXTRA_IS_INDEX_EXISTS, isIndexExists());
        intent.putExtra(AppConstants.EXTRA_BOOK_PATH, mState.mStorage.getCacheDir());
        // サムネールに遷移
        startActivityForResult(intent, 0);
    }

    /**
     * TextSerch表示
     * */
    public void transitionToTextSearch(boolean isForceToStart) {
        mState.mPerPageNo = mState.getCurrentPageNo();
        // TextSearchに遷移
        Intent intent = new Intent(getApplicationContext(), TextSearchActivity.class);
        intent.putExtra(AppConstants.EXTRA_BOOK_URL, mState.mBookUrl);
        intent.putExtra(AppConstants.EXTRA_GA_ID, mState.mBook.getGAID());
        intent.putExtra(AppConstants.EXTRA_BOOK_ID, mState.mBookId);
        intent.putExtra(AppConstants.EXTRA_AUTHOR_STRING, mState.mAuthorString);
        intent.putExtra(AppConstants.EXTRA_IS_DRM, mState.mIsDrm);
        intent.putExtra(AppConstants.EXTRA_TOTAL, mState.mPageCount);
        intent.putExtra(AppConstants.EXTRA_INDEX_LABELS, mContentTitles);
        intent.putExtra(AppConstants.EXTRA_INDEX_PAGES, mContentDestPages);
        intent.putExtra(AppConstants.EXTRA_BOOK_PATH, mState.mStorage.getCacheDir());
        // The force flag is true only when beginOnCreate received a search keyword without a page
        // number.
        intent.putExtra(AppConstants.EXTRA_FORCE_SEARCH, isForceToStart);
        startActivityForResult(intent, 0);
    }

    /**
     * Index表示
     * */
    public void transitionToIndex() {
        mState.mPerPageNo = mState.getCurrentPageNo();
        // インデックスに遷移
        Intent intent = new Intent(getApplicationContext(), IndexListActivity.class);
        intent.putExtra(AppConstants.EXTRA_INDEX_LABELS, mContentTitles);
        intent.putExtra(AppConstants.EXTRA_INDEX_PAGES, mContentDestPages);
        intent.putExtra(AppConstants.EXTRA_TOTAL, mState.mPageCount);
        startActivityForResult(intent, 0);
    }

    /**
     * BookmarkList表示
     * */
    public void transitionToBookmarkList() {
        mState.mPerPageNo = mState.getCurrentPageNo();
        // ブックマークリストに遷移
        Intent intent = new Intent(getApplicationContext(), BookmarkListActivity.class);
        int page_num = ((mState.getCurrentPageNo() > mState.mPageCount) ? mState.mPageCount : mState.getCurrentPageNo());
        String pagename = AppInfo.getString("util_viewer_label_page_number");
        String page_name = String.format(pagename, page_num);
        for (int i = 0; i < contents.size(); i++) {
            Content content_i = contents.get(i);
            if (page_num == content_i.getDestPage()) {
                page_name = content_i.getTitle();
            }
        }
        intent.putExtra(AppConstants.EXTRA_BOOK_ID, mState.mBookId);
        intent.putExtra(AppConstants.EXTRA_BOOK_URL, mState.mBookUrl);
        intent.putExtra(AppConstants.EXTRA_BOOK_CSID, mState.mBookCsid);
        intent.putExtra(AppConstants.EXTRA_PAGE_NUMBER, page_num);
        intent.putExtra(AppConstants.EXTRA_PAGE_NAME, page_name);
        intent.putExtra("page_count", mState.mPageCount);
        intent.putExtra("current_page_no", mState.getCurrentPageNo());
        startActivityForResult(intent, 0);
    }

    /**
     * ソーシャルネットワーク（facebook,twitter,mail)に転送
     * */
    public void transitionToShare() {
        mState.mPerPageNo = mState.getCurrentPageNo();
        String shareUrl_i = "";

        // An absolute share URL is used unchanged. A relative one is joined to the book URL with
        // its last two path segments removed, plus an optional pagecode query.
        if (mState.mBook.getShareUrl().startsWith("http") || mState.mBook.getShareUrl().startsWith("https")) {
            shareUrl_i = mState.mBook.getShareUrl();
        } else {
            int link_page_num = mState.getCurrentPageNo();
            String pagecode_i = "";
            if (mState.mBook.isSharePagecode()) {
                if (mState.isLandscape() && mState.mIsSpread) {
                    // For a spread, the lower page number of the spread is used, and page 0
                    // becomes 1. For example pages 6 and 7 give pagecode=6.
                    int tmp_i = mState.getSpreadLeftPageNo(mState.getSpreadLeftPageNo(mState.getCurrentPageNo()));
                    int tmp2_i = mState.getSpreadRightPageNo(mState.getSpreadLeftPageNo(mState.getCurrentPageNo()));
                    if (tmp_i > tmp2_i) {
                        tmp_i = tmp2_i;
                    }
                    link_page_num = tmp_i;
                }
                if (link_page_num == 0) {
                    link_page_num = 1;
                }
                pagecode_i = "?pagecode=" + link_page_num;
            }
            // Cuts the book URL at its last slash twice: a/b/c/ becomes a/b/c and then a/b. Then a
            // slash, the share path and the pagecode are appended.
            shareUrl_i = mState.mBookUrl.substring(0, mState.mBookUrl.lastIndexOf("/")).substring(0,mState.mBookUrl.substring(0, mState.mBookUrl.lastIndexOf("/")).lastIndexOf("/"))
                    + "/" + mState.mBook.getShareUrl() + pagecode_i;
        }

        // 共有インテントの作成
        Intent share = new Intent(Intent.ACTION_SEND);
        // テキスト配置
        share.setType("text/plain");
        // Builds one targeted intent per app that accepts plain text, so each app can receive its
        // own text. One package matched by exact name gets the URL alone. Packages whose name
        // contains "twitter" get the title and the URL. All others get the URL with the title as
        // subject.
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            for (ResolveInfo info : resInfo) {
                Intent targeted = new Intent(Intent.ACTION_SEND);
                targeted.setType("text/plain");
                ActivityInfo activityInfo = info.activityInfo;
                if (activityInfo.packageName.equals("com.facebook.katana")) {
                    targeted.putExtra(Intent.EXTRA_TEXT, shareUrl_i);
                } else if (activityInfo.packageName.contains("twitter")) {
                    targeted.putExtra(Intent.EXTRA_TEXT, mState.mBook.getTitle() + " " + shareUrl_i);
                } else {
                    targeted.putExtra(Intent.EXTRA_TEXT, shareUrl_i);
                    targeted.putExtra(Intent.EXTRA_SUBJECT, mState.mBook.getTitle());
                }
                targeted.setPackage(activityInfo.packageName);
                targetedShareIntents.add(targeted);
            }
            // The first targeted intent becomes the chooser's main intent and the rest are offered
            // as initial intents. When no app accepts plain text, nothing happens.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),AppInfo.getString("viewer_alert_share_title"));
            if (chooserIntent == null) {
                return;
            }
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
            try {
                startActivity(chooserIntent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this,AppInfo.getString("util_viewer_toast_corresponding_apps_not_found_message"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * ペイント表示
     * */
    public void transitionToPaint() {
        mState.mPerPageNo = mState.getCurrentPageNo();

        // Painting is refused while a collective download runs.
        if( mCollectiveFileDownloader!=null && mCollectiveFileDownloader.isDownloading() ) {
            showDownloadingNowContentsNotUseDialog();
        } else {

            // The book size is published to AppInfo, and the pen and page bitmaps are freed,
            // before the paint screen starts.
            AppInfo.setBookHi(mState.getBookHi());
            AppInfo.setBookWi(mState.getBookWi());

            cleanPaintBitmap();
            cleanImage();

            mCurrentPageView.setImageDrawable(null);
            System.gc();



            int page_num = (mState.getCurrentPageNo() > mState.mPageCount) ? mState.mPageCount : mState.getCurrentPageNo();

            boolean isHasHDBitmap;
            // HD zoom is offered to painting only when the HD book names a zoom folder. Empty HD
            // division strings are sent as 0.
            if(mState.mHDBook.getZoomhdFolder().equals(""))
                isHasHDBitmap = false;
            else
                isHasHDBitmap = true;

            // ペイントに遷移
            Intent intent = new Intent(getApplicationContext(), PaintActivity.class);
            intent.putExtra(AppConstants.EXTRA_BOOK_URL, mState.mBookUrl);
            intent.putExtra(AppConstants.EXTRA_PAGE_NUMBER, page_num);
            intent.putExtra(AppConstants.EXTRA_BOOK_ID, mState.mBookId);
            intent.putExtra(AppConstants.EXTRA_BOOK_DIV_H, mState.getBookDivHi());
            intent.putExtra(AppConstants.EXTRA_BOOK_DIV_W, mState.getBookDivWi());
            intent.putExtra(AppConstants.EXTRA_IS_HAS_HDBITMAP, isHasHDBitmap);
            intent.putExtra(AppConstants.EXTRA_HDBOOK_H, mState.mHDBook.getH());
            intent.putExtra(AppConstants.EXTRA_HDBOOK_W, mState.mHDBook.getW());
            float hdDivH = (mState.mHDBook.getDivH().equals("")) ? 0 : Float.parseFloat(mState.mHDBook.getDivH());
            float hdDivW = (mState.mHDBook.getDivW().equals("")) ? 0 : Float.parseFloat(mState.mHDBook.getDivW());
            intent.putExtra(AppConstants.EXTRA_HDBOOK_DIV_H, hdDivH);
            intent.putExtra(AppConstants.EXTRA_HDBOOK_DIV_W, hdDivW);
            intent.putExtra(AppConstants.EXTRA_AUTHOR_STRING, mState.mAuthorString);
            intent.putExtra(AppConstants.EXTRA_IS_DRM, mState.mIsDrm);
            intent.putExtra(AppConstants.EXTRA_BOOK_PATH, mState.mStorage.getCacheDir());
            startActivityForResult(intent, 0);
        }
    }

    /**
     * 表示ページに動画がある場合は動画再生に遷移
     * */
    public void transitionToVideoPlayerIfVideoExists(final int def_page_no, final int course) {
        final int videoPageNo = getVideoPageNoIfVideoExists(def_page_no, course);
        final String videoFileName = getVideoFileName(videoPageNo);
        if(videoFileName==null)
            return;

        // While files are downloading, or when no downloader exists before completion, only a
        // notice is shown. Otherwise the player opens only if the file is already stored, and link
        // and page music are released first.
        if( (mCollectiveFileDownloader==null && mIsAllDownloadCompleted==false ) ||
                (mCollectiveFileDownloader!=null && mCollectiveFileDownloader.isDownloading())) {
            showVideoDownloadingNowDialog();
        } else{
            String videoFilePath = mState.mStorage.getSDCardMoviePath(mState.mBookId,
                    mState.mBookCsid, videoFileName);
            if(!FileCache.isExists(videoFilePath))
                return;
            Util.releaseLinkAndPageMusic();
            transitionToVideoPlayer(videoFilePath,videoPageNo);
        }
    }

    /**
     * 動画が存在するページの番号を取得
     * 見開きの場合は左右のページを調べる
     * @param def_page_num 基準ページ
     * @param course ページめくり方向
     * @return 動画が存在するページの番号　無ければ-1
     */
    public int getVideoPageNoIfVideoExists(int def_page_num,int course){
        int videoPageNo = def_page_num;

        // Outside landscape spread mode the given page is used as is. In a spread, course -1 tries
        // the given page and then the other side. Course 1 tries the left page first, and any
        // other course tries the right page first.
        if (mState.isLandscape() && mState.mIsSpread) {

            if(course==-1) {
                //コースなし
                videoPageNo = def_page_num;
                if (getVideoFileName(videoPageNo) == null) {
                    if (def_page_num == mState.getSpreadLeftPageNo(def_page_num)) {
                        videoPageNo = mState.getSpreadRightPageNo(def_page_num);
                    } else {
                        videoPageNo = mState.getSpreadLeftPageNo(def_page_num);
                    }
                }
            }else if(course==1){
                videoPageNo = mState.getSpreadLeftPageNo(def_page_num); //左ページ
                if (getVideoFileName(videoPageNo) == null) {
                    //左に動画がない場合、右ページをチェック
                    videoPageNo = mState.getSpreadRightPageNo(def_page_num);
                }
            }else{
                videoPageNo = mState.getSpreadRightPageNo(def_page_num); //右ページ
                if (getVideoFileName(videoPageNo) == null) {
                    //右に動画がない場合、左ページをチェック
                    videoPageNo = mState.getSpreadLeftPageNo(def_page_num);
                }
            }
        }
        // A candidate page is kept only when its page record marks the video for download.
        // Otherwise the result is -1, even if the page names a video file.
        return (videoPageNo > -1 && isDownloadVideo(videoPageNo)) ? videoPageNo : -1;
    }

    /**
     * ページ音楽の再生
     * */
    public void startPageMusicIfMusicExists(int def_page_num,int course) {
        // Any previous page music player is released first, so at most one exists at a time.
        if (mPageMusic != null) {
            mPageMusicPaused = false;
            mPageMusic.release();
            mPageMusic = null;
        }

        int targetPageNo = def_page_num;

        if (mState.isLandscape() && mState.mIsSpread) {

            if(course==-1) {
                //コースなし
                targetPageNo = def_page_num;
                if (getMusicFileName(targetPageNo) == null) {
                    if (def_page_num == mState.getSpreadLeftPageNo(def_page_num)) {
                        targetPageNo = mState.getSpreadRightPageNo(def_page_num);
                    } else {
                        targetPageNo = mState.getSpreadLeftPageNo(def_page_num);
                    }
                }
            }else if(course==1){
                targetPageNo = mState.getSpreadLeftPageNo(def_page_num); //左ページ
                if (getMusicFileName(targetPageNo) == null) {
                    //左にPageMusicがない場合、右ページをチェック
                    targetPageNo = mState.getSpreadRightPageNo(def_page_num);
                }
            }else{
                targetPageNo = mState.getSpreadRightPageNo(def_page_num); //右ページ
                if (getMusicFileName(targetPageNo) == null) {
                    //右にPageMusicがない場合、左ページをチェック
                    targetPageNo = mState.getSpreadLeftPageNo(def_page_num);
                }
            }
        }

        String musicFileName = getMusicFileName(targetPageNo);
        // 表示ページに音楽ファイルが存在する
        if (musicFileName != null) {

            String mpCachePath = mState.mStorage.getCacheSystemPath(musicFileName);
            String mpBodyPath = mState.mStorage.getBodySystemPath(mState.mBookId,mState.mBookCsid,musicFileName);
            // Plays when the file is in the cache or the book is in download mode. The stream
            // comes from a file descriptor that FileCache builds from the cache path, the book
            // body path and the key.
            if (mState.mIsDownloadMode || FileCache.isExists(mpCachePath) ) {

                // BGM is paused only if it is not already paused.
                if (!mPaused) {
                    Util.pauseMediaPlayer();
                }
                try {
                    FileDescriptor fd = FileCache.getFileDescriptor(mpCachePath,mpBodyPath,mState.mKey);
                    mPageMusic = new MediaPlayer();
                    mPageMusic.setDataSource(fd);
                    mPageMusic.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {

                            // Sound starts only in normal ringer mode and before the back key is
                            // pressed. Silent and vibrate modes leave the player prepared but
                            // idle.
                            int mode = mAudioMgr.getRingerMode();
                            switch (mode) {
                                case AudioManager.RINGER_MODE_NORMAL:
                                    if(mState.mIsBackKeyPushed==false) {
                                        mp.start();
                                    /** リンクが再生中またはページ動画再生中であればPageMusicを一時停止 **/
                                        if ((LinkListActivity.mMP != null && LinkListActivity.mMP.isPlaying()) || mIsPageVideoPlaying) {
                                            // Starting and then pausing at once leaves page music
                                            // marked as paused, so onResume can later resume it.
                                            mPageMusic.pause();
                                            mPageMusicPaused = true;
                                        }
                                        /**BGMを一時停止**/
                                        Util.pauseBgmMediaPlayer();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    mPageMusic.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {

                            mPageMusicPaused = false;

                            // A finished page music player is released and the field cleared, then
                            // BGM resumes.
                            mp.release();
                            mPageMusic = null;

                            Util.resumeBgmMediaPlayer();

                        }
                    });
                    mPageMusic.prepare();
                } catch (Exception e) {
                    // リンクもページ動画も再生中でなければBGMを再生
                    if ((LinkListActivity.mMP != null && LinkListActivity.mMP.isPlaying()) || mIsPageVideoPlaying) {
                    } else {
                        // When the player cannot be set up, BGM resumes unless link audio or a
                        // page video is playing.
                        Util.resumeBgmMediaPlayer();
                    }
                    e.printStackTrace();
                }
            } else {
                // 未ダウンロードの場合はダウンロードしてBGMを再開
                pageMusicDownloadTaskStart(targetPageNo);
                // BGM plays while the page music downloads. pageMusicDownloaded calls back here
                // when the file arrives, if its page is still shown.
                Util.resumeBgmMediaPlayer();
            }
        }else {
            // ページ音楽が存在しない場合、起動直後はBGMを再開しない
            if(mIsCreate) {
                // On the first call after creation BGM is left alone and the flag is cleared, so
                // later pages without music do resume it.
                mIsCreate = false;
            }else if(mState.mIsBackKeyPushed==false){

                // リンクもページ動画も再生中でなければBGMを再生
                if((LinkListActivity.mMP != null && LinkListActivity.mMP.isPlaying()) || mIsPageVideoPlaying){
                }else {
                    /** BGM */
                    Util.resumeBgmMediaPlayer();
                }
            }


        }
    }

    /**
     * 動画再生Activityへ遷移
     * */
    public void transitionToVideoPlayer(int videoPageNo) {

        // Nothing happens without internal storage or a mounted card. During downloads only a
        // notice is shown. Otherwise pen bitmaps, page links and embedded movies are cleared
        // before the player opens.
        if ((mState.mStorage.isExistInternalStorage() || mState.mStorage.isSDCardMounted())) {

                /** ダウンロード待ちのビデオ */
            if( (mCollectiveFileDownloader==null && mIsAllDownloadCompleted==false ) ||
                    (mCollectiveFileDownloader!=null && mCollectiveFileDownloader.isDownloading())) {
                showVideoDownloadingNowDialog();
            }else {
                cleanPaintBitmap();

                mPageLinkAreasView.destroyPageLink();
                mMovieAreasView.hidePageMovie();
                String videoFileName = getVideoFileName(videoPageNo);
                if(videoFileName != null) {
                    String videoFilePath = mState.mStorage.getSDCardMoviePath(mState.mBookId,
                            mState.mBookCsid, videoFileName);
                    transitionToVideoPlayer(videoFilePath, videoPageNo);
                }
            }

        }
    }

    /**
     * Video再生 起動.
     * */
    public void transitionToVideoPlayer(String videoFilePath,int videoPageNo) {

        if(mMovieAreasView != null) {
            mMovieAreasView.hidePageMovie();
        }

        // Set before the player starts, so onResume can tell that the screen is returning from it.
        mIsVideoPlay = true;
        // ビデオプレイヤーに遷移
        Intent intent = new Intent(getApplicationContext(), VideoPlayerActivity.class);
        intent.putExtra(AppConstants.EXTRA_BOOK_ID, mState.mBookId);
        intent.putExtra(AppConstants.EXTRA_PAGE_NO, videoPageNo);
        intent.putExtra(AppConstants.EXTRA_TOTAL, mState.mPageCount);
        intent.putExtra(AppConstants.EXTRA_VIDEO_FILE_PATH, videoFilePath);
        intent.putExtra(AppConstants.EXTRA_IS_TO_RIGHT, mState.isToRight());
        intent.putExtra(AppConstants.EXTRA_IS_SPREAD, mState.mIsSpread);
        intent.putExtra(AppConstants.EXTRA_BOOK_PATH, mState.mStorage.getCacheDir());
        startActivityForResult(intent, 0);
    }

    /**
     * ManageメニューDialog表示
     * */
    public void showPersonalDialog() {
        // 特定のブックIDでは共有を無効化
        if (mState.mBookId.indexOf(AppConstants.URL_DIRECT_BOOK_ID_PREFIX) == 0) {
            // Books whose id starts with the direct-book prefix lose sharing. The flag is written
            // into mState.mBook, so it stays off for the rest of this session.
            mState.mBook.setShareTool(false);
        }
        /** メニュー項目 */
        ArrayList<String> dialogItemsList = new ArrayList<String>();
        // The bookmark item always comes first. The pen and share items are added only when the
        // book allows them, so item positions differ between books, and the click handler picks
        // the action by comparing the item's text.
        dialogItemsList.add(AppInfo.getString("util_viewer_alertandlable_add_bookmark"));
        if (mState.mBook.isPenTool()) {
            dialogItemsList.add(AppInfo.getString("viewer_alert_write_with_pen"));
        }
        if (mState.mBook.isShareTool()) {
            dialogItemsList.add(AppInfo.getString("viewer_alert_share_other"));
        }

        final String[] DIALOG_ITEM = dialogItemsList.toArray(new String[dialogItemsList.size()]);

        Dialog dialog = new AlertDialog.Builder(this).setItems(DIALOG_ITEM, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (DIALOG_ITEM[which] == AppInfo.getString("util_viewer_alertandlable_add_bookmark")) {
                    /** BookmarkListに遷移 */
                    transitionToBookmarkList();
                } else if (DIALOG_ITEM[which] == AppInfo.getString("viewer_alert_write_with_pen")) {
                    /** Paintに遷移 */
                    transitionToPaint();
                } else if (DIALOG_ITEM[which] == AppInfo.getString("viewer_alert_share_other")) {
                    /** 他のアプリで共有 */
                    transitionToShare();
                }
            }
        }).setNegativeButton(AppInfo.getString("util_cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).create();
        dialog.show();
    }

    /**
     * Config定義
     * */
    private void showConfigDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCustomTitle(CustomConfigDialogView(this));
        builder.setTitle(AppInfo.getString("util_textview_config_dialog_title"));

        LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View view = mInflater.inflate(AppInfo.getLayoutIdentifier("config_item"), null);
        builder.setView(view);

        final SharedPreferences mSp = PreferenceManager.getDefaultSharedPreferences(this);

        /** sdカード内のデータ処理 */
        if (mSp.getBoolean(AppConstants.SP_IS_SD_CARD, false) == true && !(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
            // If the saved choice is the SD card but none is mounted, the preference is reset to
            // internal storage and only a notice is shown, not the settings dialog.
            mSp.edit().putBoolean(AppConstants.SP_IS_SD_CARD, false).commit();
            new AlertDialog.Builder(this)
                    .setMessage(AppInfo.getString("util_outer_alert_no_sd_save_in_phone"))
                    .setPositiveButton(AppInfo.getString("util_ok"), null).show();
        } else {
            // 見開き処理
            final CheckBox chkSpread = (CheckBox) view.findViewById(AppInfo.getIdIdentifier("chkSpread"));
            chkSpread.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    Boolean isChecked = cb.isChecked();

                    // Toggling spread applies at once by relaunching the viewer with the current
                    // rich setting.
                    transitionToViewConfig(mState.mIsRich, isChecked);
                }
            });

            TextView chkSpreadText = (TextView) view.findViewById(AppInfo.getIdIdentifier("chkSpreadText"));
            chkSpreadText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the label flips the checkbox itself and relaunches with the flipped
                    // value.
                    boolean isChecked =  chkSpread.isChecked();
                    chkSpread.setChecked(!isChecked);
                    transitionToViewConfig(mState.mIsRich, !isChecked);
                }
            });


            // リッチ処理
            final CheckBox chkRich = (CheckBox) view.findViewById(AppInfo.getIdIdentifier("chkRich"));
            chkRich.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    Boolean isChecked = cb.isChecked();

                    transitionToViewConfig(isChecked, mState.mIsSpread);
                }
            });

            TextView chkRichText = (TextView) view.findViewById(AppInfo.getIdIdentifier("chkRichText"));
            chkRichText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isChecked =  chkRich.isChecked();
                    chkRich.setChecked(!isChecked);

                    transitionToViewConfig(!isChecked, mState.mIsSpread);
                }
            });

            // 見開き、リッチのチェック状態を設定
            chkSpread.setChecked(mState.mIsSpread);
            // Both checkboxes are set after their click listeners are attached. setChecked does
            // not fire click listeners, so no relaunch happens here.
            chkRich.setChecked(mState.mIsRich);

            // 保存場所のラジオグループ
            final RadioGroup radioGroup = (RadioGroup) view.findViewById(AppInfo.getIdIdentifier("radiogroup"));

            // SDカード保存の設定値を取得
            if (mSp.getBoolean(AppConstants.SP_IS_SD_CARD, false) == true) {
                radioGroup.check(AppInfo.getIdIdentifier("radiobutton_sd_card"));
            } else {
                // 初期値を本体保存にする
                radioGroup.check(AppInfo.getIdIdentifier("radiobutton_main_body"));
            }

            // Changing the storage option closes the settings dialog, saves the choice and shows a
            // notice. Choosing the SD card without a mounted card checks internal storage instead,
            // which fires this listener again for that button.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    if (mConfigDialog != null) {
                        mConfigDialog.dismiss();
                    }

                    RadioButton rb = (RadioButton) view.findViewById(checkedId);
                    SharedPreferences.Editor ed = mSp.edit();

                    AlertDialog.Builder builder = new AlertDialog.Builder(BaseViewerActivity.this);
                    builder.setMessage(AppInfo.getString("util_viewer_alert_save_data_config_msg")).setPositiveButton(AppInfo.getString("util_ok"), null);
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    // The button's tag, not its id, identifies the SD card choice.
                    if (rb.getTag().equals(AppConstants.SD_CARD)) {
                        // ストレージがマウントされていないときの処理
                        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            // ユーザーに通知
                            radioGroup.check(AppInfo.getIdIdentifier("radiobutton_main_body"));
                            ed.putBoolean(AppConstants.SP_IS_SD_CARD, false);
                            new AlertDialog.Builder(BaseViewerActivity.this)
                                    .setMessage(AppInfo.getString("util_outer_alert_no_sd_save_in_phone"))
                                    .setPositiveButton(AppInfo.getString("util_ok"), null).show();
                        } else {
                            ed.putBoolean(AppConstants.SP_IS_SD_CARD, true);
                            dialog.show();
                        }
                    } else {
                        ed.putBoolean(AppConstants.SP_IS_SD_CARD, false);
                        dialog.show();
                    }
                    ed.commit();
                }
            });
            //ラジオ型 本の保存場所に関する項目
            TextView radioMainBodyText = (TextView) view.findViewById(AppInfo.getIdIdentifier("radiobutton_main_body_text"));
            // Tapping a label checks its button, which fires the change listener, and also writes
            // the preference directly.
            radioMainBodyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    radioGroup.check(AppInfo.getIdIdentifier("radiobutton_main_body"));
                    mSp.edit().putBoolean(AppConstants.SP_IS_SD_CARD, false).commit();
                }
            });
            TextView radioSdCardText = (TextView) view.findViewById(AppInfo.getIdIdentifier("radiobutton_sd_card_text"));
            radioSdCardText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    radioGroup.check(AppInfo.getIdIdentifier("radiobutton_sd_card"));
                    mSp.edit().putBoolean(AppConstants.SP_IS_SD_CARD, true).commit();
                }
            });
            // Kept in a field so that the change listener and transitionToViewConfig can dismiss
            // it.
            mConfigDialog = builder.create();
            mConfigDialog.setCanceledOnTouchOutside(true);
            mConfigDialog.setCancelable(true);
            mConfigDialog.show();
        }
    }

    /**
     * The most recent settings dialog, or null before one is built. It is not cleared after
     * dismissal.
     */
    private AlertDialog mConfigDialog;

    public void transitionToViewConfig(boolean isRich, boolean isSpread) {
        if (mConfigDialog != null) {
            mConfigDialog.dismiss();
        }
        // ダウンロード処理を停止
        stopDownloadTasks();

        // Relaunches the viewer through the Viewer API with the same book, user, download state,
        // page and search word, plus the chosen turn style and spread setting.
        Viewer viewer = new Viewer(this);

        // めくり方の設定
        if (isRich) {
            // リッチ
            viewer.setTurnStyle(1);
        } else {
            // シンプル
            viewer.setTurnStyle(2);
        }

        viewer.setIsSpread(isSpread);

        // 起動の条件設定
        viewer.setBookUrl(mState.mBookUrl);
        viewer.setUserID(userID);
        viewer.setUserGroupID(groupID);
        viewer.setBookId(mState.mBookId);
        viewer.setBookCsid(mState.mBookCsid);
        viewer.setAuthorString(mState.mAuthorString);
        viewer.setIsDrm(mState.mIsDrm);

        ///初回ダウンロード完了
        viewer.setDownloadCompleted(mIsAllDownloadCompleted);
        viewer.setBookPath(mState.mStorage.getCacheDir());
        if (mState.mIsDownloadMode) {
            viewer.setViewMode(3);

        } else {
            // キャッシュからの起動
            viewer.setViewMode(5);

        }
        viewer.setDownloadProcessListener(DownloadHelper.class.getName());

        int pgNo = mState.getCurrentPageNo();

        viewer.setPageNo(pgNo);

        viewer.setSearchWord(searchWord);

        // Viewer切り替えフラグ
        mState.mIsConfigView = true;
        // mState.mIsConfigView set just above makes the onDestroy call below keep the cached files
        // and the event counter.
        viewer.setConfigView(true);
        viewer.setDisplayMenuNavigator(mState.mIsVisibleMenu);
        // 設定の保存
        updateViewConfig(isRich, isSpread);

        try {
            // A failed start is only printed, and this screen still closes below.
            viewer.start();
        } catch (Viewer_Exception e) {
            e.printStackTrace();
        }

        onDestroy();
        finish();
    }

    /**
     * リッチ・見開きの設定を保存
     * */
    private void updateViewConfig(boolean isRich, boolean isSpread) {
        try {
            SharedPreferences mSp = PreferenceManager.getDefaultSharedPreferences(this);
            mViewConfigListener = new ViewConfigHelper(this);
            // Only changed values are written. A spread change is also recorded per book through
            // ViewConfigHelper; a rich change is not.
            if (mState.mIsRich != isRich) {
                mSp.edit().putBoolean(AppConstants.SP_IS_RICH, isRich).commit();
            }
            if (mState.mIsSpread != isSpread) {
                mSp.edit().putBoolean(AppConstants.SP_IS_SPREAD, isSpread).commit();
                mViewConfigListener.setViewSpreadConfig(mState.mBookId, mState.mBookCsid, isSpread);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ページリンク表示
     * */
    public void transitionToLink() {
        mState.mPerPageNo = mState.getCurrentPageNo();
        ArrayList<Link> currentPageLinks = new ArrayList<Link>();
        // In spread mode the links of both spread pages are collected, whatever the orientation.
        // Otherwise only the links of the current page are. The four arrays are then filled in the
        // same order.
        for (Link link : links) {
            if (mState.mIsSpread == false) {
                if (link.getPage() == mState.getCurrentPageNo()) {
                    currentPageLinks.add(link);
                }
            } else if (link.getPage() == mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) || link.getPage() == mState.getSpreadRightPageNo(mState.getCurrentPageNo())) {
                currentPageLinks.add(link);
            }
        }
        linkTitles = new String[currentPageLinks.size()];
        linkKinds = new int[currentPageLinks.size()];
        linkUrls = new String[currentPageLinks.size()];
        int[] linkPages = new int[currentPageLinks.size()];

        for (int i = 0; i < currentPageLinks.size(); i++) {
            linkTitles[i] = currentPageLinks.get(i).getTitle();
            linkKinds[i] = currentPageLinks.get(i).getKind();
            linkUrls[i] = currentPageLinks.get(i).getUrl();
            linkPages[i] = currentPageLinks.get(i).getPage();
        }

        // リンクに遷移
        Intent intent = new Intent(getApplicationContext(), LinkListActivity.class);
        intent.putExtra(AppConstants.EXTRA_PAGE_NO, mState.getCurrentPageNo());
        intent.putExtra(AppConstants.EXTRA_BOOK_URL, mState.mBookUrl);
        intent.putExtra(AppConstants.EXTRA_BOOK_ID, mState.mBookId);
        intent.putExtra(AppConstants.EXTRA_BOOK_CSID, mState.mBookCsid);
        intent.putExtra(AppConstants.EXTRA_GA_ID, mState.mBook.getGAID());
        intent.putExtra(AppConstants.EXTRA_IS_DOWNLOAD_MODE, mState.mIsDownloadMode);
        intent.putExtra(AppConstants.EXTRA_BOOK_PATH, mState.mStorage.getCacheDir());
        intent.putExtra(AppConstants.EXTRA_IS_DRM, mState.mIsDrm);
        intent.putExtra(AppConstants.EXTRA_TITLES, linkTitles);
        intent.putExtra(AppConstants.EXTRA_KINDS, linkKinds);
        intent.putExtra(AppConstants.EXTRA_URLS, linkUrls);
        intent.putExtra(AppConstants.EXTRA_PAGES, linkPages);
        // The page count is sent under the index key.
        intent.putExtra(AppConstants.EXTRA_INDEX, mState.mPageCount);
        intent.putExtra(AppConstants.EXTRA_IS_TO_RIGHT, mState.isToRight());

        startActivityForResult(intent, 0);
    }

    /**
     * ヘルプ表示
     * */
    protected void pageHelp() {
        Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
        startActivity(intent);
    }

    /**
     * 本棚へ戻る
     * */
    protected void transitionToBookShelf() {
        // Performs the same shutdown as the back key, without the guard window or the analytics
        // dispatch.
        Util.releaseLinkAndPageMusic();

        /** BGM */
        if(mState.mIsBackKeyPushed==false) {
            if (mMPBGM.isPlaying() == true) {
                mMPBGM.stop();
                mMPBGM.release();
                mPaused = true;
            }
        }
        mState.mIsBackKeyPushed = true;

        /** TextSearch初期化処理 */
        TextSearchActivity.matchTexts = new ArrayList<Text>();
        TextSearchActivity.searchWordText = "";

        stopDownloadTasks();
        onDestroy();
        finish();
    }

    /**
     * アクティビティ終了時に呼び出し元に返すためのコールバック
     * @see Activity#onActivityResult(int, int, Intent)
     * */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            // Every screen opened here uses request code 0, so only the result code decides what
            // follows.
            if (resultCode == AppConstants.RESULT_TRANSITION_TO_INDEX) {
                // 目次に遷移
                transitionToIndex();
            } else if (resultCode == AppConstants.RESULT_RETURN_FROM_LINK_VIDEO_NOT_FINISH) {
                    /** ダウンロード中のため使用できないコンテンツ */
                showDownloadingNowContentsNotUseDialog();
            } else if (resultCode == AppConstants.RESULT_RETURN_FROM_LINK_VIDEO_FINISH) {
                // Link audio is released before the link's video starts, so the two never play
                // together.
                if (LinkListActivity.mMP != null) {
                    /** リンクを再生しているので開放する */
                    LinkListActivity.mMP.release();
                    LinkListActivity.mMP = null;
                    LinkListActivity.mPaused = false;
                }

                cleanPaintBitmap();
                mPageLinkAreasView.destroyPageLink();
                mMovieAreasView.hidePageMovie();

                int videoPageNo = data.getIntExtra(AppConstants.EXTRA_VIDEO_PAGE_NO, 0);
                String videoFilePath = data.getStringExtra(AppConstants.EXTRA_VIDEO_FILE_PATH);
                /** Video再生に遷移 */
                Intent Video_intent = new Intent(this, VideoPlayerActivity.class);

                Video_intent.putExtra(AppConstants.EXTRA_PAGE_NO, videoPageNo);
                Video_intent.putExtra(AppConstants.EXTRA_VIDEO_FILE_PATH, videoFilePath);
                Video_intent.putExtra(AppConstants.EXTRA_TOTAL, mState.mPageCount);
                Video_intent.putExtra(AppConstants.EXTRA_PRE_PAGE_NO, mState.getCurrentPageNo());
                Video_intent.putExtra(AppConstants.EXTRA_IS_TO_RIGHT, mState.isToRight());

                // CLEAR_TOP reuses a player instance already in the task instead of stacking
                // another.
                Video_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(Video_intent, 0);
            } else if (resultCode == AppConstants.RESULT_TRANSITION_TO_THUMBNAIL) {
                /** サムネールリストに遷移 */
                transitionToThumbnail();
            } else if (resultCode == AppConstants.RESULT_RETURN_FROM_VIDEO_PLAYER) {
                /** ページを遷移させる **/
                int prePageNo = data.getIntExtra(AppConstants.EXTRA_PRE_PAGE_NO, 0);
                int pageNo = data.getIntExtra(AppConstants.EXTRA_INDEX, 0);

                int course = data.getIntExtra(AppConstants.EXTRA_COURSE, -1);
                // The returned page becomes current. A page change is tracked and may open the new
                // page's video at once.
                mState.mDisplayId = pageNo - 1;
                if (prePageNo != pageNo) {
                    //統計情報の送信
                    trackTurnPageEvent(pageNo);
                    mTracker.trackPageView("/android_" + mState.mBookId + "_page" + pageNo);
                    transitionToVideoPlayerIfVideoExists(mState.getCurrentPageNo(), course);
                }
                if(mMovieAreasView!=null) {
                    mMovieAreasView.hidePageMovie();
                }

                showCurrentPage();

                if(mMovieAreasView!=null) {
                    mMovieAreasView.displayMovie(mState.getCurrentPageNo());
                }
                if (prePageNo != pageNo) {
                    mCurrentPageView.trackZoomInMovingEvent();
                }
            } else if (resultCode == AppConstants.RESULT_VIDEO_PLAYER_MEDIA_ERROR_OCCURRED) {
                /** サムネールで選択した動画のダウンロード確認 */
                final int videoPageNo = data.getIntExtra(AppConstants.EXTRA_VIDEO_PAGE_NO, -1);

                // After a full download, the missing video is requested from the server. A 404
                // shows the not-found notice; any other status starts its download and shows the
                // waiting notice. Network failures are only printed.
                if (mIsAllDownloadCompleted){
                    String videoFileName = getVideoFileName(videoPageNo);
                    final HttpGet httpGet = new HttpGet(mState.mBookUrl + "system" + "/" + videoFileName + mState.mAuthorString);
                    final DefaultHttpClient client = new DefaultHttpClient();
                    // The request runs on a worker thread (network is not allowed on the UI
                    // thread); the dialog and the download start are posted back to it.
                    new Thread(new Runnable() {
                        public void run() {
                            HttpResponse httpResponse;
                            try {
                                httpResponse = client.execute(httpGet);
                                final int resultCode_i;
                                resultCode_i = httpResponse.getStatusLine().getStatusCode();
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        if (404 == resultCode_i) {
                                            Log.e("VideoDownloadTask(Viewer)", "File Not Found!");
                                            showVideoNotFoundDialog();
                                        } else {
                                            // 動画のダウンロードを開始
                                            videoDownloadTaskStart(videoPageNo,null,null);
                                            showVideoDownloadingNowDialog();
                                        }
                                    }
                                });
                            } catch (ClientProtocolException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
                else if (mState.mStorage.isSDCardMounted()) {
                    // ダウンロード待ちの動画か判定
                    if (mVideoDownloadingHash.containsKey(videoPageNo)) {
                        showVideoDownloadingNowDialog();
                    }
                } else if (mState.mStorage.isExistInternalStorage()) {
                    showVideoDownloadingNowDialog();
                } else {
                 	showNotSDCardDialog();
                }

                /** 動画ダウンロード待ちダイアログを出し直す */
                if (mIsVideoDownloadExistsDialog &&
                        mState.getCurrentPageNo() == 1) {
                    dismissDialog(VIDEO_DOWNLOAD_EXISTS_DIALOG);
                    showDialog(VIDEO_DOWNLOAD_EXISTS_DIALOG);
                    mIsVideoDownloadExistsDialog = false;
                }
            } else if (resultCode == AppConstants.RESULT_RETURN_FROM_TEXTSEARCH) {
                // When the search screen was left with back, the current index is written into the
                // result intent and no highlight is chosen.
                if (TextSearchActivity.mIsBackKeyPushed) {
                    data.putExtra(AppConstants.EXTRA_INDEX, mState.mDisplayId);
                } else {

                    int choice_text = data.getIntExtra(AppConstants.EXTRA_CHOICE_TEXT_HIGHLIGHT, -1);
                    mTextHighLightAreasView.setChoiceTextHighLight(choice_text);

                }
            } else if(resultCode == AppConstants.RESULT_RETURN_LINK_SOUND){

                // After link audio returns, each embedded video whose file is stored is stopped
                // and shown as a paused thumbnail. Before the full download completes, no video is
                // stopped.
                if(mMovieAreasView != null) {
                    int childCount = mMovieAreasView.getChildCount();
                    if(childCount == 0){
                        // With no embedded video views there is nothing to stop.
                        return;
                    }

                    for (int i = 0; i < childCount; i++) {
                        PageEmbedVideoViewsLayout videoLayout =(PageEmbedVideoViewsLayout) mMovieAreasView.getChildAt(i);

                        if (videoLayout != null) {
                            PageEmbedVideoView video = videoLayout.getVideoView();
                            PageLink pl = videoLayout.getMovieLink();
                            if (video != null) {
                                // 動画ファイルがダウンロード済みの場合のみ停止してサムネイル表示にする
                                String videoFilePath = mState.mStorage.getSDCardMoviePath(mState.mBookId,mState.mBookCsid, pl.getUrl());
                                if (!FileCache.isExists(videoFilePath)) {
                                    continue;
                                }else if(!mIsAllDownloadCompleted){
                                    continue;
                                }

                                videoLayout.setVideoThumbnail(videoLayout.getMovieLink().getW(),videoLayout.getMovieLink().getH());
                                videoLayout.stopPlayer();
                                videoLayout.displayPauseMarkLayout();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 一括ダウンロード完了時の処理
     * */
    @Override
    public void onCollectiveDownloadCompleted() {
        LinearLayout downloadProgressBarWrapper = (LinearLayout) findViewById(AppInfo.getIdIdentifier("downloadProgressBarWrapper"));
        // A missing wrapper view in the current layout only writes a log entry.
        try {
            downloadProgressBarWrapper.setVisibility(View.GONE);
        } catch(Exception e) {
            DebugUtil.writeLog(TAG, "downloadProgressBarWrapper.setVisibilityでエラー");
        }
        mIsAllDownloadCompleted = true;

        // The listener named in the launch intent is told the book finished. Then a video on the
        // current page may open, and the embedded players are initialised.
        createDownloadProcessListener(getIntent());
            if (mDownloadProcessListener != null) {
                mDownloadProcessListener.setContext(this);
                mDownloadProcessListener.onDownloadCompleted(mState.mBookId, mState.mBookCsid);
            }

        transitionToVideoPlayerIfVideoExists(mState.getCurrentPageNo(),-1);
        mMovieAreasView.initPlayer();

    }

    /**
     * 一括ダウンロード停止時の処理
     * */
    @Override
    public void onCollectiveDownloadStopped() {
        // 何もしない
    }



    /**
     * ページめくり時の処理
     * */
    public void turnPage(final int def_page_no,final int course) {

        // Music from the old page stops before anything belonging to the new page starts.
        Util.releaseLinkAndPageMusic();

        mIsPageVideoPlaying = false;

        transitionToVideoPlayerIfVideoExists(def_page_no, course);
        int videoPageNo = getVideoPageNoIfVideoExists(def_page_no,course);
        String videoFileName = getVideoFileName(videoPageNo);

        /** 動画を再生しない場合はページ音楽を再生 */
        if(videoFileName==null||((mCollectiveFileDownloader==null&&mIsAllDownloadCompleted==false)||
                (mCollectiveFileDownloader!=null&&mCollectiveFileDownloader.isDownloading())||
                (!mState.mStorage.isExistInternalStorage()&&!mState.mStorage.isSDCardMounted()))){
            // Page music starts only in these cases: the page has no video, downloads are still
            // running or not started, or no storage exists.
            startPageMusicIfMusicExists(def_page_no,course);
        }

        mPreviousPageNo = def_page_no;

        trackTurnPageEvent(def_page_no);
    }

    /**
     * GoogleAnalyticsにtrackTurnPageEvent()を送信する
     * 見開きの時は左右のページ番号の小さい方を採用
     * 
     * @param def_page_no
     */
    protected void trackTurnPageEvent(int def_page_no){
        
        int targetPageNo = def_page_no;
        
        if (mState.isLandscape() && mState.mIsSpread) {
            
            int left_i = mState.getSpreadLeftPageNo(def_page_no);
            int right_i = mState.getSpreadRightPageNo(def_page_no);

            //小さい方をGAに送信する
            if (left_i > right_i) {
                targetPageNo = right_i;
            }else{
            	targetPageNo = left_i;
            }
        }
        
        mTracker.trackTurnPageEvent(targetPageNo,mState.isLandscape() && mState.mIsSpread);
    }

    private int getVideoCount(){
        // Counts page entries with any movie value, including an empty one. getVideoFileName, by
        // contrast, skips empty names.
        int count = 0;
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).getMovie() != null) {
                count = count + 1;
            }
        }
        return count;
    }

    /**
     * 各DownloaderにSleepTimeを設定する
     * */
    public void setDetailPageBitmapDownloadManagerSleepTime() {
        // Both branches set 25 ms, so the API level does not change the result.
        if (Build.VERSION.SDK_INT <= 4) {
            mState.mDetailPageBitmapDownloadManager.setThreadSleepTime(25);
        } else {
            mState.mDetailPageBitmapDownloadManager.setThreadSleepTime(25);
        }
    }
    public void setHDPageBitmapDownloadManagerSleepTime() {
        if (Build.VERSION.SDK_INT <= 4) {
            mState.mHDPageBitmapDownloadManager.setThreadSleepTime(25);
        } else {
            mState.mHDPageBitmapDownloadManager.setThreadSleepTime(25);
        }
    }

    /**
     * 1ページ目のPostScaleを取得
     * @param pageSize ページサイズ
     * @return 拡大率
     * */
    public final float getDefaultPostScale(int pageSize) {
        // Scale at which the page is first shown. endOnConfigurationChanged compares a saved zoom
        // against it.
        return ViewerUtil.getDefaultPostScale(mState.getBookHi(), mState.getBookWi(), pageSize,
                mState.mDisplayInfo, mState.getOrientation(),mState.mIsSpread);
    }

    /**
     * 1ページ目のTransXを取得
     * @param pageSize ページサイズ
     * @return X座標軸位置指定
     * */
    public final float getDefaultTransX(int pageSize) {
        return ViewerUtil.getDefaultTransX(mState.getBookWi(), getDefaultPostScale(pageSize),
                mState.mPageSize, mState.mDisplayInfo,mState.getOrientation());
    }

    /**
     * 1ページ目のTransYを取得
     * @param pageSize ページサイズ
     * @return Y座標軸位置指定
     * */
    public final float getDefaultTransY(int pageSize) {
        return ViewerUtil.getDefaultTransY(mState.getBookHi(), getDefaultPostScale(pageSize),
                mState.mPageSize, mState.mDisplayInfo,mState.getOrientation());
    }

    /** 詳細Bitmap取得 */
    void getDetailBitmap(int pageNo) {

        // Detail and HD requests exclude each other. The flags switch to detail, pending tasks of
        // both managers are dropped, and pen layers are reloaded for the page or spread before new
        // tiles are queued.
        mState.mHasGetDetailBitmap = true;
        mState.mHasGetHDBitmap = false;
        // ダウンロードタスクを片付ける
        mState.mDetailPageBitmapDownloadManager.deleteTasks();
        mState.mHDPageBitmapDownloadManager.deleteTasks();


        cleanPaintBitmap();
        System.gc();

        // 縦向き、または見開きでない横向きの場合
        if (mState.isPortrait() || (mState.isLandscape() && mState.mIsSpread == false)) {
            mCurrentPenBitmap = mState.getPenImage(pageNo);
        } else {
            mLeftPenBitmap = getSpreadLeftPenBitmap(pageNo, 8);
            mRightPenBitmap = getSpreadRightPenBitmap(pageNo, 16);
        }
        // Spread tiles are fetched only in landscape. Portrait, or landscape without spread,
        // fetches one page with viewType 1.
        if (!mState.isPortrait() && mState.mIsSpread == true) {
            if (mState.isLandscape()) {
                getSpreadDetailPageBitmap(pageNo);
            }
        } else {
            getDetailBitmap(pageNo,1);
        }
    }

    /** HD詳細Bitmap取得 */
    void getHDBitmap(int pageNo) {

        // Same sequence for HD, with the two flags switched the other way.
        mState.mHasGetDetailBitmap = false;
        mState.mHasGetHDBitmap = true;
        // ダウンロードタスクを片付ける
        mState.mDetailPageBitmapDownloadManager.deleteTasks();
        mState.mHDPageBitmapDownloadManager.deleteTasks();

        cleanPaintBitmap();
        System.gc();

        // 縦向き、または見開きでない横向きの場合
        if (mState.isPortrait() || (mState.isLandscape() && mState.mIsSpread == false)) {
            mCurrentPenBitmap = mState.getPenImage(pageNo);
        } else {
            mLeftPenBitmap = getSpreadLeftPenBitmap(pageNo, 8);
            mRightPenBitmap = getSpreadRightPenBitmap(pageNo, 16);
        }
        if (!mState.isPortrait() && mState.mIsSpread == true) {
            if (mState.isLandscape()) {
                getSpreadHDPageBitmap(pageNo);
            }
        } else {
            getHDBitmap(pageNo,1);
        }
    }

    @Override
    public void bgmDownloaded(Boolean result) {
        // Nothing happens once the screen is stopping or the back key was pressed.
        if (ViewerState.mIsStopped || mState.mIsBackKeyPushed) {
        } else {
            String mpCachePath = mState.mStorage.getCacheSystemPath(mBookMusicFileName);
            String mpBodyPath = mState.mStorage.getBodySystemPath(mState.mBookId,mState.mBookCsid,mBookMusicFileName);

            // The old player is stopped before it is replaced, unless it is already paused, and
            // released when the new one is made. mPaused stays true until the new one starts.
            if (!mPaused) {
                mMPBGM.stop();
                mPaused = true;
            }

            try {
                FileDescriptor fd = FileCache.getFileDescriptor(mpCachePath,mpBodyPath,mState.mKey);
                mMPBGM.release();
                mMPBGM = new MediaPlayer();
                // Each callback builds a fresh looping player from the descriptor.
                mMPBGM.setLooping(true);
                mMPBGM.setDataSource(fd);

                mMPBGM.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {

                        int mode = mAudioMgr.getRingerMode();
                        // If the player is already running when prepared, it is rewound to the
                        // start.
                        if (mp.isPlaying()) {
                            // 既に始まっている時は最初から開始させる
                            mp.seekTo(0);
                        }
                        switch (mode) {
                            /**
                             * 一般
                             */
                            case AudioManager.RINGER_MODE_NORMAL:
                                // バックキー押下後は再生しない
                                if(mState.mIsBackKeyPushed==false) {
                                    mp.start();
                                    // BGM is paused right after starting when page music, link
                                    // audio, the video player or a page video is active. mPaused
                                    // then stays true, so a later resume can start it.
                                    mPaused = false;

                                    /** 他の音源や動画が再生中であればBGMを一時停止 */
                                    if ((mPageMusic != null && mPageMusic.isPlaying())
                                            || (LinkListActivity.mMP != null && LinkListActivity.mMP.isPlaying())
                                            || mIsVideoPlay || mIsPageVideoPlaying) {

                                        mMPBGM.pause();
                                        mPaused = true;

                                    }
                                }
                                break;
                            default:
                                break;
                        }

                    }
                });
                mMPBGM.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void videoDownloaded(Boolean result, int videoPageNo) {
        // 表示中のページの動画であれば再生する
        if (!ViewerState.mIsStopped && result
                && (videoPageNo == mState.getSpreadLeftPageNo(mState.getCurrentPageNo())
                || videoPageNo == mState.getSpreadRightPageNo(mState.getCurrentPageNo()))) {
            // The player opens only for a page of the current spread, tested against both spread
            // page numbers even outside spread mode.
            transitionToVideoPlayer(videoPageNo);
        }
    }

    @Override
    public void pageMusicDownloaded(Boolean result, int musicPageNo) {
        // Ignored while the screen is stopping. Otherwise the music plays only if its page is
        // still shown, and course -1 makes startPageMusicIfMusicExists try that page first.
        if (!ViewerState.mIsStopped && !mState.mIsBackKeyPushed) {
            // 表示中のページの音楽であれば再生する
            if (mState.isLandscape() && mState.mIsSpread) {
                if (musicPageNo == mState.getSpreadLeftPageNo(mState.getCurrentPageNo())
                        || musicPageNo == mState.getSpreadRightPageNo(mState.getCurrentPageNo())) {
                    startPageMusicIfMusicExists(musicPageNo, -1);
                }
            } else if (musicPageNo == mState.getCurrentPageNo()) {
                startPageMusicIfMusicExists(musicPageNo, -1);
            }
        }
    }

    /**
     * Get PenBitmap.
     * @param pageNo 取得するページ番号
     * @return PenBitmap
     * */
    Bitmap getSpreadLeftPenBitmap(int pageNo, int viewType) {
        Bitmap penBit = null;
        // In right-bound books the left page must not pass the last page, and in left-bound books
        // it must not be 0. Otherwise the left page's pen image is returned, which may itself be
        // null.
        if (mState.isToRight() || (mState.getSpreadLeftPageNo(pageNo)) != 0) {
            if ((!mState.isToRight() || mState.getSpreadLeftPageNo(pageNo) <= mState.mPageCount )) {
                int leftPageNo = mState.getSpreadLeftPageNo(pageNo);
                penBit = mState.getPenImage(leftPageNo);
            }
        }

        return penBit;
    }

    Bitmap getSpreadRightPenBitmap(int pageNo, int viewType) {
        Bitmap penBit = null;
        // Mirror rule for the right page: it must not be 0 in right-bound books and must not pass
        // the last page in left-bound books.
        if (!mState.isToRight() || mState.getSpreadRightPageNo(pageNo) != 0) {
            if ((mState.isToRight() || mState.getSpreadRightPageNo(pageNo) <= mState.mPageCount )) {
                int rightPageNo = mState.getSpreadRightPageNo(pageNo);
                penBit = mState.getPenImage(rightPageNo);
            }
        }

        return penBit;
    }

    /**
     * ペイント用のBitmapを解放する
     * */
    void cleanPaintBitmap() {
        // Recycles each pen bitmap and sets it to null, so a second call finds nulls and does
        // nothing.
        if (mCurrentPenBitmap != null) {
            mCurrentPenBitmap.recycle();
            mCurrentPenBitmap = null;
        }
        if (mLeftPenBitmap != null) {
            mLeftPenBitmap.recycle();
            mLeftPenBitmap = null;
        }
        if (mRightPenBitmap != null) {
            mRightPenBitmap.recycle();
            mRightPenBitmap = null;
        }
    }

    public boolean isDownloadVideo(int videoPageNo) {

        // Reads the page record through PageModel and closes the model before reading the flag.
        PageModel pageModel = PageModel.getInstance(this);
        Page page = pageModel.getPage(mState.mBookId,videoPageNo);
        pageModel.close();

        return page.isDownloadVideo();
    }

    public void showVideoDownloadingNowDialog() {
        String message = "";
        // The message depends on connectivity: the downloading notice when connected, the offline
        // notice otherwise.
        if(NetworkUtil.isConnected(getApplicationContext()))
            message = AppInfo.getString("viewer_alert_video_downloading_now");
        else
            message = AppInfo.getString("viewer_alert_network_unconnected_download_message");


        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(AppInfo.getString("util_ok"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                            }
                        }).create().show();
    }

    public void showNotSDCardDialog() {
        new AlertDialog.Builder(this)
                .setMessage(AppInfo.getString("viewer_alert_not_sdcard"))
                .setPositiveButton(AppInfo.getString("util_ok"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                            }
                        }).create().show();
    }

    public void showDownloadingNowContentsNotUseDialog() {
        new AlertDialog.Builder(this)
                .setMessage(AppInfo.getString("util_viewer_alert_download_now_contents_not_use_message"))
                .setPositiveButton(AppInfo.getString("util_ok"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                            }
                        }).create().show();
    }

    public void showVideoNotFoundDialog() {
        new AlertDialog.Builder(this)
                .setMessage(AppInfo.getString("viewer_alert_video_download_file_not_found"))
                .setPositiveButton(AppInfo.getString("util_ok"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                            }
                        }).create().show();
    }


    ///動画ダウンロード関連のダイアログ

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String message_i = "";
        String message_tmp_i = "";
        switch (id) {
            case VIDEO_DOWNLOAD_EXISTS_DIALOG:
                // With fewer than five videos, each video page's formatted text is joined with a
                // separator, the trailing separator is cut off, and head and tail texts are added.
                // With five or more, one message states the count. getVideoCount is above 0 when
                // endOnCreate shows this dialog.
                if( 5 > getVideoCount()){
                    for (int i = 0; i < pages.size(); i++) {
                        if (pages.get(i).getMovie() != null) {
                            message_tmp_i = message_tmp_i + String.format(AppInfo.getString("viewer_alert_video_download_wait_message_middle"), pages.get(i).getPageNo());
                            message_tmp_i = message_tmp_i + getText(AppInfo.getStringIdentifier("viewer_alert_video_download_wait_message_point"));
                        }
                    }
                    message_tmp_i = message_tmp_i.substring(0, message_tmp_i.length() - getText(AppInfo.getStringIdentifier("viewer_alert_video_download_wait_message_point")).toString().length());
                    message_i = AppInfo.getString("viewer_alert_video_download_wait_message_head") + message_tmp_i + AppInfo.getString("viewer_alert_video_download_wait_message");
                }else{
                    message_i = String.format(AppInfo.getString("viewer_alert_video_download_wait_message_over"), getVideoCount());
                }
                dialog = super.onCreateDialog(id);
                AlertDialog.Builder builder_i = new AlertDialog.Builder(this);
                builder_i.setMessage(message_i);
                builder_i.setPositiveButton(AppInfo.getString("util_ok"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                            }
                        });
                dialog = builder_i.create();
                break;
            case VIDEO_DOWNLOAD_PATH_NOT_EXISTS_DIALOG:
                dialog = super.onCreateDialog(id);
                AlertDialog.Builder builder_ii = new AlertDialog.Builder(this);
                builder_ii.setMessage(getText(AppInfo.getStringIdentifier("viewer_alert_video_download_path_not_existis_message")).toString());
                builder_ii.setPositiveButton(AppInfo.getString("util_ok"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                            }
                        });
                dialog = builder_ii.create();
                break;
        }
        return dialog;
    }

    //Timer
    class DelayDetailPageBitmapDownloader extends TimerTask
    {
        String uri;
        String cacheFilePath;
        int pageNo;
        int i;
        int viewType;

        public void setParam(String uri, String cacheFilePath,int pageNo,int i,int viewType){
            this.uri = uri;
            this.cacheFilePath = cacheFilePath;
            this.pageNo = pageNo;
            this.i = i;
            this.viewType = viewType;
        }
        @Override
        public void run() {
            DebugUtil.writeLog(TAG,"DelayDetail");
            try {
                // Runs on the Timer's thread. A second out-of-memory error is only logged, so the
                // tile is not retried again.
                DownloadDetailPageBitmap(uri,cacheFilePath,pageNo,i,viewType);
            } catch (OutOfMemoryError p) {
                DebugUtil.writeLog(TAG,p.getMessage());
            }
        }
    }

    //Timer
    class DelayHDPageBitmapDownloader extends TimerTask{
        String uri;
        String cacheFilePath;
        int pageNo;
        int i;
        int viewType;
        public void setParam(String uri, String cacheFilePath,int pageNo,int i,int viewType){
            this.uri = uri;
            this.cacheFilePath = cacheFilePath;
            this.pageNo = pageNo;
            this.i = i;
            this.viewType = viewType;
        }
        @Override
        public void run() {
            DebugUtil.writeLog(TAG, "DelayHD");
            try {
                DownloadHDPageBitmap(uri, cacheFilePath,pageNo,i,viewType);
            } catch (OutOfMemoryError p) {
                DebugUtil.writeLog(TAG, p.getMessage());
            }
        }
    }


    /** メモリ不足時に詳細ページを5秒後に再ダウンロード */
    private void DelayDownloadDetailPageBitmap(String uri,String cacheFilePath,int pageNo,int i,int viewType) {
        // Each retry gets its own Timer and thread, and fires 5000 ms later.
        DelayDetailPageBitmapDownloader timerTask = new DelayDetailPageBitmapDownloader();
        timerTask.setParam(uri,cacheFilePath,pageNo,i,viewType);
        Timer timer = new Timer();
        timer.schedule(timerTask, 5000);
    }

    /** メモリ不足時にHDページを5秒後に再ダウンロード */
    private void DelayDownloadHDPageBitmap(String uri,String cacheFilePath,int pageNo,int i,int viewType) {
        DelayHDPageBitmapDownloader timerTask = new DelayHDPageBitmapDownloader();
        timerTask.setParam(uri, cacheFilePath, pageNo, i, viewType);
        Timer timer = new Timer();
        timer.schedule(timerTask, 5000);
    }


    /** すべての画像を削除 */
    void cleanPageBitmap() {
    }

    /**
     * 画像を解放するときはこのメソッドをOverrideする
     * */
    protected void cleanImage() {
    }

    /** すべての非同期処理画像を削除し、表示中のものも含めたBitmapを削除する */
    public void cleanAll() {
	    // Pending tasks are dropped before each manager is destroyed. Views, page images and pen
	    // bitmaps are released after that.
	    mState.mPageBitmapDownloadManager.deleteTasks();
	    mState.mPageBitmapDownloadManager.destroy();
	    mState.mDetailPageBitmapDownloadManager.deleteTasks();
	    mState.mDetailPageBitmapDownloadManager.destroy();

        mState.mHDPageBitmapDownloadManager.deleteTasks();
        mState.mHDPageBitmapDownloadManager.destroy();

        if(mMovieAreasView != null) {
            mMovieAreasView.hidePageMovie();
        }
	    Util.cleanupView(findViewById(AppInfo.getIdIdentifier("layout_main")));
	    if(mCurrentPageView!=null){
	        mCurrentPageView.setImageDrawable(null);
        }
        if(mPreviousPageView!=null){
            mPreviousPageView.setImageDrawable(null);
        }
        cleanPaintBitmap();

    }

    public void goBack(View v) {

        /** リンクとページ音楽を解放 */
        Util.releaseLinkAndPageMusic();

        /** BGM */
        if(mState.mIsBackKeyPushed==false) {
            // Unlike the back key, this path stops and releases BGM without first checking whether
            // it is playing.
            mMPBGM.stop();
            mMPBGM.release();
            mPaused = true;
        }
        mState.mIsBackKeyPushed = true;

        /** TextSearch初期化処理 */
        TextSearchActivity.matchTexts = new ArrayList<Text>();
        TextSearchActivity.searchWordText = "";

        stopDownloadTasks();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the shelf through a custom scheme only when some activity resolves it. The viewer
        // closes either way.
        intent.setData(Uri.parse("BookShelf://"));

        if (getPackageManager().resolveActivity(intent, 0) != null) {
            startActivity(intent);
        }
        onDestroy();
        finish();
    }

    @Override
    public void saveDownloadFileTotalCount(final String bookID, final int bookCsid ,
                                           final int totalDownloadFileCount) {
        // The listener is rebuilt from the intent on each call. Without the class extra the
        // previous listener is kept, and if there is none the call does nothing.
        createDownloadProcessListener(getIntent());
        if (mDownloadProcessListener != null) {
            mDownloadProcessListener.setContext(this);
            mDownloadProcessListener.saveDownloadFileTotalCount(bookID, bookCsid ,totalDownloadFileCount);
        }
    }

    @Override
    public void saveDownloadFileCount(final String bookID, final int bookCsid ,
                                      final int downloadFileCount) {
        createDownloadProcessListener(getIntent());
        if (mDownloadProcessListener != null) {
            mDownloadProcessListener.setContext(this);
            mDownloadProcessListener.saveDownloadFileCount(bookID, bookCsid, downloadFileCount);
        }
    }

    @Override
    public int getDownloadFileCount(final String bookID, final int bookCsid) {
        createDownloadProcessListener(getIntent());
        // Returns 0 when no listener class was given.
        int downloadFileCount = 0;
        if (mDownloadProcessListener != null) {
            mDownloadProcessListener.setContext(this);
            downloadFileCount = mDownloadProcessListener.getDownloadFileCount(bookID, bookCsid);
        }
        return downloadFileCount;
    }

    private void createDownloadProcessListener(Intent intent) {
        try {
            // The extra names a class that must implement DownloadProcessListener and have a
            // public no-argument constructor. A missing class or a failed construction is printed,
            // and the previous listener, if any, is kept.
            if(intent!=null&&intent.getStringExtra(AppConstants.EXTRA_DOWNLOAD_PROCESS_LISTENER_CLASS) != null) {
                final Class<?> cListener = Class.forName(intent
                        .getStringExtra(AppConstants.EXTRA_DOWNLOAD_PROCESS_LISTENER_CLASS));
                mDownloadProcessListener = (DownloadProcessListener) cListener.newInstance();
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }



    /*********************************************************************************/
    /**
     * TextSearch処理 *
     **/
    /*********************************************************************************/

    private void doSearch() {
        final TextXMLParser textParser = new TextXMLParser();
        // Runs on the calling thread. For each page, the text XML is fetched into the cache if
        // missing and parsed, and texts containing the keyword as a case-sensitive substring are
        // added with their page number.
        TextSearchActivity.matchTexts.clear();
        TextSearchActivity.choiceText = -1;

        for (int pageno = 1; pageno <= mState.mPageCount; pageno++) {
            String textFilePath = mState.mStorage.getCacheTextPath(pageno);
            try {
                if (!FileCache.isExists(textFilePath)) {
                    String uri = mState.mBookUrl + "text/" + pageno + ".xml" + mState.mAuthorString;
                    FileCache.saveXMLFile(textFilePath,uri,mState.mKey,mState.mIsDrm);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            ArrayList<Text> texts = textParser.parse(textFilePath,mState.mKey,mState.mIsDrm);

            // Pages that parse to one text entry or none are skipped.
            if (texts.size() > 1) {
                for (int i = 0; i < texts.size(); i++) {
                    texts.get(i).setPageNum(pageno);
                    if (texts.get(i).getText().indexOf(TextSearchActivity.searchWordText) != -1) {
                        TextSearchActivity.matchTexts.add(texts.get(i));
                    }
                }
            }
            try {
                // The 50 ms pause per page adds five seconds for a 100-page book.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * リンクファイルがブラウザ以外で開くファイルか判断
     * @return ブラウザ以外で開くファイルか
     * */
    public Boolean isNotBrowser(String mLinkFilePath) {
        // Case-insensitive match on document, spreadsheet, presentation, video and audio
        // extensions, so a name such as REPORT.PDF also counts.
        return (mLinkFilePath.toLowerCase().endsWith(".pdf")
                || mLinkFilePath.toLowerCase().endsWith(".doc") || mLinkFilePath
                .toLowerCase().endsWith(".docx"))
                || (mLinkFilePath.toLowerCase().endsWith(".xls") || mLinkFilePath
                .toLowerCase().endsWith(".xlsx"))
                || (mLinkFilePath.toLowerCase().endsWith(".ppt") || mLinkFilePath
                .toLowerCase().endsWith(".pptx"))
                || (mLinkFilePath.toLowerCase().endsWith(".mp4")
                || mLinkFilePath.toLowerCase().endsWith(".m4v")
                || mLinkFilePath.toLowerCase().endsWith(".3gp")
                || mLinkFilePath.toLowerCase().endsWith(".3g2")
                || mLinkFilePath.toLowerCase().endsWith(".m4a")
                || mLinkFilePath.toLowerCase().endsWith(".mov") || mLinkFilePath
                .toLowerCase().endsWith(".3gpp")) ? true : false;
    }


    /*********************************************************************************/
    /**
     * カスタムダイアログ*
     **/
    /*********************************************************************************/
    public View CustomConfigDialogView(Context context) {
        // Looks the title view up in the activity's own layout. findViewById returns null when the
        // layout has no such view.
        return findViewById(AppInfo.getIdIdentifier("dialog_view"));
    }

    /*********************************************************************************/
    /*
     * Animation定義
     */
    /*********************************************************************************/

    public void showBookmarkAnimation() {
        AnimationSet animationSet = new AnimationSet(true);

        // The bookmark image slides in from three view heights above over 750 ms, then fades out
        // over 250 ms starting at 1000 ms, so it is gone after 1250 ms.
        TranslateAnimation anim1 = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF,
                0.0f,
                TranslateAnimation.RELATIVE_TO_SELF,
                0.0f,
                TranslateAnimation.RELATIVE_TO_SELF,
                -3.0f,
                TranslateAnimation.RELATIVE_TO_SELF,
                0
        );
        anim1.setDuration(750);

        AlphaAnimation anim2 = new AlphaAnimation(1.0f, 0.0f);
        anim2.setDuration(250);
        anim2.setStartOffset(1000);

        animationSet.addAnimation(anim1);
        animationSet.addAnimation(anim2);
        // ブックマーク画像
        final ImageView bookmarkImage = (ImageView) findViewById(AppInfo.getIdIdentifier("BookmarkImage"));

        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 動画があるページでは動画を表示し直す
                if(mMovieAreasView.isPageContainMovie(mState.getCurrentPageNo())){
                    // When the animation ends, embedded movies on the current page are fetched and
                    // shown again.
                    mMovieAreasView.getPageMovie(mState.getCurrentPageNo());
                    mMovieAreasView.displayMovie(mState.getCurrentPageNo());
                }
                bookmarkImage.setVisibility(View.INVISIBLE);
            }
        });

        bookmarkImage.setAnimation(animationSet);
        bookmarkImage.setVisibility(View.VISIBLE);
        bookmarkImage.startAnimation(animationSet);
    }

    /**
     * Implemented by a class named in the launch intent and created by reflection. It stores
     * per-book download counts and receives the completion notice, and setContext is called before
     * each of its other methods.
     */
    public static interface DownloadProcessListener {
        public void saveDownloadFileTotalCount(String bookID, int bookCsid, int totalDownloadFileCount);

        public void saveDownloadFileCount(String bookID, int bookCsid, int downloadFileCount);

        public int getDownloadFileCount(String bookID, int bookCsid);

        public void onDownloadCompleted(String bookID, int bookCsid);

        public void setContext(Context context);
    }

    /**
     * Records rich and spread choices per book. updateViewConfig calls only the spread setter.
     */
    public static interface ViewConfigListener {
        public void setViewRichConfig(String bookID ,int bookCsid, boolean isRich);

        public void setViewSpreadConfig(String bookID ,int bookCsid, boolean isSpread);
    }

}
