/*
 * Lets the user draw on one page and saves the drawing as that page's pen image. onCreate loads
 * the cached page and the earlier pen image, sizes mPenBitmap and redraws it. PaintView shows the
 * page with mPenBitmap scaled into the frame and turns drags into paths in pen-image coordinates.
 * Each finished path is stored in mStrokes together with a copy of its paint and drawn into
 * mPenBitmap, so undo and clear can rebuild the bitmap from mBaseBitmap plus the strokes that
 * remain. mIsChanged gates savePenImage, which runs on every pause and when the screen is left.
 */
package com.dalvivo.actibook.activity.paint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.actibook.util.PNGFileCache;
import com.dalvivo.actibook.util.PenUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.Util;

import java.io.File;
import java.util.ArrayList;

/**
 * ペイント画面
 * <p>
 * Draws with a line or a marker (thin or big) over the cached image of one page, erases, undoes
 * and clears. The drawing is the page's pen image: Storage.getCachePenPath(page) written with
 * PNGFileCache (encrypted under external storage), at the book size the viewer put in AppInfo, so
 * the viewer stretches it over the page. It is saved when the screen is left (and on every pause,
 * so a rotation keeps it); the viewer gets result 1005 and shows the page again.
 */
public class PaintActivity extends ActiBookBaseActivity {

    private static final String TAG = "PaintActivity";

    // Widths as parts of the page width, so a stroke looks the same on any page resolution.
    private static final float THIN_LINE_WIDTH_RATIO = 1f / 300;
    private static final float BIG_LINE_WIDTH_RATIO = 1f / 100;
    private static final float THIN_MARKER_WIDTH_RATIO = 1f / 50;
    private static final float BIG_MARKER_WIDTH_RATIO = 1f / 25;
    private static final float ERASER_WIDTH_RATIO = 1f / 30;

    private static final int LINE_COLOR = Color.RED;
    // Half transparent, so the page shows through the marker.
    private static final int MARKER_COLOR = 0x80FFFF00;

    private static final int MODE_PEN = 0;
    private static final int MODE_ERASER = 1;

    private int mPageNum;
    private String mKey;
    private Storage mStorage;

    /** The cached page image (background); null when it is not in the cache. */
    private Bitmap mPageBitmap;
    /** The pen image saved before; null when there was none or after "clear". */
    private Bitmap mBaseBitmap;
    /** The pen image being edited: mBaseBitmap plus every stroke of mStrokes. */
    private Bitmap mPenBitmap;
    private ArrayList<Stroke> mStrokes = new ArrayList<Stroke>();
    /**
     * Set by any stroke, undo or clear; savePenImage writes only when it is set, and then clears
     * it.
     */
    private boolean mIsChanged = false;

    private int mMode = MODE_PEN;
    private Paint mPenPaint;
    private Paint mEraserPaint;

    private PaintView mPaintView;
    private View mPenButton;
    private View mPenSelectedButton;
    private View mEraserButton;
    private View mEraserSelectedButton;
    private View mUndoButton;
    private View mPenMenu;
    private View mEraserMenu;
    private View mStrokeMenu;
    private View mStrokeWidthButton;
    private View mSelectedStrokeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Page numbers are 1-based; page 1 is used when the extra is missing.
        mPageNum = intent.getIntExtra(AppConstants.EXTRA_PAGE_NUMBER, 1);
        boolean isDrm = intent.getBooleanExtra(AppConstants.EXTRA_IS_DRM, false);
        // The Storage constructor also sets AppInfo's resources and package for the lookups below.
        mStorage = new Storage(this, intent.getStringExtra(AppConstants.EXTRA_BOOK_PATH));
        mKey = Util.getDeviceId(this);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The page image is read with the DRM flag; the pen image is read with the device key
        // only.
        mPageBitmap = JPEGFileCache.getImage(mStorage.getCachePagePath(mPageNum), opt, mKey, isDrm);
        mBaseBitmap = PNGFileCache.getImage(mStorage.getCachePenPath(mPageNum), opt, mKey);

        int penW = AppInfo.getBookWi();
        int penH = AppInfo.getBookHi();
        // Falls back to the page image's size when AppInfo holds no book size.
        if ((penW <= 0 || penH <= 0) && mPageBitmap != null) {
            // AppInfo is empty when the process was restarted on this screen.
            penW = mPageBitmap.getWidth();
            penH = mPageBitmap.getHeight();
        }
        // ARGB_8888, so the pen image stays transparent wherever nothing is drawn.
        mPenBitmap = Bitmap.createBitmap(penW, penH, Bitmap.Config.ARGB_8888);
        // Fills mPenBitmap with the earlier pen image before any stroke exists.
        redrawPenBitmap();

        mEraserPaint = new Paint();
        mEraserPaint.setAntiAlias(true);
        // CLEAR mode makes every pixel under the eraser path fully transparent, whatever the paint
        // colour.
        mEraserPaint.setColor(Color.TRANSPARENT);
        mEraserPaint.setStyle(Paint.Style.STROKE);
        mEraserPaint.setStrokeCap(Paint.Cap.ROUND);
        mEraserPaint.setStrokeJoin(Paint.Join.ROUND);
        // Sized from the pen image width, like the pen widths, so the eraser scales with the page.
        mEraserPaint.setStrokeWidth(penW * ERASER_WIDTH_RATIO);
        mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mPenPaint = new Paint();
        mPenPaint.setAntiAlias(true);
        mPenPaint.setStyle(Paint.Style.STROKE);
        mPenPaint.setStrokeCap(Paint.Cap.ROUND);
        mPenPaint.setStrokeJoin(Paint.Join.ROUND);

        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Separate landscape and portrait layouts; initViews then looks up its views by the same
        // ids in either one.
        setContentView(AppInfo.getLayoutIdentifier(isLandscape ? "pen" : "pen_portrait"));
        initViews();
    }

    private void initViews() {
        FrameLayout frame = (FrameLayout) findViewById(AppInfo.getIdIdentifier("Frame"));
        mPaintView = new PaintView(this);
        // Index 0, so the stroke menu inside the frame stays above the page.
        frame.addView(mPaintView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mPenButton = findViewById(AppInfo.getIdIdentifier("btnPen"));
        mPenSelectedButton = findViewById(AppInfo.getIdIdentifier("btnPen_selected"));
        mEraserButton = findViewById(AppInfo.getIdIdentifier("btnEraser"));
        mEraserSelectedButton = findViewById(AppInfo.getIdIdentifier("btnEraser_selected"));
        mUndoButton = findViewById(AppInfo.getIdIdentifier("btnUndo"));
        mPenMenu = findViewById(AppInfo.getIdIdentifier("penMenu"));
        mEraserMenu = findViewById(AppInfo.getIdIdentifier("eraserMenu"));
        mStrokeMenu = findViewById(AppInfo.getIdIdentifier("StrokeMenu"));
        mStrokeWidthButton = findViewById(AppInfo.getIdIdentifier("btnStrokeWidth"));

        findViewById(AppInfo.getIdIdentifier("btnRelease")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishPaint();
            }
        });
        mPenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(MODE_PEN);
            }
        });
        mEraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(MODE_ERASER);
            }
        });
        mUndoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undo();
            }
        });
        mStrokeWidthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The width button toggles the stroke menu open and shut.
                mStrokeMenu.setVisibility(mStrokeMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        findViewById(AppInfo.getIdIdentifier("btnAllDelete")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllDeleteDialog();
            }
        });
        setStrokeButton("thinLine", "paint_thin_line", LINE_COLOR, THIN_LINE_WIDTH_RATIO);
        setStrokeButton("bigLine", "paint_big_line", LINE_COLOR, BIG_LINE_WIDTH_RATIO);
        setStrokeButton("thinMarker", "paint_thin_marker", MARKER_COLOR, THIN_MARKER_WIDTH_RATIO);
        setStrokeButton("bigMarker", "paint_big_marker", MARKER_COLOR, BIG_MARKER_WIDTH_RATIO);

        // The thin line is the starting pen. This must run after mPenPaint and mPenBitmap exist,
        // because selectStroke sets the width from the pen image.
        selectStroke(findViewById(AppInfo.getIdIdentifier("thinLine")), "paint_thin_line", LINE_COLOR, THIN_LINE_WIDTH_RATIO);
        setMode(MODE_PEN);
        mStrokeMenu.setVisibility(View.GONE);
        // Undo stays off until a stroke is added, because the earlier pen image cannot be undone.
        mUndoButton.setEnabled(false);
    }

    private void setStrokeButton(String idName, final String drawableName, final int color, final float widthRatio) {
        View button = findViewById(AppInfo.getIdIdentifier(idName));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStroke(v, drawableName, color, widthRatio);
                // Picking a width closes the menu and switches back to the pen, even from eraser
                // mode.
                mStrokeMenu.setVisibility(View.GONE);
                setMode(MODE_PEN);
            }
        });
    }

    /**
     * Sets the pen to a line or marker and width; the width button shows the choice.
     */
    private void selectStroke(View button, String drawableName, int color, float widthRatio) {
        // Only one stroke button is shown as selected at a time.
        if (mSelectedStrokeButton != null) {
            mSelectedStrokeButton.setSelected(false);
        }
        mSelectedStrokeButton = button;
        button.setSelected(true);
        mStrokeWidthButton.setBackgroundResource(AppInfo.getDrawableIdentifier(drawableName));
        mPenPaint.setColor(color);
        // For example, pen width 1200 and ratio 1/100 give a 12 px stroke.
        mPenPaint.setStrokeWidth(mPenBitmap.getWidth() * widthRatio);
    }

    private void setMode(int mode) {
        mMode = mode;
        boolean isPen = (mode == MODE_PEN);
        // Each tool has an idle and a selected button: the active tool shows only its selected
        // one, and its options menu replaces the other tool's.
        mPenButton.setVisibility(isPen ? View.GONE : View.VISIBLE);
        mPenSelectedButton.setVisibility(isPen ? View.VISIBLE : View.GONE);
        mEraserButton.setVisibility(isPen ? View.VISIBLE : View.GONE);
        mEraserSelectedButton.setVisibility(isPen ? View.GONE : View.VISIBLE);
        mPenMenu.setVisibility(isPen ? View.VISIBLE : View.GONE);
        mEraserMenu.setVisibility(isPen ? View.GONE : View.VISIBLE);
        if (!isPen) {
            mStrokeMenu.setVisibility(View.GONE);
        }
    }

    private Paint getCurrentPaint() {
        // Both the live path in PaintView and addStroke take their paint from here, so the mode
        // decides what a drag does.
        return (mMode == MODE_ERASER) ? mEraserPaint : mPenPaint;
    }

    private void addStroke(Path path) {
        // The paint is copied, so later changes to mPenPaint's colour or width leave stored
        // strokes as they were drawn.
        Paint paint = PenUtil.cloneCurrentPaint(getCurrentPaint());
        paint.setAntiAlias(true);
        mStrokes.add(new Stroke(path, paint));
        // Draws only the new path on top, instead of redrawing everything.
        new Canvas(mPenBitmap).drawPath(path, paint);
        mIsChanged = true;
        mUndoButton.setEnabled(true);
    }

    private void undo() {
        if (mStrokes.isEmpty()) {
            return;
        }
        // Only strokes from this session can be undone; the earlier pen image in mBaseBitmap
        // stays.
        mStrokes.remove(mStrokes.size() - 1);
        // A full redraw is needed because pixels cleared by a removed eraser stroke must come back
        // from the base image and the earlier strokes.
        redrawPenBitmap();
        mIsChanged = true;
        mUndoButton.setEnabled(!mStrokes.isEmpty());
        mPaintView.invalidate();
    }

    private void showAllDeleteDialog() {
        // Clearing asks first, because it cannot be undone.
        new AlertDialog.Builder(this)
                .setMessage(AppInfo.getString("viewer_alert_paint_delete_message"))
                .setPositiveButton(AppInfo.getString("util_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        allDelete();
                    }
                })
                .setNegativeButton(AppInfo.getString("util_cancel"), null)
                .show();
    }

    private void allDelete() {
        mStrokes.clear();
        // Clearing also drops the earlier pen image, so undo cannot bring it back and savePenImage
        // will remove the file.
        if (mBaseBitmap != null) {
            mBaseBitmap.recycle();
            mBaseBitmap = null;
        }
        redrawPenBitmap();
        mIsChanged = true;
        mUndoButton.setEnabled(false);
        mPaintView.invalidate();
    }

    /**
     * Draws the saved pen image and then every stroke, in order, into mPenBitmap.
     */
    private void redrawPenBitmap() {
        mPenBitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(mPenBitmap);
        if (mBaseBitmap != null) {
            // Scaled to the full pen size, so a saved image of a different size still covers the
            // whole page.
            canvas.drawBitmap(mBaseBitmap, null, new Rect(0, 0, mPenBitmap.getWidth(), mPenBitmap.getHeight()), null);
        }
        for (Stroke stroke : mStrokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
    }

    /**
     * Writes the pen image where the viewer reads it; with nothing left on the page the file is
     * removed.
     */
    private void savePenImage() {
        // A second call after finishPaint, from onPause, finds nothing changed and writes nothing.
        if (!mIsChanged) {
            return;
        }
        String penPath = mStorage.getCachePenPath(mPageNum);
        // mBaseBitmap is null only when there was no earlier image or after a clear; with no
        // strokes as well, nothing is left to save.
        if (mBaseBitmap == null && mStrokes.isEmpty()) {
            new File(penPath).delete();
        } else {
            PNGFileCache.saveImage(penPath, mPenBitmap, mKey);
        }
        Log.d(TAG, "pen image saved:" + penPath);
        mIsChanged = false;
    }

    private void finishPaint() {
        // Saved before the result is set, so the viewer finds the new file when it shows the page
        // again.
        savePenImage();
        setResult(AppConstants.RESULT_RETURN_FROM_PEN);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back saves and returns the same result as the release button, instead of the default
            // finish.
            finishPaint();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Saved before the superclass pause, so a rotation or a switch to another app keeps the
        // drawing.
        savePenImage();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // All three bitmaps are freed here; mPenBitmap is never null after onCreate.
        super.onDestroy();
        if (mPageBitmap != null) {
            mPageBitmap.recycle();
            mPageBitmap = null;
        }
        if (mBaseBitmap != null) {
            mBaseBitmap.recycle();
            mBaseBitmap = null;
        }
        mPenBitmap.recycle();
    }

    private static class Stroke {
        /**
         * The path object itself is stored, and PaintView drops its own reference after handing it
         * over.
         */
        final Path path;
        final Paint paint;

        Stroke(Path path, Paint paint) {
            this.path = path;
            this.paint = paint;
        }
    }

    /**
     * Shows the page with the pen image fitted into the frame and turns one-finger drags into
     * strokes (in pen-image coordinates).
     */
    private class PaintView extends View {

        private Matrix mMatrix = new Matrix();
        private Matrix mInverse = new Matrix();
        private RectF mPageRect;
        private Paint mBlankPaint = new Paint();
        private Path mPath;
        private float mLastX;
        private float mLastY;

        PaintView(Context context) {
            super(context);
            // The view works in pen-image coordinates, and this rectangle covers the whole pen
            // image.
            mPageRect = new RectF(0, 0, mPenBitmap.getWidth(), mPenBitmap.getHeight());
            mBlankPaint.setColor(Color.WHITE);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Fits the page inside the view and centres it. For example, a 1080x1600 view and a
            // 1200x1600 pen image give scale 0.9, a 1080x1440 page and an 80 px gap above and
            // below.
            float scale = Math.min(w / mPageRect.width(), h / mPageRect.height());
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate((w - mPageRect.width() * scale) / 2, (h - mPageRect.height() * scale) / 2);
            // The inverse maps touches back into pen-image coordinates in onTouchEvent.
            mMatrix.invert(mInverse);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.concat(mMatrix);
            if (mPageBitmap != null) {
                // The page image is stretched over the pen image's rectangle, the same way the
                // viewer stretches the pen image over the page.
                canvas.drawBitmap(mPageBitmap, null, mPageRect, null);
            } else {
                canvas.drawRect(mPageRect, mBlankPaint);
            }
            // A layer of its own, so the eraser clears only the pen image, not the page.
            int layer = canvas.saveLayer(mPageRect, null, Canvas.ALL_SAVE_FLAG);
            // Drawn at its own size, which matches mPageRect.
            canvas.drawBitmap(mPenBitmap, 0, 0, null);
            if (mPath != null) {
                // The stroke in progress is shown with the current paint; it reaches mPenBitmap
                // only on ACTION_UP.
                canvas.drawPath(mPath, getCurrentPaint());
            }
            canvas.restoreToCount(layer);
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float[] point = { event.getX(), event.getY() };
            // Touch points are mapped into pen-image coordinates, so paths and stroke widths are
            // stored at the pen image's scale.
            mInverse.mapPoints(point);
            float x = point[0];
            float y = point[1];

            // The mask strips the pointer index, so a second finger's down and up events fall into
            // default and are ignored.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Touching the page closes the stroke menu.
                mStrokeMenu.setVisibility(View.GONE);
                mPath = new Path();
                mPath.moveTo(x, y);
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPath != null) {
                    // Curves to the midpoint of the last and new points, using the last point as
                    // the control point, which smooths the line.
                    mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
                    mLastX = x;
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mPath != null) {
                    // Ends the path exactly at the lift point, which the last quadTo stopped short
                    // of.
                    mPath.lineTo(x, y);
                    addStroke(mPath);
                    // Cleared after handing over, so later touches never change the stored path.
                    mPath = null;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is dropped without becoming a stroke.
                mPath = null;
                break;
            default:
                break;
            }
            // Redraws after every event, so the stroke follows the finger.
            invalidate();
            return true;
        }
    }
}
