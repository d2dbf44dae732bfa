package com.dalvivo.actibook.component;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * Snapshot of the display metrics taken when constructed. The setters overwrite the stored values
 * without re-reading the display.
 */
public class DisplayInfo {

    public static final float BASIS_DENSITY = 1.5f;
    public static final float HONEYCOMB_DENSITY = 1.0f;

    /** 密度 */
    private float mDensity;
    /** 密度DPI */
    private float mDensityDpi;
    /** スケールド密度 */
    private float mScaledDensity;
    /** 横ピクセル */
    private float mWidthPixels;
    /** 縦ピクセル */
    private float mHeightPixels;
    /** X軸DPI */
    private float mXDpi;
    /** Y軸DPI */
    private float mYDpi;
    /** ステータスバー高さ */
    private float mStatusBarHeight;


    /**
     * コンストラクタ
     *
     * @param activity
     * @param statusBarHeight ステータスバーHeight
     */
    public DisplayInfo(Activity activity,  float statusBarHeight) {
        DisplayMetrics displayMetrics = new DisplayMetrics();

        // Read once here. Later display changes show up only through the setters.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.mDensity = displayMetrics.density;
        // DisplayMetrics.densityDpi is an int and is widened to float.
        this.mDensityDpi = displayMetrics.densityDpi;
        this.mScaledDensity = displayMetrics.scaledDensity;
        this.mWidthPixels = displayMetrics.widthPixels;
        // Height excludes the status bar, e.g. 1920 minus 75 gives 1845.
        this.mHeightPixels = displayMetrics.heightPixels - statusBarHeight;
        this.mStatusBarHeight = statusBarHeight;
        this.mXDpi = displayMetrics.xdpi;
        this.mYDpi = displayMetrics.ydpi;

        Log.d("DisplayInfo", "statusbarHeight=" + statusBarHeight);
        Log.d("DisplayInfo", "density=" + mDensity);
        Log.d("DisplayInfo", "densityDpi=" + mDensityDpi);
        Log.d("DisplayInfo", "scaledDensity=" + mScaledDensity);
        Log.d("DisplayInfo", "widthPixels=" + mWidthPixels);
        Log.d("DisplayInfo", "heightPixels=" + mHeightPixels);
        Log.d("DisplayInfo", "xDpi=" + mXDpi);
        Log.d("DisplayInfo", "yDpi=" + mYDpi);
    }

    /**
     * @return mDensity
     */
    public float getDensity() {
        return mDensity;
    }

    /**
     * @return the mDensityDpi
     */
    public float getDensityDpi() {
        return mDensityDpi;
    }

    /**
     * @return the mScaledDensity
     */
    public float getScaledDensity() {
        return mScaledDensity;
    }

    /**
     * @return the mWidthPixels
     */
    public float getWidthPixels() {
        return mWidthPixels;
    }

    /**
     * @return the mHeightPixels
     */
    public float getHeightPixels() {
        return mHeightPixels;
    }

    /**
     * @return the mXDpi
     */
    public float getXDpi() {
        return mXDpi;
    }

    /**
     * @return the mYDpi
     */
    public float getYDpi() {
        return mYDpi;
    }

    /**
     * @param density the mDensity to set
     */
    public void setDensity(float density) {
        this.mDensity = density;
    }

    /**
     * @param densityDpi the mDensityDpi to set
     */
    public void setDensityDpi(float densityDpi) {
        this.mDensityDpi = densityDpi;
    }

    /**
     * @param scaledDensity the mScaledDensity to set
     */
    public void setScaledDensity(float scaledDensity) {
        this.mScaledDensity = scaledDensity;
    }

    /**
     * @param widthPixels the mWidthPixels to set
     */
    public void setWidthPixels(float widthPixels) {
        this.mWidthPixels = widthPixels;
    }

    /**
     * @param heightPixels the mHeightPixels to set
     */
    public void setHeightPixels(float heightPixels) {
        this.mHeightPixels = heightPixels;
    }

    /**
     * @param xDpi the mXDpi to set
     */
    public void setXDpi(float xDpi) {
        this.mXDpi = xDpi;
    }

    /**
     * @param yDpi the mYDpi to set
     */
    public void setYDpi(float yDpi) {
        this.mYDpi = yDpi;
    }

    /**
     * @return the mStatusBarHeight
     */
    public float getmStatusBarHeight() {
        return mStatusBarHeight;
    }

    /**
     * @param statusBarHeight the mStatusBarHeight to set
     */
    public void setmStatusBarHeight(float statusBarHeight) {
        this.mStatusBarHeight = statusBarHeight;
    }
}
