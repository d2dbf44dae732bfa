/*
 * Shows the settings screen and wires its footer buttons: home closes the screen, and the company
 * button opens BookRegisterTopActivity with a shop URL. The launch intent supplies a search word
 * in onCreate and a caller class name in initConfig. Both are forwarded as extras to
 * BookRegisterTopActivity. The layout and listeners are rebuilt through initConfig on every
 * onStart and onResume, and setFooter sizes the footer buttons for the given orientation.
 */
package com.ixrenex.ixrenex.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.ixrenex.ixrenex.R;
import com.ixrenex.ixrenex.constants.AppConstants;
import com.dalvivo.actibook.activity.ActiBookBaseActivity;

/**
 * Settings screen built on ActiBookBaseActivity; the config footer tab is shown as the selected
 * one.
 */
public class ConfigActivity extends ActiBookBaseActivity {

	public static final String CLASS_NAME = "ConfigActivity";
	private static Handler mHandler = new Handler();
	private static final boolean NONE_ALERT_FLAG = true;
	/**
	 * Caller class name from the "CalledClass" extra; it is passed on unchanged to the screens
	 * this activity starts.
	 */
	private String mCalledClassName;
	private SharedPreferences mSp;
	private RadioGroup radioGroup = null;
	/**
	 * Search word carried through this screen; it is set to "" in onCreate when the extra is
	 * absent, so it is never null when forwarded.
	 */
	private String mSearchWord = "";
	/**
	 * Launch intent, kept so initConfig can read the caller name on every rebuild.
	 */
	private Intent intent = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		intent = getIntent();

		mSearchWord = intent.getStringExtra("searchWord");
		// A missing "searchWord" extra falls back to an empty string, so later putExtra calls
		// never send null.
		if (mSearchWord == null) {
			mSearchWord = "";
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

		// The layout is rebuilt on every start, and onResume rebuilds it again, so any view
		// reference from an earlier run no longer points at displayed views.
		initConfig();
	}

	/**
	 * 設定画面初期化処理
	 */
	public void initConfig() {
		// Inflating comes first because every findViewById below needs the new hierarchy; the
		// caller name is read last, and the listeners read the field only when clicked.
		setContentView(R.layout.config);

		ImageView helplink = (ImageView) findViewById(R.id.helplink);
		helplink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ManualActivityのインテント作成
				Intent intent = new Intent(getApplicationContext(),
						ManualActivity.class);

				// インテントの発行
				startActivity(intent);
			}
		});

		// helplinkの配置位置を指定
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Margins come from string resources parsed with Integer.valueOf; a non-integer string
		// throws NumberFormatException here. The numbers go to setMargins unscaled, as pixels.
		lp.setMargins(
				Integer.valueOf(getString(R.string.helplink_margin_left)),
				Integer.valueOf(getString(R.string.helplink_margin_top)),
				Integer.valueOf(getString(R.string.helplink_margin_right)),
				Integer.valueOf(getString(R.string.helplink_margin_bottom)));
		helplink.setLayoutParams(lp);

		ImageView shedingView = (ImageView) findViewById(R.id.sheding_selected);
		ImageButton shedingButton = (ImageButton) findViewById(R.id.sheding);

		// The config tab shows its selected image and hides its button; INVISIBLE rather than GONE
		// keeps the button's space in the footer.
		shedingView.setVisibility(View.VISIBLE);
		shedingButton.setVisibility(View.INVISIBLE);

		// 本棚画面遷移ボタンを押下した時の処理
		setTranslationToBookShelfButtonClickEvent();
		// 最新コンテンツ一覧画面遷移ボタンを押下した時の処理
		setTranslationToLatestBookListButtonClickEvent();
		// カテゴリ別書籍一覧画面遷移ボタンを押下した時の処理
		setTranslationToCategoryBookListButtonClickEvent();
		// 会社別書籍一覧画面遷移ボタンを押下した時の処理
		setTranslationToCompanyNameBookListButtonClickEvent();
		// ＩＤ／パス書籍追加ボタンを押下した時の処理
		setTranslationToIdPassAddBookButtonClickEvent();

		// 呼び出し元クラス名を取得する
		mCalledClassName = intent.getStringExtra("CalledClass");

	} // initConfig

	/**
	 * ウェブ検索による書籍登録画面への遷移処理
	 */
	private void searchBooksOnWeb(String searchWord) {

		// Storing the word lets the company button forward the same search word later.
		mSearchWord = searchWord;

		// The target URL comes from a resource, and the title and caller go along with it as
		// extras.
		String url = getResources().getString(R.string.websearch_regist_url);
		Intent intent = new Intent(getApplicationContext(),
				BookRegisterTopActivity.class);
		intent.putExtra(AppConstants.EXTRA_URL, url);
		intent.putExtra(AppConstants.EXTRA_TITLE,
				getResources().getString(
						R.string.util_outer_label_websearch_regist_title));
		intent.putExtra("searchWord", searchWord);
		intent.putExtra("CalledClass", mCalledClassName);
		// Started for a result with request code 0, so this screen stays on the back stack
		// underneath.
		startActivityForResult(intent, 0);
	}

	/**
	 * フッター設定処理
	 */
	private void setFooter(Configuration newConfig) {
		// The 0 by 0 size is a placeholder; width and height are set below from resources before
		// the params are applied.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindow().getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		// Resource sizes are multiplied by scaledDensity and rounded by adding 0.5 before
		// truncation; for example 33 at scale 1.5 gives 49.5, plus 0.5, giving 50 pixels.
		float scale = dm.scaledDensity;

		// Only portrait and landscape are handled; any other orientation value leaves every footer
		// view unchanged.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			lp.width = (int) (Float.parseFloat(getResources().getString(
					R.string.footer_home_width_port))
					* scale + 0.5f);
			lp.height = (int) (Float.parseFloat(getResources().getString(
					R.string.footer_item_height_port))
					* scale + 0.5f);

			// The selected image and its button get the same params, so both occupy the same
			// centered box.
			ImageView iv = (ImageView) findViewById(R.id.home_selected);
			iv.setBackgroundResource(R.drawable.home_button_selected);
			ImageButton ib = (ImageButton) findViewById(R.id.home_button);
			ib.setBackgroundResource(R.xml.home);
			iv.setLayoutParams(lp);
			ib.setLayoutParams(lp);

			// 会社別一覧ボタンのサイズ調整
			lp = new RelativeLayout.LayoutParams(0, 0);
			// A new params object for each button pair keeps the pairs' sizes independent of each
			// other.
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			lp.width = (int) (Float.parseFloat(getResources().getString(
					R.string.footer_company_width_port))
					* scale + 0.5f);
			lp.height = (int) (Float.parseFloat(getResources().getString(
					R.string.footer_item_height_port))
					* scale + 0.5f);
			iv = (ImageView) findViewById(R.id.company_selected);
			iv.setBackgroundResource(R.drawable.latestbook_button_selected);
			ib = (ImageButton) findViewById(R.id.company);
			ib.setBackgroundResource(R.xml.company);
			iv.setLayoutParams(lp);
			ib.setLayoutParams(lp);

			// ＩＤ／パス登録ボタンのサイズ調整
			lp = new RelativeLayout.LayoutParams(0, 0);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			lp.width = (int) (Float.parseFloat(getResources().getString(
					R.string.footer_idpass_width_port))
					* scale + 0.5f);
			lp.height = (int) (Float.parseFloat(getResources().getString(
					R.string.footer_item_height_port))
					* scale + 0.5f);
			// The config tab pair is sized with the idpass width and given the config selected
			// image.
			iv = (ImageView) findViewById(R.id.sheding_selected);
			iv.setBackgroundResource(R.drawable.config_button_selected);
			ib = (ImageButton) findViewById(R.id.sheding);
			ib.setBackgroundResource(R.xml.idpass);
			iv.setLayoutParams(lp);
			ib.setLayoutParams(lp);
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// フッターボタンのサイズを調整
			lp.width = (int) (Float.parseFloat(getResources().getString(
					R.string.footer_home_width_land))
					* scale + 0.5f);
			// Landscape uses the _land width and height resources and the _land backgrounds, with
			// the same rounding as portrait.
			lp.height = (int) (Float.parseFloat(getResources().getString(
					R.string.footer_item_height_land))
					* scale + 0.5f);
			ImageView iv = (ImageView) findViewById(R.id.home_selected);
			iv.setBackgroundResource(R.drawable.home_button_selected_land);
			ImageButton ib = (ImageButton) findViewById(R.id.home_button);
			ib.setBackgroundResource(R.xml.home_land);
			iv.setLayoutParams(lp);
			ib.setLayoutParams(lp);

			lp = new RelativeLayout.LayoutParams(0, 0);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			lp.width = (int) (Float.parseFloat(getResources().getString(
					R.string.footer_company_width_land))
					* scale + 0.5f);
			lp.height = (int) (Float.parseFloat(getResources().getString(
					R.string.footer_item_height_land))
					* scale + 0.5f);
			iv = (ImageView) findViewById(R.id.company_selected);
			iv.setBackgroundResource(R.drawable.latestbook_button_selected);
			ib = (ImageButton) findViewById(R.id.company);
			ib.setBackgroundResource(R.xml.company_land);
			iv.setLayoutParams(lp);
			ib.setLayoutParams(lp);

			lp = new RelativeLayout.LayoutParams(0, 0);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			lp.width = (int) (Float.parseFloat(getResources().getString(
					R.string.footer_idpass_width_land))
					* scale + 0.5f);
			lp.height = (int) (Float.parseFloat(getResources().getString(
					R.string.footer_item_height_land))
					* scale + 0.5f);
			iv = (ImageView) findViewById(R.id.sheding_selected);
			iv.setBackgroundResource(R.drawable.config_button_selected_land);
			ib = (ImageButton) findViewById(R.id.sheding);
			ib.setBackgroundResource(R.xml.idpass_land);
			iv.setLayoutParams(lp);
			ib.setLayoutParams(lp);
		}
	}

	@Override
	public void onResume() {

		// initConfig runs again after onStart, so the content view and listeners are replaced once
		// more on each resume.
		super.onResume();
		initConfig();

		// Keeps the soft keyboard hidden whenever the screen resumes.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only the base class handles the change; setFooter is not called here.
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 本棚ボタン押下時イベント
	 */
	private void setTranslationToBookShelfButtonClickEvent() {
		// The home button is looked up as an ImageView, which is enough to attach a click
		// listener.
		ImageView listButton = (ImageView) findViewById(R.id.home_button);

		listButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing returns to whichever activity is below this one on the back stack.
				finish();
			}
		});
	} // setTranslationToBookShelfButtonClickEvent()

	/**
	 * 最新コンテンツ一覧ボタン押下時イベント
	 */
	private void setTranslationToLatestBookListButtonClickEvent() {
	} // setTranslationToLatestBookListButtonClickEvent()

	/**
	 * カテゴリ別一覧ボタン押下時イベント
	 */
	private void setTranslationToCategoryBookListButtonClickEvent() {
	} // setTranslationToCategoryBookListButtonClickEvent()

	/**
	 * 会社別一覧ボタン押下時イベント
	 */
	private void setTranslationToCompanyNameBookListButtonClickEvent() {
		ImageButton companyNameBookButton = (ImageButton) findViewById(R.id.company);

		companyNameBookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the registration screen on the shop URL with the company title.
				Intent intent = new Intent(getApplicationContext(),
						BookRegisterTopActivity.class);
				intent.putExtra(AppConstants.EXTRA_URL, getResources().getString(
						R.string.shop_url));
				intent.putExtra(AppConstants.EXTRA_TITLE,
						getResources()
								.getString(
										R.string.util_outer_label_companyname_regist_title));
				// Passes on the current search word and caller name so the next screen keeps the
				// same context.
				intent.putExtra("searchWord", mSearchWord);
				intent.putExtra("CalledClass", mCalledClassName);
				startActivity(intent);

				// Finishing right after starting the new screen removes settings from the back
				// stack.
				finish();
			}
		});
	} // setTranslationToCompanyNameBookListButtonClickEvent()

	/**
	 * ＩＤ／パス書籍追加ボタン押下時イベント
	 */
	private void setTranslationToIdPassAddBookButtonClickEvent() {

	} // setTranslationToIdPassAddBookButtonClickEvent()
}
