/*
 * Geometry and housekeeping for the page viewer: the number of HD tiles a page splits into, which
 * page a swipe leads to, the scale and translation that fit and centre a page or a landscape
 * spread on screen, the scrollable margins, and the clamping of a view matrix so the page stays on
 * screen. Scale is worked out first: getPostScale or getDefaultPostScale gives the factor, the
 * translate methods centre the content at that factor, and keepInsideDisplay clamps the matrix
 * against scrollable-area values taken at the same scale. It also deletes a no-cache book's cached
 * files while keeping its metadata files.
 */
package com.dalvivo.actibook.util;

import android.content.res.Configuration;
import android.graphics.Matrix;

import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.entity.Book;

import java.io.File;

public class ViewerUtil {

	/**
	 * HD画像の1ページあたりの分割数を取得します。
	 * Index 0 is the number of tiles along y (the tile name's y wraps at it) and index 1 the number
	 * along x, each being the HD page size over the tile size (div) rounded up. A book without HD
	 * images (no zoom HD folder, or no sizes) gives {0, 0}.
	 */
	public static int[] calculateHDImageCount(Book hdBook) {
		int[] result = new int[]{0, 0};
		if (hdBook == null || "".equals(hdBook.getZoomhdFolder())) {
			return result;
		}
		try {
			Float w = hdBook.getW();
			Float h = hdBook.getH();
			// The tile sizes arrive as strings; one that cannot be parsed throws
			// NumberFormatException, which is caught below and gives {0, 0}.
			float divW = Float.parseFloat(hdBook.getDivW());
			float divH = Float.parseFloat(hdBook.getDivH());
			// The test is written as !(x > 0) rather than x <= 0 so that NaN is rejected too; a
			// tile size of zero or less would give infinite or negative counts.
			if (w == null || h == null || !(divW > 0) || !(divH > 0)) {
				return result;
			}
			// Counts are rounded up so a partial tile at the edge is included. For example, h 2048
			// with divH 512 gives 4, while h 2050 gives ceil(4.004) = 5.
			result[0] = (int) Math.ceil(h / divH);
			result[1] = (int) Math.ceil(w / divW);
		} catch (NumberFormatException e) {
			result[0] = 0;
			result[1] = 0;
		}
		return result;
	}

	/***
	 * Noキャッシュの書籍のキャッシュを削除します。表紙とXMLは残します。
	 * @param storage
	 * @param bookId
	 * @param bookCsid
	 */
	public static void deleteCacheFileOfBookFromBookShelfForNoCache(Storage storage, String bookId, int bookCsid) {
		// Both the SD card directory and the body cache directory are cleaned with the same keep
		// list. Under the no-cache variant the penimage folder survives, and every other
		// subdirectory is removed.
		File sdCacheDir = new File(storage.getSDCardCacheDir(bookId, bookCsid));
		File bodyCacheDir = new File(storage.getBodyCacheDir(bookId, bookCsid));
		// Only these files directly under each directory are kept, namely the cover and the book's
		// XML files; everything else at the top level is deleted.
		Util.deleteFileDistinctSpecifiedFilesForNoCache(sdCacheDir, new String[]{"cover.png", "ibook.xml", "ibook_hd.xml",
																				 "link.xml", "pagelink.xml", "icontent.xml", "pages.xml", "filelist.xml"});
		Util.deleteFileDistinctSpecifiedFilesForNoCache(bodyCacheDir, new String[]{"cover.png", "ibook.xml", "ibook_hd.xml",
																				   "link.xml", "pagelink.xml", "icontent.xml", "pages.xml", "filelist.xml"});
	}

	/**
	 * 次ページ番号を取得します（1始まり）。
	 * Course 1 (left) goes back in right-to-left books and forward otherwise; course 0 (right) the
	 * opposite, as in BaseViewerActivity.isTurnable. A landscape spread moves two pages. The result
	 * stays within 1..pageCount.
	 */
	public static int getNextPageNo(int pageNo, int pageCount, int course, boolean isToRight, boolean isSpread, boolean isPortrait) {
		// Example: a landscape spread moves two pages at a time (page 5 goes to 7 or 3); portrait
		// always moves one page, even in a spread book.
		int step = (!isPortrait && isSpread) ? 2 : 1;
		// With isToRight true, course 1 gives isForward false (go back) and course 0 goes forward;
		// with isToRight false the two courses swap.
		boolean isForward = (course == 1) ? !isToRight : isToRight;
		int nextPageNo = isForward ? pageNo + step : pageNo - step;
		// The page is clamped rather than wrapped. Page 19 of 20 in a spread gives 21, which
		// becomes 20; going back from page 1 gives 0 or -1, which becomes 1.
		if (nextPageNo > pageCount) {
			nextPageNo = pageCount;
		}
		if (nextPageNo < 1) {
			nextPageNo = 1;
		}
		return nextPageNo;
	}

	/**
	 * 書籍を表示エリアに収める拡大率に倍率を掛けた値を取得します。
	 * In a landscape spread two pages stand side by side, so twice the width has to fit.
	 */
	public static float getPostScale(float displayW, float displayH, float bookW, float bookH, int orientation, float magnification, boolean isSpread) {
		// Example: on a 1280x800 display, a 600x800 page in a landscape spread has a content width
		// of 1200, so fit = min(1280/1200, 800/800) = 1.0.
		float contentW = isLandscapeSpread(orientation, isSpread) ? bookW * 2 : bookW;
		// The smaller ratio makes the whole content fit; the other axis is then left with a
		// margin.
		float fitScale = Math.min(displayW / contentW, displayH / bookH);
		// Magnification multiplies the fitted scale, so 1.0 is the fitted size and 2.0 is twice
		// that.
		return fitScale * magnification;
	}

	/**
	 * 書籍を横方向の中央に置くための移動量を取得します（見開きは2ページ分の幅）
	 */
	public static float getPostTranslateX(float displayW, float bookW, float postScale, int orientation, boolean isMinScale, boolean isSpread) {
		// The offset is half the leftover width, and it is negative once the content is wider than
		// the display; for example, display 800 and content 1000 give -100.
		float contentW = bookW * postScale;
		if (isLandscapeSpread(orientation, isSpread)) {
			contentW *= 2;
		}
		return (displayW - contentW) / 2;
	}

	/**
	 * 書籍を縦方向の中央に置くための移動量を取得します
	 */
	public static float getPostTranslateY(float displayH, float bookH, float postScale, int orientation, boolean isMinScale, boolean isSpread) {
		// Only one page height is ever on screen, so nothing is doubled here; for example, display
		// 800 and a page of 700 at scale 1 give 50.
		return (displayH - bookH * postScale) / 2;
	}

	/**
	 * 1ページ目のPostScaleを取得します（ズームレベル0、画面に収まる拡大率）
	 */
	public static float getDefaultPostScale(int bookH, int bookW, int pageSize, DisplayInfo displayInfo, int orientation, boolean isSpread) {
		// The page size is multiplied by pageSize before fitting, and the fit uses a magnification
		// of 1.0.
		return getPostScale(displayInfo.getWidthPixels(), displayInfo.getHeightPixels(),
				(float) bookW * pageSize, (float) bookH * pageSize, orientation, 1.0f, isSpread);
	}

	/**
	 * 1ページ目のTransXを取得します。
	 * No spread flag is passed here, so in landscape the width of two pages (a spread) is centred.
	 */
	public static float getDefaultTransX(int bookW, float defaultPostScale, int pageSize, DisplayInfo displayInfo, int orientation) {
		// Example: a page 600 wide with pageSize 1 and scale 1.0 in landscape gives contentW 1200,
		// which on a 1280 display leaves an offset of 40.
		float contentW = (float) bookW * pageSize * defaultPostScale;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			contentW *= 2;
		}
		return (displayInfo.getWidthPixels() - contentW) / 2;
	}

	/**
	 * 1ページ目のTransYを取得します
	 */
	public static float getDefaultTransY(int bookH, float defaultPostScale, int pageSize, DisplayInfo displayInfo, int orientation) {
		return (displayInfo.getHeightPixels() - (float) bookH * pageSize * defaultPostScale) / 2;
	}

	/**
	 * キャンバス移動のための移動幅を取得
	 */
	public static float getScrollableAreaWidth(DisplayInfo displayInfo, float bw, float scale) {
		// Delegating to PenUtil means the viewer and the pen canvas use one formula.
		return PenUtil.getScrollableAreaWidth(displayInfo, bw, scale);
	}

	/**
	 * キャンバス移動のための移動高さを取得
	 */
	public static float getScrollableAreaHeight(DisplayInfo displayInfo, float bh, float scale) {
		return PenUtil.getScrollableAreaHeight(displayInfo, bh, scale);
	}

	/**
	 * The y range comes before x, as in PenUtil.keepInsideDisplay, but without the pen menu margin.
	 * An oversized axis keeps the translation in [scrAr, 0], a smaller one in [0, scrAr]. At the
	 * minimum scale a smaller axis is centred (scrAr / 2).
	 */
	public static void keepInsideDisplay(Matrix matrix, float scrAr_y, float scrAr_x, boolean isImgW, boolean isImgH, boolean isMinScale) {
		// An oversized axis has a negative scrollable area, so the translation must stay within
		// [scrAr_x, 0]. For example, with scrAr_x -200, a transX of 30 moves to 0 and a transX of
		// -250 moves to -200.
		if (isImgW) {
			if (MatrixUtil.getTransX(matrix) > 0) {
				matrix.postTranslate(-MatrixUtil.getTransX(matrix), 0);
			}
			// The matrix is read again here because the postTranslate just above may have changed
			// it.
			if (MatrixUtil.getTransX(matrix) < scrAr_x) {
				matrix.postTranslate(scrAr_x - MatrixUtil.getTransX(matrix), 0);
			}
		} else if (isMinScale) {
			// At the minimum scale, narrower content snaps to the centre wherever it was; for
			// example, scrAr_x 100 gives transX 50.
			matrix.postTranslate(scrAr_x / 2 - MatrixUtil.getTransX(matrix), 0);
		} else {
			// Otherwise narrower content may slide between the left edge (0) and the right edge
			// (scrAr_x), but never past either.
			if (MatrixUtil.getTransX(matrix) < 0) {
				matrix.postTranslate(-MatrixUtil.getTransX(matrix), 0);
			}
			if (scrAr_x < MatrixUtil.getTransX(matrix)) {
				matrix.postTranslate(scrAr_x - MatrixUtil.getTransX(matrix), 0);
			}
		}
		// The vertical axis goes through the same three cases on its own, after the horizontal
		// one.
		if (isImgH) {
			if (MatrixUtil.getTransY(matrix) > 0) {
				matrix.postTranslate(0, -MatrixUtil.getTransY(matrix));
			}
			if (MatrixUtil.getTransY(matrix) < scrAr_y) {
				matrix.postTranslate(0, scrAr_y - MatrixUtil.getTransY(matrix));
			}
		} else if (isMinScale) {
			matrix.postTranslate(0, scrAr_y / 2 - MatrixUtil.getTransY(matrix));
		} else {
			if (MatrixUtil.getTransY(matrix) < 0) {
				matrix.postTranslate(0, -MatrixUtil.getTransY(matrix));
			}
			if (scrAr_y < MatrixUtil.getTransY(matrix)) {
				matrix.postTranslate(0, scrAr_y - MatrixUtil.getTransY(matrix));
			}
		}
	}

	/**
	 * 縦画面のスクロール可能な領域の幅を取得します
	 */
	public static float getPortraitScrollableAreaWidth(float displayW, float bookW, float scale) {
		// The result is the display width minus the scaled page width: a positive value is free
		// space, and a negative value is how far the page can scroll. For example, 800 - 1000 x
		// 1.0 = -200.
		return displayW - bookW * scale;
	}

	/**
	 * 横画面のスクロール可能な領域の幅を取得します（見開きは2ページ分の幅）
	 */
	public static float getLandscapeScrollableAreaWidth(float displayW, float bookW, float scale, int zoomLevel, boolean isSpread) {
		// A spread doubles the page width; for example, display 1280 with a page of 600 at scale
		// 1.2 gives 1280 - 1440 = -160.
		return displayW - bookW * scale * (isSpread ? 2 : 1);
	}

	/**
	 * 縦画面のスクロール可能な領域の高さを取得します
	 */
	public static float getPortraitScrollableAreaHeight(float displayH, float bookH, float scale) {
		return displayH - bookH * scale;
	}

	/**
	 * 横画面のスクロール可能な領域の高さを取得します
	 */
	public static float getLandscapeScrollableAreaHeight(float displayH, float bookH, float scale) {
		// This is the same formula as the portrait height, because only one page height is on
		// screen in either orientation.
		return displayH - bookH * scale;
	}

	private static boolean isLandscapeSpread(int orientation, boolean isSpread) {
		// Only a landscape spread shows two pages side by side; a spread book in portrait shows
		// one.
		return orientation == Configuration.ORIENTATION_LANDSCAPE && isSpread;
	}
}
