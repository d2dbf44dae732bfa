/*
 * Shows the links of a book page as a list and carries out the one the user picks, or carries out
 * a single link at once when started in page-link mode. onCreate reads parallel link arrays and
 * settings from the launching Intent, then either builds one Link and runs it through
 * dispatchLinkEvent and finishes, or calls initLinkList, whose ListAdapter rows call
 * dispatchLinkEvent on click. dispatchLinkEvent applies a one-second click guard and, for browser
 * and mail links in list mode, asks for confirmation before dispatchLinkEventExecute. That method
 * logs to the tracker, then switches on the link kind to return a page index to the caller, start
 * other activities, download a PDF (getPdfFile, then pdfDownloaded), or play sound through the
 * static MediaPlayer mMP. Class-wide static state (mMP, mPaused, mIsBackKeyPushed, mPdfFileName)
 * is shared by every instance.
 */
package com.dalvivo.actibook.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvivo.actibook.activity.viewer.BaseViewerActivity;
import com.dalvivo.actibook.activity.viewer.ViewerState;
import com.dalvivo.actibook.component.GoogleAnalyticsTrackerWrapper;
import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.entity.FileList;
import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.service.asynctask.PDFDownloadTask;
import com.dalvivo.actibook.service.interfaces.PDFDownloadable;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.Util;
import com.dalvivo.actibook.util.crypto.MD5;
import com.dalvivo.actibook.util.xmlparser.FileListXMLParser;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LinkListActivity extends ActiBookListBaseActivity implements PDFDownloadable {
    /**
     * Set by getPdfFile and read by pdfDownloaded, so it only ever holds the file name of the most
     * recent PDF request; a later request overwrites it.
     */
    public static String mPdfFileName;
    /**
     * Page the viewer was showing before this screen opened; forwarded as EXTRA_PRE_PAGE_NO to the
     * video player and to BrowserActivity.
     */
    private int CurrentPageNo;
    /**
     * Parallel arrays indexed together in initLinkList: entry i of each array describes one link,
     * so the kind, URL and page arrays need at least as many entries as there are titles.
     */
    private String[] mLinkTitles;
    private int[] mLinkKinds;
    private String[] mLinkUrls;
    private int[] mLinkPages;
    private ArrayList<Link> arrayLinkList;
    private String mBookId;
    /**
     * True when started for a single link; browser and mail links then skip the confirmation
     * dialog, and video links return a result instead of opening the player.
     */
    private Boolean isPageLink;
    private int mBookCsid;
    /**
     * Filled from EXTRA_INDEX; shown as the denominator of each row's page label and passed to the
     * video player as EXTRA_TOTAL.
     */
    private int mPageCount;
    private Boolean mIsToRight;
    private Storage mStorage;
    /**
     * Per-book folder on external storage that holds downloaded PDFs; it ends with "/" so a file
     * name can be appended directly.
     */
    private String mPdfFilePath;
    /**
     * Page whose links are listed in portrait orientation; defaults to -1 when the extra is
     * absent.
     */
    private int mPageNo;
    private boolean mIsDrm;
    private String mGAId;
    /**
     * Device id used as the key when parsing the file list and when opening sound files through
     * FileCache.
     */
    private String mKey;
    private GoogleAnalyticsTrackerWrapper mTracker = new GoogleAnalyticsTrackerWrapper();
    public ViewerState mState = new ViewerState();
    /**
     * Rows whose Link id equals this value hide their comment and page-number views.
     */
    private final int XML_DEFINED_LINK = -1;
    /**
     * One player shared by the whole class: replaced for each sound link, released and set to null
     * before a video opens or when a clip completes, so it can be null at any of those points.
     */
    public static MediaPlayer mMP = new MediaPlayer();
    public static boolean mPaused = false;
    /**
     * Written by onKeyDown, read by onPause and reset to false in onResume.
     */
    static Boolean mIsBackKeyPushed = false;
    /**
     * True from the start of a PDF download until pdfDownloaded runs; while true, getPdfFile
     * ignores new requests.
     */
    private boolean mIsPDFDownloading = false;
    /**
     * Set to true by setLinkClickDelayTimer and cleared by the timer thread 1000 ms later; read on
     * the UI thread to drop repeated clicks.
     */
    Boolean mIsDelayTime = false;

    /**
     * 画面作成時
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because a window feature cannot be requested once
        // content has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout is looked up by resource name through AppInfo rather than by a generated id.
        setContentView(AppInfo.getLayoutIdentifier("link"));

        mKey = Util.getDeviceId(this);

        Intent intent = this.getIntent();
        mIsDrm = intent.getBooleanExtra(AppConstants.EXTRA_IS_DRM, false);
        mGAId = intent.getStringExtra(AppConstants.EXTRA_GA_ID);
        mBookId = intent.getStringExtra(AppConstants.EXTRA_BOOK_ID);
        // The CSID defaults to 1 when the caller does not supply it.
        mBookCsid = intent.getIntExtra(AppConstants.EXTRA_BOOK_CSID, 1);

        // In this screen EXTRA_INDEX carries the book's total page count, not a position.
        mPageCount = intent.getIntExtra(AppConstants.EXTRA_INDEX, 0);
        mLinkTitles = intent.getStringArrayExtra(AppConstants.EXTRA_TITLES);
        mLinkKinds = intent.getIntArrayExtra(AppConstants.EXTRA_KINDS);
        mLinkUrls = intent.getStringArrayExtra(AppConstants.EXTRA_URLS);
        mLinkPages = intent.getIntArrayExtra(AppConstants.EXTRA_PAGES);
        isPageLink = intent.getBooleanExtra(AppConstants.EXTRA_IS_PAGE_LINK, false);
        mIsToRight = intent.getBooleanExtra(AppConstants.EXTRA_IS_TO_RIGHT, false);
        CurrentPageNo = intent.getIntExtra(AppConstants.EXTRA_PRE_PAGE_NO, 0);

        // Storage is bound to the book path passed in by the caller and is used later for cache,
        // body and movie paths.
        mStorage = new Storage(this, intent.getStringExtra(AppConstants.EXTRA_BOOK_PATH));
        // For book id "b1" this yields "<external storage>/com.dalvivo.actibook/b1/".
        mPdfFilePath = Environment.getExternalStorageDirectory().getPath()
                + "/com.dalvivo.actibook/" + mBookId + "/";
        // With the default of -1, portrait mode lists only links whose page is also -1.
        mPageNo = intent.getIntExtra(AppConstants.EXTRA_PAGE_NO, -1);

        // Tracking starts here and is stopped in onDestroy; dispatchLinkEventExecute logs through
        // it.
        this.mTracker.start(this.mGAId, this);

        // Page-link mode: the single link is built from the singular extras, and its page comes
        // from the same EXTRA_PAGE_NO as mPageNo.
        if (intent.getBooleanExtra(AppConstants.EXTRA_IS_PAGE_LINK, false)) {
            Link link = new Link();
            link.setTitle(intent.getStringExtra(AppConstants.EXTRA_TITLE));
            link.setKind(intent.getIntExtra(AppConstants.EXTRA_KIND, 1));
            link.setUrl(intent.getStringExtra(AppConstants.EXTRA_URL));
            link.setPage(intent.getIntExtra(AppConstants.EXTRA_PAGE_NO, -1));
            // isPageLink is read from the same extra, so browser and mail links run without a
            // dialog here; book and page-mode video links finish the activity themselves with
            // their own result.
            dispatchLinkEvent(link);
            // Finishing only when not already finishing keeps a result that
            // dispatchLinkEventExecute has already set, such as RESULT_OK with a page index for a
            // book link.
            if (!this.isFinishing()) {
                // Sound links report RESULT_RETURN_LINK_SOUND to the caller; every other kind
                // leaves the default result.
                if (link.getKind() == AppConstants.LINK_SOUND)
                    setResult(AppConstants.RESULT_RETURN_LINK_SOUND);
                finish();
            }
        } else {
            // List mode: show every link the caller passed, filtered by orientation.
            initLinkList();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is used both for VideoPlayerActivity and for the local HTML5
        // BrowserActivity start.
        if (requestCode == 0) {
            if (resultCode == AppConstants.RESULT_RETURN_FROM_VIDEO_PLAYER) {
                final int change_layout_course = data.getIntExtra(AppConstants.EXTRA_COURSE, 0);
                // A course of -1 rebuilds the list and stays on this screen. Any other value
                // forwards the previous and current page numbers to the caller with course 0 and
                // closes the screen.
                if (change_layout_course == -1) {
                    initLinkList();
                } else {
                    int pre_page_no = data.getIntExtra(AppConstants.EXTRA_PRE_PAGE_NO, 0);
                    int page_no = data.getIntExtra(AppConstants.EXTRA_INDEX, 0);
                    data.getIntExtra(AppConstants.EXTRA_COURSE, -1);
                    Intent intent = new Intent();
                    intent.putExtra(AppConstants.EXTRA_PRE_PAGE_NO, pre_page_no);
                    intent.putExtra(AppConstants.EXTRA_INDEX, page_no);
                    intent.putExtra(AppConstants.EXTRA_COURSE, 0);
                    setResult(AppConstants.RESULT_RETURN_FROM_VIDEO_PLAYER, intent);
                    finish();
                }
            } else if (resultCode == AppConstants.RESULT_VIDEO_PLAYER_MEDIA_ERROR_OCCURRED) {
                // On a player media error, the failing video's page number (default -1) is
                // forwarded to the caller before this screen closes.
                int video_page_no = data.getIntExtra(AppConstants.EXTRA_VIDEO_PAGE_NO, -1);
                Intent intent = new Intent();
                intent.putExtra(AppConstants.EXTRA_VIDEO_PAGE_NO, video_page_no);
                setResult(AppConstants.RESULT_VIDEO_PLAYER_MEDIA_ERROR_OCCURRED, intent);
                finish();
            }
        }
    }

    /**
     * リンク一覧取得<br>
     *
     * @param なし
     * @return なし
     */
    public void initLinkList() {

        // The adapter is detached before the list is rebuilt, so this method can be called again
        // when returning from the video player.
        this.setListAdapter(null);
        this.arrayLinkList = new ArrayList<Link>();
        for (int i = 0; i < this.mLinkTitles.length; i++) {

            Link link = new Link();
            link.setTitle(this.mLinkTitles[i]);
            link.setKind(this.mLinkKinds[i]);
            link.setPage(this.mLinkPages[i]);
            if (mLinkUrls[i].matches("^www.*")) {
                link.setUrl("http://" + this.mLinkUrls[i]);
            } else {
                link.setUrl(this.mLinkUrls[i]);
            }

            // In portrait only links on the current page are kept; in landscape every link is
            // kept. Example: with mPageNo 3 and links on pages 3 and 4, portrait lists one row and
            // landscape lists two.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (link.getPage() == mPageNo) {
                    this.arrayLinkList.add(link);
                }
            } else {
                this.arrayLinkList.add(link);
            }
        }

        // The adapter is built over arrayLinkList itself, so row clicks receive the same Link
        // objects that dispatchLinkEventExecute may modify.
        ListAdapter adapter = new ListAdapter(getApplicationContext(), this.arrayLinkList);
        this.setListAdapter(adapter);
    }

    /**
     * リスト用のアダプタ<br>
     */
    class ListAdapter extends ArrayAdapter<Link> {
        /**
         * Row views are held in fields, so they always point at the views of the row built most
         * recently.
         */
        private TextView title;
        private TextView comment;
        private LayoutInflater inflater;
        private TextView translationPageNo;

        @SuppressWarnings("deprecation")
        public ListAdapter(Context context, List<Link> objects) {
            // Resource id 0 is passed because getView inflates its own row layout instead of
            // relying on ArrayAdapter's default view.
            super(context, 0, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * 表示させるViewを設定する<br>
         */
        @SuppressLint("DrawAllocation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final Link link = getItem(position);

            // convertView is not used, so every call inflates a new row.
            View view = inflater.inflate(AppInfo.getLayoutIdentifier("link_item"), null);

            // The listener captures this row's Link, so a click dispatches exactly the link shown
            // in the row.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dispatchLinkEvent(link);
                }
            });

            translationPageNo = (TextView) view.findViewById(AppInfo.getIdIdentifier("translation_link_no"));

            if (link != null) {
                title = (TextView) view.findViewById(AppInfo.getIdIdentifier("link_txt"));
                // A link with an empty title shows the localized "no title" string instead.
                if (!link.getTitle().equals("")) {
                    if (link.getTitle().matches("^URL\\(www.*")) {
                        StringBuffer sb = new StringBuffer(link.getTitle());
                        sb.insert(4, "http://");
                        sb.delete(11, 16);
                        title.setText(sb.toString());
                    } else {
                        title.setText(link.getTitle());
                    }
                } else {
                    title.setText(AppInfo.getString("viewer_textview_link_no_title"));
                }

                // Title text is dark grey (RGB 50,50,50) and the comment text is Color.GRAY.
                title.setTextColor(Color.rgb(50, 50, 50));

                comment = (TextView) view.findViewById(AppInfo.getIdIdentifier("link_comment"));
                comment.setText(link.getComment());
                comment.setTextColor(Color.GRAY);

                // 翻訳された飛び先のPage番号設定
                translationPageNo = (TextView) view.findViewById(AppInfo.getIdIdentifier("translation_link_no"));
                // The label shows the target page over the total, e.g. target page 5 in a 120-page
                // book gives "5/120".
                String setTranslationPageNoText = link.getGoToLinkPageNo() + "/" + mPageCount;
                translationPageNo.setText(setTranslationPageNoText);
            }

            // Links defined in XML carry id -1 and show neither comment nor page label.
            if (link.getId() == XML_DEFINED_LINK) {
                comment.setVisibility(View.GONE);
                translationPageNo.setVisibility(View.GONE);
            }

            return view;
        }

    }

    public void onResume() {
        super.onResume();

        // Clearing the flag means the next onPause pauses the media player again, unless the back
        // key is pressed first.
        LinkListActivity.mIsBackKeyPushed = false;

        // Resumes playback through Util when this screen returns to the foreground.
        Util.resumeMediaPlayer();
    }

    /**
     * リンクを実行する
     *
     * @param link リンク情報
     * @return なし
     */
    public void dispatchLinkEvent(final Link link) {
        // Clicks that arrive within one second of an accepted click are dropped. The timer starts
        // before any dialog is shown, so a click that only opens a confirmation dialog still
        // blocks other clicks for that second.
        if (!mIsDelayTime) {
            setLinkClickDelayTimer();
            // In list mode, browser links ask for confirmation first; in page-link mode they run
            // at once.
            if (link.getKind() == AppConstants.LINK_BROWSER) {
                // Webブラウザ起動時
                if (isPageLink) {
                    dispatchLinkEventExecute(link);
                } else {
                    AlertDialog.Builder browser_builder = new AlertDialog.Builder(this);
                    browser_builder
                            .setMessage(AppInfo.getStringIdentifier("util_viewer_alert_link_browser"));
                    browser_builder.setPositiveButton(AppInfo.getStringIdentifier("util_yes"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dispatchLinkEventExecute(link);
                                }
                            });
                    browser_builder.setNegativeButton(AppInfo.getStringIdentifier("util_no"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Choosing No only closes the dialog; the link is not run.
                                    dialog.dismiss();
                                }
                            });
                    browser_builder.create();
                    browser_builder.show();
                }
            } else if (link.getKind() == AppConstants.LINK_MAIL) {
                // メール起動時
                if (isPageLink) {
                    dispatchLinkEventExecute(link);
                } else {
                    AlertDialog.Builder browser_builder = new AlertDialog.Builder(this);
                    browser_builder
                            .setMessage(AppInfo.getStringIdentifier("util_viewer_alert_link_mail"));
                    browser_builder.setPositiveButton(AppInfo.getStringIdentifier("util_yes"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dispatchLinkEventExecute(link);
                                }
                            });
                    browser_builder.setNegativeButton(AppInfo.getStringIdentifier("util_no"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    browser_builder.create();
                    browser_builder.show();
                }
            } else {
                // Every other kind runs without confirmation.
                dispatchLinkEventExecute(link);
            }
        }
    }

    public void onPause() {
        super.onPause();
        // When the user leaves with the back key, Util.pauseMediaPlayer is not called; any other
        // way of leaving the screen calls it.
        if (!LinkListActivity.mIsBackKeyPushed) {
            Util.pauseMediaPlayer();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Stops the tracker that onCreate started.
        mTracker.stop();
    }

    /**
     * Records whether the most recent key was back, for onPause, and still passes the event on so
     * back closes the screen as usual.
     */
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LinkListActivity.mIsBackKeyPushed = true;
        } else {
            LinkListActivity.mIsBackKeyPushed = false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * リンクをクリック後、1秒間は処理を実行しない
     */
    void setLinkClickDelayTimer() {
        // イベントをセッティング
        mIsDelayTime = true;
        // タイマーを作成
        Timer t = new Timer();
        // 遅延時間を設定して登録
        t.schedule(new LinkClickDelayTimer(), 1000L);
    }

    /**
     * Runs on the Timer's background thread once, 1000 ms after scheduling, and reopens the click
     * window.
     */
    class LinkClickDelayTimer extends TimerTask {
        public void run() {
            mIsDelayTime = false;
        }
    }

    /**
     * PDFをダウンロード、および開く
     *
     * @param link リンク情報
     */
    private void getPdfFile(final Link link) {
        //PDFのダウンロードが完了するまでPDFダウンロードは実行しない
        if (!mIsPDFDownloading) {
            // ファイルの保存パスを作成
            File dir = new File(mPdfFilePath);
            // The book folder is created only when it does not exist yet.
            if (!dir.exists()) {
                dir.mkdir();
            }

            //ファイル名の作成
            int x = link.getUrl().lastIndexOf("/");
            int y = link.getUrl().indexOf(".pdf");
            String fileFullPath = link.getUrl().substring(x + 1, y);
            byte[] fileFullPathToByte = link.getUrl().getBytes();
            LinkListActivity.mPdfFileName = fileFullPath + "_" + MD5.hashByte2MD5(fileFullPathToByte) + ".pdf";

            File pdf = new File(mPdfFilePath + LinkListActivity.mPdfFileName);
            // A PDF already on disk opens at once without downloading again.
            if (pdf.exists()) {
                pdfDownloaded(true);
            } else {
                // The guard is set before the task starts and cleared in pdfDownloaded.
                mIsPDFDownloading = true;
                // The task gets the source URL, the target folder and the derived file name; this
                // activity is passed in as its first argument.
                PDFDownloadTask pdfTask = new PDFDownloadTask(this, link.getUrl(), mPdfFilePath, LinkListActivity.mPdfFileName, null, false);
                pdfTask.execute();
            }

        }
    }

    public void pdfDownloaded(Boolean result) {
        // The guard is cleared on failure as well as success, so a later request can try again.
        mIsPDFDownloading = false;
        if (result) {
            String file = mPdfFilePath + LinkListActivity.mPdfFileName;
            File pdf = new File(file);
            // The file must exist at the derived path before the viewer is launched; otherwise
            // nothing happens.
            if (pdf.exists()) {
                //PDFを開く
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The file is handed to any app that accepts "application/pdf"; if none is
                    // installed, a toast explains this.
                    intent.setDataAndType(Uri.parse("file://" + file), "application/pdf");

                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast toast = Toast.makeText(this,
                            AppInfo.getString("util_viewer_toast_corresponding_apps_not_found_message"),
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    public void openMultiFile(final int CurrentPageNo, final int mPageNo, final String url, final boolean mIsPageLink) {
        try {
            if (url.toLowerCase().endsWith(".pdf")) {
                Intent app_intent = new Intent(Intent.ACTION_VIEW);
                app_intent.setDataAndType(Uri.parse(url), "application/pdf");
                startActivity(app_intent);
            } else if (url.toLowerCase().endsWith(".doc") || url.toLowerCase().endsWith(".docx")) {
                Intent app_intent = new Intent(Intent.ACTION_VIEW);
                app_intent.setDataAndType(Uri.parse(url), "application/msword");
                startActivity(app_intent);
            } else if (url.toLowerCase().endsWith(".xls") || url.toLowerCase().endsWith(".xlsx")) {
                Intent app_intent = new Intent(Intent.ACTION_VIEW);
                app_intent.setDataAndType(Uri.parse(url), "application/vnd.ms-excel");
                startActivity(app_intent);
            } else if (url.toLowerCase().endsWith(".ppt") || url.toLowerCase().endsWith(".pptx")) {
                Intent app_intent = new Intent(Intent.ACTION_VIEW);
                app_intent.setDataAndType(Uri.parse(url), "application/vnd.ms-powerpoint");
                startActivity(app_intent);
            } else if (url.toLowerCase().endsWith(".mp4") ||
                    url.toLowerCase().endsWith(".m4v") ||
                    url.toLowerCase().endsWith(".3gp") ||
                    url.toLowerCase().endsWith(".3g2") ||
                    url.toLowerCase().endsWith(".3gpp") ||
                    url.toLowerCase().endsWith(".m4a") ||
                    url.toLowerCase().endsWith(".mov")) {
                // 再生中MediaPlayerを解放
                if (mMP != null) {
                    // The shared sound player is released and cleared before a video is handed to
                    // another app.
                    mMP.release();
                    mMP = null;
                    mPaused = false;
                }
                Intent app_intent = new Intent(Intent.ACTION_VIEW);
                app_intent.setDataAndType(Uri.parse(url), "video/*");
                startActivity(app_intent);
            }
        } catch (ActivityNotFoundException e) {
            // Shown when no installed app can open the chosen type.
            Toast toast = Toast.makeText(this,
                    AppInfo.getString("util_viewer_toast_corresponding_apps_not_found_message"),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * ダウンロード中のコンテンツは使用できないダイアログを表示する
     */
    public void showDownloadingNowContentsNotUseDialog() {
        // Tells the user the content is still downloading; OK only closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(
                        AppInfo.getString("util_viewer_alert_download_now_contents_not_use_message"))
                .setPositiveButton(AppInfo.getString("util_ok"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 何もしない
                            }
                        })
                .create()
                .show();
    }

    /**
     * filelist.xmlへのパスを取得する
     *
     * @return filelist.xmlへのパス
     */
    private final String getFileListLinkFilePath() {
        // The file list XML lives in the book's cache area resolved by Storage.
        return this.mStorage.getCachePath(AppConstants.XML_NAME_FILELIST);
    }

    /**
     * リンク先のフォルダに、filelist.xmlで指定されているファイルが全て存在するかを調べる<br>
     *
     * @param book_id    本のID
     * @param book_csid  本のCSID
     * @param foldername リンク先のフォルダ名
     * @return ファイルが全て存在する場合はtrue、そうでない場合はfalse
     */
    private Boolean isAllFileListFileDownload(String book_id, int book_csid, String foldername) {
        // Resolves the linked folder on the SD card and parses the book's file list with the
        // device key and DRM flag.
        String path = this.mStorage.getSDCardMoviePath(book_id, book_csid, foldername);
        ArrayList<FileList> fileLists = new FileListXMLParser().parse(this.getFileListLinkFilePath(), mKey, mIsDrm);

        // A missing folder is treated as not downloaded.
        if (FileCache.isFileListExists(path)) {
            for (int i = 0; i < fileLists.size(); i++) {
                String mFoldername = fileLists.get(i).getFoldername();

                // Only entries whose folder name matches the requested folder are checked, and
                // entries with no file name are skipped. The result is false as soon as one listed
                // file is missing; if the folder exists and nothing matching is missing, including
                // when no entry matches at all, it is true.
                if (mFoldername != null && !"".equals(mFoldername) && foldername.equals(mFoldername)) {
                    //check file
                    if (fileLists.get(i).getFile() != null && !"".equals(fileLists.get(i).getFile())) {
                        String htmlPath = path + "/" + fileLists.get(i).getFile();
                        if (!FileCache.isFileListExists(htmlPath)) {
                            return false;
                        }
                    }
                }
            }
        } else {
            return false;
        }

        return true;
    }

    public Boolean isNotBrowser(final String mLinkFilePath) {
        // Returns true when the path ends, in any letter case, with one of the fourteen extensions
        // that openMultiFile handles, and false for anything else, which then goes to
        // BrowserActivity.
        if (!mLinkFilePath.toLowerCase().endsWith(".pdf") &&
                !mLinkFilePath.toLowerCase().endsWith(".doc") &&
                !mLinkFilePath.toLowerCase().endsWith(".docx") &&
                !mLinkFilePath.toLowerCase().endsWith(".xls") &&
                !mLinkFilePath.toLowerCase().endsWith(".xlsx") &&
                !mLinkFilePath.toLowerCase().endsWith(".ppt") &&
                !mLinkFilePath.toLowerCase().endsWith(".pptx") &&
                !mLinkFilePath.toLowerCase().endsWith(".mp4") &&
                !mLinkFilePath.toLowerCase().endsWith(".m4v") &&
                !mLinkFilePath.toLowerCase().endsWith(".3gp") &&
                !mLinkFilePath.toLowerCase().endsWith(".3g2") &&
                !mLinkFilePath.toLowerCase().endsWith(".m4a") &&
                !mLinkFilePath.toLowerCase().endsWith(".mov") &&
                !mLinkFilePath.toLowerCase().endsWith(".3gpp")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * リンクを実行する実際の処理<br>
     *
     * @param link リンク情報
     * @return なし
     */
    public void dispatchLinkEventExecute(final Link link) {
        //ログの書き込み
        this.mTracker.trackPageView("/android_" + mBookId + "_page" + mPageNo + "_link_" + link.getUrl());
        // Every link is logged before it runs, even one whose launch fails later. The page-view
        // path for book "b1", page 3, URL "u" is "/android_b1_page3_link_u".
        this.mTracker.trackLinkEvent(link.getPage(), link.getUrl(), link.getKind());
        this.mTracker.dispatch();

        try {
            switch (link.getKind()) {
                //ページリンク
                case AppConstants.LINK_BOOK:
                    Intent linkit = new Intent();
                    // Book links carry a 1-based page number as a decimal string in the URL; it is
                    // returned as a 0-based index, e.g. "12" becomes 11.
                    linkit.putExtra(AppConstants.EXTRA_INDEX, Integer.valueOf(link.getUrl()) - 1);
                    setResult(RESULT_OK, linkit);
                    finish();
                    break;

                //ブラウザで表示
                case AppConstants.LINK_INBROWSER:
                    // Routing uses case-sensitive prefix and suffix checks: "tel:" opens the
                    // dialer, "mailto:" opens a mail composer, ".pdf" is downloaded and opened,
                    // ".mp4" goes to an external player, and anything else opens in the in-app
                    // BrowserActivity.
                    String internalUrl = link.getUrl();
                    if (internalUrl.startsWith("tel:")) {
                        Intent i_intent = new Intent();
                        i_intent.setAction(Intent.ACTION_DIAL);
                        i_intent.setData(Uri.parse(internalUrl));
                        startActivity(i_intent);
                    } else if (internalUrl.startsWith("mailto:")) {
                        Intent e_intent = new Intent();
                        e_intent.setAction(Intent.ACTION_SENDTO);
                        e_intent.setData(Uri.parse(internalUrl));
                        startActivity(e_intent);
                    } else if (internalUrl.endsWith(".pdf")) {
                        //PDFリンク
                        this.getPdfFile(link);
                    } else if (internalUrl.endsWith(".mp4")) {
                        //動画ファイルの場合
                        Intent app_intent = new Intent(Intent.ACTION_VIEW);
                        app_intent.setDataAndType(Uri.parse(internalUrl), "video/mp4");
                        startActivity(app_intent);
                    } else {
                        if (link.getUrl().startsWith("www")) {
                            link.setUrl(link.getUrl().replaceFirst("www", "http://www"));
                        }
                        Intent web_intent = new Intent(this, BrowserActivity.class);
                        web_intent.putExtra(AppConstants.EXTRA_URL, link.getUrl());
                        startActivity(web_intent);
                    }
                    break;

                //アプリスキーム
                case AppConstants.LINK_BROWSER:
                    // The same routing as the in-app case, except that the final branch opens the
                    // URL in an external app through ACTION_VIEW.
                    String externalUrl = link.getUrl();
                    String action;
                    Uri data;
                    if (externalUrl.startsWith("tel:")) {
                        action = Intent.ACTION_DIAL;
                        data = Uri.parse(externalUrl);
                    } else if (externalUrl.startsWith("mailto:")) {
                        action = Intent.ACTION_SENDTO;
                        data = Uri.parse(externalUrl);
                    } else if (externalUrl.endsWith(".pdf")) {
                        //PDFリンク
                        this.getPdfFile(link);
                        // The PDF and MP4 branches break early because action and data are not
                        // assigned on those paths.
                        break;
                    } else if (externalUrl.endsWith(".mp4")) {
                        //動画ファイルの場合
                        Intent app_intent = new Intent(Intent.ACTION_VIEW);
                        app_intent.setDataAndType(Uri.parse(externalUrl), "video/mp4");
                        startActivity(app_intent);
                        break;
                    } else {
                        if (link.getUrl().startsWith("www")) {
                            link.setUrl(link.getUrl().replaceFirst("www", "http://www"));
                        }
                        action = Intent.ACTION_VIEW;
                        data = Uri.parse(link.getUrl());
                    }
                    // One intent carries whichever action and URI the branches above picked.
                    Intent intent = new Intent();
                    intent.setAction(action);
                    intent.setData(data);
                    startActivity(intent);
                    break;

                //音声再生
                case AppConstants.LINK_SOUND:
                    // Two candidate locations for the sound file, one in the cache area and one in
                    // the book body; FileCache opens a descriptor from them using the device key.
                    String mpCachePath = this.mStorage.getCacheSystemPath(link.getUrl());
                    String mpBodyMPPath = this.mStorage.getBodySystemPath(this.mBookId, this.mBookCsid, link.getUrl());
                    try {
                        // Any current clip is stopped and released first so two clips never play
                        // at once. A failure while stopping is ignored so the new clip can still
                        // load.
                        if (mMP != null && mMP.isPlaying())
                            mMP.stop();
                        if (mMP != null)
                            mMP.release();
                    } catch (Exception e) {
                        // 何もしない
                    }
                    try {
                        // Pauses the other media player through Util before the new clip is
                        // loaded.
                        Util.pauseMediaPlayer();
                        mMP = new MediaPlayer();
                        FileDescriptor fd = FileCache.getFileDescriptor(mpCachePath,
                                mpBodyMPPath, mKey);
                        mMP.setDataSource(fd);
                        // The clip starts only in normal ringer mode; in silent or vibrate mode it
                        // is prepared but never started.
                        mMP.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            public void onPrepared(MediaPlayer mp) {
                                int ringerMode = BaseViewerActivity.mAudioMgr.getRingerMode();
                                // A player that is already playing is rewound to the start.
                                if (mp.isPlaying()) {
                                    mp.seekTo(0);
                                }
                                switch (ringerMode) {
                                    case AudioManager.RINGER_MODE_NORMAL:
                                        mp.start();
                                        break;
                                    case AudioManager.RINGER_MODE_SILENT:
                                        break;
                                    case AudioManager.RINGER_MODE_VIBRATE:
                                        break;

                                }
                            }
                        });
                        // When a clip ends, the shared player is released and cleared, and the
                        // other media player is resumed through Util.
                        mMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                                mPaused = false;
                                mp.release();
                                mMP = null;

                                Util.resumeMediaPlayer();
                            }
                        });
                        mMP.prepare();
                    } catch (Exception e) {
                        // Any failure while loading the clip is only printed; no playback starts
                        // and no message is shown.
                        e.printStackTrace();
                    }
                    break;

                //メール起動
                case AppConstants.LINK_MAIL:
                    // The URL is used as the SENDTO data, so it is expected to be a "mailto:" URI.
                    Intent e_intent = new Intent();
                    e_intent.setAction(Intent.ACTION_SENDTO);
                    e_intent.setData(Uri.parse(link.getUrl()));
                    startActivity(e_intent);
                    break;

                //電話アプリ起動
                case AppConstants.LINK_TEL:
                    // ACTION_DIAL opens the dialer with the number filled in; it does not place
                    // the call.
                    Intent i_intent = new Intent();
                    i_intent.setAction(Intent.ACTION_DIAL);
                    i_intent.setData(Uri.parse(link.getUrl()));
                    startActivity(i_intent);
                    break;

                //動画再生
                case AppConstants.LINK_VIDEO:
                    final String videoUrl = link.getUrl();
                    final int videoPageNo = link.getPage();
                    // The video's path on the SD card is computed first; existence is then checked
                    // on the converted file name that FileCache derives from it.
                    String videoFilePath = this.mStorage.getSDCardMoviePath(this.mBookId, this.mBookCsid, videoUrl);
                    String NewVideopath = FileCache.replaceSystemFileName(videoFilePath);

                    if (!FileCache.isExists(NewVideopath)) {
                        showDownloadingNowContentsNotUseDialog();
                    } else if (FileCache.isExists(NewVideopath)) {
                        // In page-link mode the video's page and path are returned to the caller
                        // with RESULT_RETURN_FROM_LINK_VIDEO_FINISH and this screen closes.
                        if (isPageLink) {
                            Intent Video_intent = new Intent();
                            Video_intent.putExtra(AppConstants.EXTRA_VIDEO_PAGE_NO, videoPageNo);
                            Video_intent.putExtra(AppConstants.EXTRA_VIDEO_FILE_PATH, videoFilePath);
                            this.setResult(AppConstants.RESULT_RETURN_FROM_LINK_VIDEO_FINISH, Video_intent);
                            finish();
                        } else {
                            // 再生中MediaPlayerを解放
                            if (mMP != null) {
                                // The shared sound player is released and cleared before the video
                                // player starts.
                                mMP.release();
                                mMP = null;
                                mPaused = false;
                            }
                            Intent Video_intent = new Intent(this, VideoPlayerActivity.class);
                            Video_intent.putExtra(AppConstants.EXTRA_PAGE_NO, videoPageNo);
                            Video_intent.putExtra(AppConstants.EXTRA_VIDEO_FILE_PATH, videoFilePath);
                            Video_intent.putExtra(AppConstants.EXTRA_TOTAL, this.mPageCount);
                            Video_intent.putExtra(AppConstants.EXTRA_PRE_PAGE_NO, CurrentPageNo);
                            Video_intent.putExtra(AppConstants.EXTRA_IS_TO_RIGHT, mIsToRight);

                            Video_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Request code 0 sends the player's result to onActivityResult, which
                            // either rebuilds the list or passes page numbers back to the caller.
                            startActivityForResult(Video_intent, 0);
                        }

                    }
                    break;
                case AppConstants.LINK_MULTI:
                    final String multiUrl = link.getUrl();
                    final int multiPageNo = link.getPage();
                    String multiFilePath = this.mStorage.getSDCardMoviePath(this.mBookId, this.mBookCsid, multiUrl);

                    // Content that is not on the SD card yet shows the "still downloading" dialog.
                    if (!FileCache.multiIsExists(multiFilePath)) {
                        showDownloadingNowContentsNotUseDialog();
                    } else if (FileCache.multiIsExists(multiFilePath)) {
                        if (isNotBrowser(multiFilePath)) {
                            openMultiFile(CurrentPageNo, mPageNo, "file://" + multiFilePath, false);
                        } else {
                            Intent web_intent = new Intent(this, BrowserActivity.class);
                            web_intent.putExtra(AppConstants.EXTRA_PRE_PAGE_NO, CurrentPageNo);
                            web_intent.putExtra(AppConstants.EXTRA_PAGE_NO, multiPageNo);
                            web_intent.putExtra(AppConstants.EXTRA_URL, "file://" + multiFilePath);
                            //拡張子が.txt .textの場合
                            if (multiFilePath.toLowerCase().endsWith(".txt") || multiFilePath.toLowerCase().endsWith(".text")) {
                                web_intent.putExtra(AppConstants.EXTRA_IS_TXT_FILE, true);
                            }
                            web_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(web_intent);
                        }
                    }
                    break;
                case AppConstants.LINK_LOCAL_HTML5:
                    final String html5Url = link.getUrl();
                    final int html5PageNo = link.getPage();
                    String html5FilePath = mStorage.getSDCardMoviePath(mBookId, mBookCsid, html5Url);
                    // The folder name is the last path segment, e.g. "a/b/pkg" gives "pkg"; it is
                    // matched against folder names in the file list.
                    String foldername = html5FilePath.split("/")[html5FilePath.split("/").length - 1];

                    if (!isAllFileListFileDownload(mBookId, mBookCsid, foldername)) {
                        showDownloadingNowContentsNotUseDialog();
                    } else {
                        Intent web_intent = new Intent(this, BrowserActivity.class);
                        web_intent.putExtra(AppConstants.EXTRA_PRE_PAGE_NO, CurrentPageNo);
                        web_intent.putExtra(AppConstants.EXTRA_PAGE_NO, html5PageNo);
                        // The HTML5 content opens from its folder's index.html, and request code 0
                        // sends the browser's result to onActivityResult.
                        web_intent.putExtra(AppConstants.EXTRA_URL, "file://" + html5FilePath + "/" + "index.html");
                        web_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(web_intent, 0);
                    }
                    break;
                // Kinds not listed above do nothing.
                default:
                    break;
            }
        } catch (ActivityNotFoundException e) {
            // Any link whose intent has no installed handler ends here with a toast.
            Toast toast = Toast.makeText(this,
                    AppInfo.getString("util_viewer_toast_corresponding_apps_not_found_message"),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
