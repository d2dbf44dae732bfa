/*
 * Reads single entries of an android.graphics.Matrix, namely the x scale and the x and y
 * translation, by copying out all of its values each time.
 */
package com.dalvivo.actibook.util;

import android.graphics.Matrix;

public class MatrixUtil {

	/**
	 * 拡大率を取得（X方向の拡大率。縦横は同じ倍率で拡大される）
	 */
	public static float getScale(Matrix matrix) {
		// getValues fills the 3x3 matrix in row-major order, so nine slots are needed.
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * X方向の移動量を取得
	 */
	public static float getTransX(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MTRANS_X];
	}

	/**
	 * Y方向の移動量を取得
	 */
	public static float getTransY(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MTRANS_Y];
	}
}
