/*
 * Image view that turns each bitmap it gets into a composed cover: the original offset onto a
 * larger transparent canvas, a vertically flipped strip of its bottom fading out below it, and a
 * blurred outer shadow. The four-argument setImageBitmap then layers status icons over that result
 * by chaining this class's create methods, each of which returns a new bitmap and recycles the one
 * passed in, so callers must not use an input after handing it over.
 */
package com.ixrenex.ixrenex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.ixrenex.ixrenex.R;
import com.ixrenex.ixrenex.activity.bookshelf.BookShelfActivity;

public class ReflectImageView extends ImageView {

	/**
	 * Added to both canvas width and height, and used as the top offset of the original.
	 */
	public static final int SHADOW_MARGIN = 40;
	/**
	 * Blur radius of the shadow and the left offset of the original.
	 */
	public static final int SHADOW_RADIUS = 15;
	/**
	 * Rows of flipped image shown below the original, and the space reserved for them.
	 */
	public static final int REFLECTION_HEIGHT = 30;
	/**
	 * Extra space between original and reflection; the canvas height does not include it, so a gap
	 * of g cuts g rows off the reflection's bottom.
	 */
	private int reflectionGap = 0;

	float mReflectHeightRatio = 1;

	/**
	 * Gradient ends for the reflection fade: opaque white to fully transparent, so the reflection
	 * goes from full opacity to none.
	 */
	private int mStartColor = Color.WHITE;
	private int mEndColor = 0x00FFFFFF;

	public ReflectImageView(Context context) {
		super(context);
	}

	public ReflectImageView(Context context, float reflectHeightRatio, int startColor) {
		super(context);
		mReflectHeightRatio = reflectHeightRatio;
		mStartColor = startColor;
	}

	public void setImageDrawable(Drawable drawable) {
		super.destroyDrawingCache();
		// Clearing the drawable first releases the old one before the new one is set.
		super.setImageDrawable(null);
		super.setImageDrawable(drawable);
	}

	public void setImageBitmap(Bitmap bitmap) {
		/* 元画像のメモリ破棄 */
		super.destroyDrawingCache();
		super.setImageDrawable(null);
		// Only the composed reflection bitmap is shown; the passed bitmap is recycled inside
		// createReflectBitmap.
		super.setImageBitmap(createReflectBitmap(bitmap));

	}

	public void setImageBitmap(Bitmap bitmap, boolean isNew, boolean isSelected,
			boolean isDownloadMode) {
		Bitmap reflect;
		if (!isNew) {
			// The new-icon overlay is applied when isNew is false.
			reflect = BookShelfActivity.createBmpWithNewIcon(createReflectBitmap(bitmap));
		} else {
			reflect = createReflectBitmap(bitmap);
		}
		if (isSelected) {
			reflect = createBitmapWithSelected(reflect);
		}
		// The no-cache mark is added only when neither in download mode nor selected, so it never
		// sits on top of the selected mark.
		if (!isDownloadMode && !isSelected) {
			reflect = createBitmapWithNoCache(reflect);
		}
		/* 元画像のメモリ破棄 */
		super.destroyDrawingCache();
		super.setImageDrawable(null);
		super.setImageBitmap(reflect);

	}

	public Bitmap createBitmapWithSelected(Bitmap originalImage) {
		System.gc();
		Bitmap selectedMark = BitmapFactory.decodeResource(getResources(), R.drawable.selected);

		Bitmap bitmapWithIcon = originalImage.copy(originalImage.getConfig(), true);
		Canvas cv = new Canvas(bitmapWithIcon);
		// 左下にアイコンを描画
		int iconWidth = selectedMark.getWidth();
		int iconHeight = selectedMark.getHeight();
		// The icon's bottom edge sits 5 pixels above the canvas bottom, at the left edge.
		int drawY = cv.getHeight() - iconHeight - 5;
		Rect src = new Rect(0, 0, iconWidth, iconHeight);
		Rect dst = new Rect(0, drawY, iconWidth, drawY + iconHeight);
		cv.drawBitmap(selectedMark, src, dst, null);
		selectedMark.recycle();
		originalImage.recycle();
		return bitmapWithIcon;
	}

	public Bitmap createBitmapWithNoCache(Bitmap originalImage) {
		System.gc();
		Bitmap bitmapNoCache = BitmapFactory.decodeResource(getResources(), R.drawable.nocache);

		Bitmap bitmapWithIcon = originalImage.copy(originalImage.getConfig(), true);
		Canvas cv = new Canvas(bitmapWithIcon);
		int iconWidth = bitmapNoCache.getWidth();
		int iconHeight = bitmapNoCache.getHeight();
		int drawY = cv.getHeight() - iconHeight - 5;
		Rect src = new Rect(0, 0, iconWidth, iconHeight);
		// The destination is 10 pixels smaller than the icon both ways, so the icon is scaled
		// down: a 40x40 icon on a 220-pixel-high canvas is drawn into x 0 to 30, y 135 to 165.
		Rect dst = new Rect(0, drawY, iconWidth - 10, drawY + iconHeight - 10);
		cv.drawBitmap(bitmapNoCache, src, dst, null);
		bitmapNoCache.recycle();
		originalImage.recycle();
		return bitmapWithIcon;
	}

	public Bitmap createReflectBitmap(Bitmap originalImage) {
		System.gc();
		final int width = originalImage.getWidth();
		final int height = originalImage.getHeight();

		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);

		Bitmap reflectionImage;
		Bitmap bitmapWithReflection;

		// With height 150 and width 100, the bottom 30 rows are flipped and the canvas is 140 by
		// 220; an image under 30 rows is flipped whole while 30 rows are still reserved.
		if (height - REFLECTION_HEIGHT >= 0) {
			reflectionImage = Bitmap.createBitmap(originalImage, 0, height - REFLECTION_HEIGHT, width,
					REFLECTION_HEIGHT, matrix, false);

			bitmapWithReflection = Bitmap.createBitmap(width + SHADOW_MARGIN, height
					+ REFLECTION_HEIGHT + SHADOW_MARGIN, Bitmap.Config.ARGB_8888);

		} else {
			reflectionImage = Bitmap.createBitmap(originalImage, 0, 0, width, height, matrix, false);

			bitmapWithReflection = Bitmap.createBitmap(width + SHADOW_MARGIN, height
					+ REFLECTION_HEIGHT + SHADOW_MARGIN, Bitmap.Config.ARGB_8888);
		}

		final int wholeHeight = bitmapWithReflection.getHeight();

		Paint shadowGaussian = new Paint();
		BlurMaskFilter blurFilter = new BlurMaskFilter(SHADOW_RADIUS, BlurMaskFilter.Blur.OUTER);
		shadowGaussian.setMaskFilter(blurFilter);
		shadowGaussian.setAlpha(125);

		Canvas canvas = new Canvas(bitmapWithReflection);
		canvas.drawBitmap(originalImage, SHADOW_RADIUS, SHADOW_MARGIN, null);

		originalImage.recycle();

		// The reflection starts right under the original, which occupies y 40 to height plus 40.
		canvas.drawBitmap(reflectionImage, SHADOW_RADIUS, height + SHADOW_MARGIN + reflectionGap,
				null);

		final Paint defaultPaint = new Paint();
		final LinearGradient shader = new LinearGradient(SHADOW_RADIUS, height + SHADOW_MARGIN,
				SHADOW_RADIUS, wholeHeight, mStartColor, mEndColor, Shader.TileMode.CLAMP);

		defaultPaint.setShader(shader);
		// DST_IN keeps the drawn pixels and scales their alpha by the gradient, fading the
		// reflection strip toward the bottom.
		defaultPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(SHADOW_RADIUS, height + SHADOW_MARGIN, width + SHADOW_RADIUS, wholeHeight,
				defaultPaint);
		// An OUTER blur paints only outside the rectangle, so the half-transparent shadow
		// surrounds the original without covering it.
		canvas.drawRect(SHADOW_RADIUS, SHADOW_MARGIN, width + SHADOW_RADIUS, height + SHADOW_MARGIN,
				shadowGaussian);

		reflectionImage.recycle();
		return bitmapWithReflection;
	}

	public void setGap(int gap) {
		reflectionGap = gap;
	}

	public int getGap() {
		return reflectionGap;
	}

}
