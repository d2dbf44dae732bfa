/*
 * Lists the book's index labels and returns the chosen page to the caller. Labels and page numbers
 * arrive in the intent as parallel arrays, together with the total page count. Picking a row sets
 * RESULT_OK with a zero-based page index and finishes, while the thumbnail button returns
 * RESULT_TRANSITION_TO_THUMBNAIL. The shared media player is paused on pause, unless the back key
 * was pressed, and resumed on resume.
 */
package com.dalvivo.actibook.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivo.actibook.activity.viewer.SlideViewerActivity;
import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.Util;

public class IndexListActivity extends ActiBookBaseActivity {
    /**
     * One-based page numbers, matched by position to the labels shown in the list.
     */
    private int[] indexes;
	private ImageView mThumbnailSelected;
	private ImageButton mThumbnailButton;
	private ImageView mIndexSelected;
	private ImageButton mIndexButton;
	/**
	 * -1 when the extra is absent; every row is then ignored, since no page is both at least 0 and
	 * at most -1.
	 */
	private int mPageCount = 0;
	static Boolean mIsBackKeyPushed = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppInfo.getLayoutIdentifier("index"));

		Intent intent = this.getIntent();
		String[] indexLabels = intent.getStringArrayExtra(AppConstants.EXTRA_INDEX_LABELS);
		indexes = intent.getIntArrayExtra(AppConstants.EXTRA_INDEX_PAGES);
		mPageCount = intent.getIntExtra(AppConstants.EXTRA_TOTAL, -1);

		mThumbnailSelected = (ImageView)findViewById(AppInfo.getIdIdentifier("thumb_selected"));
		mThumbnailButton = (ImageButton)findViewById(AppInfo.getIdIdentifier("ThumbnailButton"));
		mIndexSelected = (ImageView)findViewById(AppInfo.getIdIdentifier("index_selected"));
		mIndexButton = (ImageButton)findViewById(AppInfo.getIdIdentifier("IndexButton"));

		mIndexButton.setVisibility(View.INVISIBLE);
		mIndexSelected.setVisibility(View.VISIBLE);
		ListView listView = (ListView) findViewById(AppInfo.getIdIdentifier("ListView"));
		listView.setOnItemClickListener(new ClickEvent());
		listView.setScrollingCacheEnabled(false);
		// An empty index hides the list and shows the empty-text view instead.
		if(indexes.length==0) {
			TextView emptyTV = (TextView)findViewById(AppInfo.getIdIdentifier("empty"));
			listView.setVisibility(View.GONE);
			emptyTV.setVisibility(View.VISIBLE);
		}
		ArrayAdapter<String> adapter = new CustomAdapter(this, android.R.layout.simple_list_item_1, indexLabels);
		listView.setAdapter(adapter);

		setMenuClickEvent();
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
		// onKeyDown runs before onPause, so leaving by the back key keeps the player running.
		if(!mIsBackKeyPushed)
			Util.pauseMediaPlayer();
	}

    public class CustomAdapter extends ArrayAdapter<String> {

        public CustomAdapter(Context context, int textViewResourceIdm, String []objects) {
        	super(context, textViewResourceIdm, objects);
        }

    	@Override
        public View getView(int position, View convertView, ViewGroup parent) {
    		// Casting to TextView relies on simple_list_item_1, whose root view is a single
    		// TextView.
    		View view = super.getView(position, convertView, parent);
			TextView textView = (TextView)view;

    		// set text view attributes.
    		textView.setEllipsize(TextUtils.TruncateAt.END);
    		textView.setSingleLine(true);
    		textView.setTextColor(Color.rgb(50, 50, 50));

    		return view;
        }

    }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
   		if( keyCode == KeyEvent.KEYCODE_BACK ){
   			mIsBackKeyPushed = true;
   		}else{
   			mIsBackKeyPushed = false;
   		}
		return super.onKeyDown(keyCode, event);
    }

    public class ClickEvent implements AdapterView.OnItemClickListener{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Pages from 0 to mPageCount inclusive are accepted; others leave the screen open. For
			// example, page 5 of 20 sends index 4.
			if(indexes[position]<0||indexes[position]>mPageCount) {
			}else {
				Intent intent = new Intent(getApplicationContext(), SlideViewerActivity.class);
				intent.putExtra(AppConstants.EXTRA_INDEX, indexes[position]-1);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
    }
    /**
     * Only the thumbnail button gets a listener, because the index button was hidden in onCreate
     * as the current tab.
     */
    public void setMenuClickEvent() {
        mThumbnailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mThumbnailButton.setVisibility(View.GONE);
				mThumbnailSelected.setVisibility(View.VISIBLE);

				mIndexButton.setVisibility(View.VISIBLE);
				mIndexSelected.setVisibility(View.GONE);

				setResult(AppConstants.RESULT_TRANSITION_TO_THUMBNAIL);
				finish();
		}
    	});
    }


}
