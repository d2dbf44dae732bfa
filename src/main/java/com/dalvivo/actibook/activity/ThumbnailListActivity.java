/*
 * Shows every page of the book as a thumbnail grid and returns the chosen page to the caller.
 * onCreate reads the book extras, sets the column count from the orientation and builds an
 * ImageAdapter for the grid. The adapter maps grid positions to pages, mirroring each row for
 * right-to-left books, and creates each cell only once. For each cell it queues a
 * ThumbnailPageBitmapDownloadTask on HttpDownloadManager, which hands the bitmap back through
 * thumbnailDownloaded. onDestroy clears the download queue and recycles every bitmap the adapter
 * received.
 */
package com.dalvivo.actibook.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvivo.actibook.activity.viewer.SlideViewerActivity;
import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.service.asynctask.ThumbnailPageBitmapDownloadTask;
import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.ThumbnailDownloadable;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.Util;

import java.util.ArrayList;

/**
 * Grid of the book's page thumbnails, read from the cache or downloaded. Choosing one returns its
 * zero-based page to the caller, as IndexListActivity does; the Index tab returns 1001.
 */
public class ThumbnailListActivity extends ActiBookBaseActivity {
	private String mBookUrl;
	private String mAuthorString;
	private boolean mIsDrm;
	private int mPageCount;
	private boolean mIsToRight;
	private int mColumns;
	private Storage mStorage;
	private String mKey;
	private HttpDownloadManager mDownloadManager;
	private ImageAdapter mAdapter;
	/**
	 * Static and shared: onKeyDown sets it for Back, and onPause then skips Util.pauseMediaPlayer.
	 */
	static Boolean mIsBackKeyPushed = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The Storage constructor also sets AppInfo's resources for the lookups below.
		mStorage = new Storage(this, intent.getStringExtra(AppConstants.EXTRA_BOOK_PATH));
		setContentView(AppInfo.getLayoutIdentifier("thumbnail"));

		mBookUrl = intent.getStringExtra(AppConstants.EXTRA_BOOK_URL);
		mAuthorString = intent.getStringExtra(AppConstants.EXTRA_AUTHOR_STRING);
		mIsDrm = intent.getBooleanExtra(AppConstants.EXTRA_IS_DRM, false);
		mPageCount = intent.getIntExtra(AppConstants.EXTRA_TOTAL, 0);
		// When true, the adapter pads the last row and fills each row from the right.
		mIsToRight = intent.getBooleanExtra(AppConstants.EXTRA_IS_TO_RIGHT, false);
		mKey = Util.getDeviceId(this);
		mDownloadManager = new HttpDownloadManager();

		View indexButton = findViewById(AppInfo.getIdIdentifier("IndexButton"));
		if (intent.getBooleanExtra(AppConstants.EXTRA_IS_INDEX_EXISTS, false)) {
			indexButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Result code 1001 with no data: the viewer opens the index instead.
					setResult(AppConstants.RESULT_TRANSITION_TO_INDEX);
					finish();
				}
			});
		} else {
			indexButton.setVisibility(View.GONE);
		}

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// The column counts come from string resources parsed as integers, so those strings
			// must hold a plain number.
			mColumns = Integer.parseInt(AppInfo.getString("book_thumbnail_colmus_landscape"));
		} else {
			mColumns = Integer.parseInt(AppInfo.getString("book_thumbnail_colmus_portrait"));
		}
		GridView grid = (GridView) findViewById(AppInfo.getIdIdentifier("PhoneImageGrid"));
		grid.setNumColumns(mColumns);
		mAdapter = new ImageAdapter(this);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int pageNo = mAdapter.getPageNo(position);
				// The blank cells that pad a right-to-left row have no page.
				if (pageNo > mPageCount) {
					return;
				}
				// SlideViewerActivity is only named in the Intent; nothing is started here,
				// because the Intent just carries the extra back through setResult.
				Intent result = new Intent(getApplicationContext(), SlideViewerActivity.class);
				// Sent as a zero-based page, so page 1 becomes index 0.
				result.putExtra(AppConstants.EXTRA_INDEX, pageNo - 1);
				setResult(Activity.RESULT_OK, result);
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		mIsBackKeyPushed = false;
		Util.resumeMediaPlayer();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!mIsBackKeyPushed)
			Util.pauseMediaPlayer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Queued downloads are dropped; one already running still reports to the adapter.
		mDownloadManager.deleteTasks();
		mDownloadManager.destroy();
		mAdapter.recycleBitmaps();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Any other key clears the flag, so only a Back press leaves the media player unpaused
			// in onPause.
			mIsBackKeyPushed = true;
		} else {
			mIsBackKeyPushed = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * One cell per grid position. A cell's thumbnail is fetched the first time the grid asks for
	 * it, and the cell is kept, so a late download still lands in the cell of its own page.
	 */
	public class ImageAdapter extends BaseAdapter implements ThumbnailDownloadable {
		private LayoutInflater mInflater;
		private View[] mCells;
		private ArrayList<Bitmap> mBitmaps = new ArrayList<Bitmap>();
		private BitmapFactory.Options mOpt = new BitmapFactory.Options();
		private int mImageWidth;
		private int mImageHeight;

		public ImageAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			// getCount already reads mPageCount, mColumns and mIsToRight, so the activity must set
			// all three before creating the adapter.
			mCells = new View[getCount()];
			// RGB_565 uses two bytes per pixel instead of four, halving thumbnail memory; the
			// thumbnails need no alpha.
			mOpt.inPreferredConfig = Bitmap.Config.RGB_565;
			// The cell size strings are in dp.
			float density = context.getResources().getDisplayMetrics().density;
			mImageWidth = (int) (Float.parseFloat(AppInfo.getString("book_thumbnail_img_width")) * density);
			mImageHeight = (int) (Float.parseFloat(AppInfo.getString("book_thumbnail_img_hight")) * density);
		}

		public int getCount() {
			// Right-to-left rows are mirrored, so the last row is padded to a whole row.
			if (mIsToRight) {
				// For example, 10 pages in 3 columns give (10 + 2) / 3 * 3 = 12 cells, two of them
				// blank.
				return (mPageCount + mColumns - 1) / mColumns * mColumns;
			}
			return mPageCount;
		}

		/**
		 * The 1-based page at a grid position. Right-to-left books fill each row from the right,
		 * e.g. with 3 columns the first row shows 3, 2, 1.
		 */
		public int getPageNo(int position) {
			if (!mIsToRight) {
				return position + 1;
			}
			// For example, with 3 columns, position 4 has row start 3 and mirrored column 2 - 1 =
			// 1, giving page 3 + 1 + 1 = 5. With 10 pages, positions 9, 10 and 11 map to pages 12,
			// 11 and 10, and pages 12 and 11 are the blank cells.
			return position / mColumns * mColumns + (mColumns - 1 - position % mColumns) + 1;
		}

		public Object getItem(int position) {
			return getPageNo(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored: each position keeps its own cell, so a cell is inflated and
			// its task queued only once, and the ImageView handed to the task stays tied to that
			// page.
			if (mCells[position] != null) {
				return mCells[position];
			}
			View cell = mInflater.inflate(AppInfo.getLayoutIdentifier("thumbnail_cell"), parent, false);
			mCells[position] = cell;
			int pageNo = getPageNo(position);
			if (pageNo > mPageCount) {
				// Blank cells stay in the grid as invisible placeholders, so the mirrored rows
				// stay aligned.
				cell.setVisibility(View.INVISIBLE);
				return cell;
			}

			ImageView image = (ImageView) cell.findViewById(AppInfo.getIdIdentifier("ImageView"));
			image.getLayoutParams().width = mImageWidth;
			image.getLayoutParams().height = mImageHeight;
			ProgressBar progressBar = (ProgressBar) cell.findViewById(AppInfo.getIdIdentifier("ProgressBar"));
			TextView pageNum = (TextView) cell.findViewById(AppInfo.getIdIdentifier("page_num_txt"));
			pageNum.setText(String.format(AppInfo.getString("util_viewer_label_page_number"), pageNo));

			// The task reads the cached thumbnail first and downloads only on a miss.
			ThumbnailPageBitmapDownloadTask task = new ThumbnailPageBitmapDownloadTask(this, image, mOpt,
					mStorage.getCacheThumbnailPath(pageNo), progressBar, mKey, mIsDrm);
			// The thumbnail URL is the book URL, then the thumbnail path string, then the page
			// number with ".jpg", then the author string.
			task.setUri(mBookUrl + AppInfo.getString("book_thumbnail_img") + pageNo + ".jpg" + mAuthorString);
			mDownloadManager.addTask(task);
			return cell;
		}

		public void thumbnailDownloaded(ImageView iView, Bitmap bit, ProgressBar pBar) {
			pBar.setVisibility(View.GONE);
			// A failed download leaves the empty cell background.
			if (bit != null) {
				iView.setImageBitmap(bit);
				// Kept so that recycleBitmaps can free them when the screen is destroyed.
				mBitmaps.add(bit);
			}
		}

		void recycleBitmaps() {
			for (Bitmap bit : mBitmaps) {
				// Bitmaps already recycled elsewhere are skipped.
				if (!bit.isRecycled()) {
					bit.recycle();
				}
			}
			mBitmaps.clear();
		}
	}
}
