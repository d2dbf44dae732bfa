/*
 * Supports panning a scaled page on the display. The scrollable-area methods give display size
 * minus scaled size, and the larger-than tests pick the clamping mode. keepInsideDisplay applies
 * both to a Matrix translation, and cloneCurrentPaint copies a Paint's stroke settings.
 */
package com.dalvivo.actibook.util;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.dalvivo.actibook.component.DisplayInfo;

public class PenUtil {

	/**
	 * scrAr_y comes before scrAr_x. A wider image clamps transX to [scrAr_x, 0], otherwise to [0,
	 * scrAr_x]: width 1080 and scaled image 1500 give scrAr_x = -420, so 50 becomes 0 and -500
	 * becomes -420. Vertically a 60-pixel margin applies: [scrAr_y-60, 60] or [60, scrAr_y-60]. If
	 * a range is inverted, the second check wins.
	 */
	public static void keepInsideDisplay(Matrix matrix, float scrAr_y, float scrAr_x,boolean isImgW, boolean isImgH) {

		float marginView = 60;

		Log.d("keep", "transX="+MatrixUtil.getTransX(matrix));
		Log.d("keep", "scrAr="+scrAr_x);
			if (isImgW) {
				if (MatrixUtil.getTransX(matrix) > 0) {
					matrix.postTranslate(-MatrixUtil.getTransX(matrix), 0);
				}
				if (MatrixUtil.getTransX(matrix) < scrAr_x) {
					matrix.postTranslate(scrAr_x-MatrixUtil.getTransX(matrix), 0);
				}
			} else {
				if (MatrixUtil.getTransX(matrix) < 0) {
					matrix.postTranslate(-MatrixUtil.getTransX(matrix), 0);
				}
				if (scrAr_x < MatrixUtil.getTransX(matrix)) {
					matrix.postTranslate(scrAr_x-MatrixUtil.getTransX(matrix), 0);
				}
			}
			if (isImgH) {
				if (marginView < MatrixUtil.getTransY(matrix)) {
					matrix.postTranslate(0, marginView-MatrixUtil.getTransY(matrix));
				}
				if (MatrixUtil.getTransY(matrix) < scrAr_y-marginView) {
					matrix.postTranslate(0, scrAr_y-marginView -MatrixUtil.getTransY(matrix));
				}
			} else {
				if (MatrixUtil.getTransY(matrix) < marginView) {
					matrix.postTranslate(0, marginView-MatrixUtil.getTransY(matrix));
				}
				if (scrAr_y - marginView < MatrixUtil.getTransY(matrix)) {
					matrix.postTranslate(0, scrAr_y-marginView -MatrixUtil.getTransY(matrix));
				}
			}
	}

	/**
	 * コピーした現在のペインを生成
	 */
	public static Paint cloneCurrentPaint(Paint p){
		Paint currentPaint = new Paint();
		currentPaint.setAlpha(p.getAlpha());
		currentPaint.setColor(p.getColor());
		// Dither is always on rather than copied, and only these properties carry over; everything
		// else keeps new-Paint defaults.
		currentPaint.setDither(true);
		currentPaint.setStrokeCap(p.getStrokeCap());
		currentPaint.setStrokeJoin(p.getStrokeJoin());
		currentPaint.setStrokeWidth(p.getStrokeWidth());
		currentPaint.setStyle(p.getStyle());
		currentPaint.setXfermode(p.getXfermode());
		return currentPaint;
	}

	/**
	 * キャンバス移動のための移動幅を取得
	 */
	public static float getScrollableAreaWidth(DisplayInfo displayInfo, float bw, Float scale){
		float tmpW = bw * scale;
		// Negative when the scaled page is wider than the display, e.g. 1080 - 1500 = -420; a null
		// scale throws on unboxing.
		return displayInfo.getWidthPixels() - tmpW;
	}

	/**
	 * キャンバス移動のための移動高さを取得
	 */
	public static float getScrollableAreaHeight(DisplayInfo displayInfo,float bh, Float scale){
	float tmpH = bh * scale;
	return displayInfo.getHeightPixels() - tmpH;
	}

	/**
	 * 拡大後の書籍の横幅 > 表示幅のときはtrueを返す
	 */
	public static boolean isImageWidthLargerThanDisplayWidth(DisplayInfo displayInfo,float bw, float scale){
		float tmpW = bw * scale;
		return (displayInfo.getWidthPixels() < tmpW)? true : false;
	}

	/**
	 * 拡大後の書籍の高さ > 表示高さのときはtrueを返す
	 */
	public static boolean isImageHeightLargerThanDisplayHeight(DisplayInfo displayInfo, float bh, float scale){
		float tmpH = bh * scale;
		return (displayInfo.getHeightPixels() < tmpH)? true : false;
	}

}
