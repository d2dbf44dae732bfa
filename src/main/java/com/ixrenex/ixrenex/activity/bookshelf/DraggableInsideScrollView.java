/*
 * A scroll view that lets its children keep every touch and scrolls only on the events handed to
 * it, inserting a down event when a gesture began elsewhere. mIsTouchStarted tracks, for each
 * gesture, whether the scroll has seen a down: onInterceptTouchEvent clears it on every new down,
 * and onTouchEvent sets it from either a real down or a synthesized one.
 */
package com.ixrenex.ixrenex.activity.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Vertical scroll view of the bookshelf whose book covers can be dragged. It never takes the
 * touch stream away from a cover: BookShelfActivity decides per gesture whether a cover is being
 * dragged (it then scrolls with scrollTo) or the shelf is being scrolled (it then passes the move
 * events on to onTouchEvent). Touches that start on the empty shelf reach onTouchEvent directly
 * and scroll as in any ScrollView.
 */
public class DraggableInsideScrollView extends ScrollView {

    /** True once onTouchEvent has seen the start of the current gesture. */
    private boolean mIsTouchStarted = false;

    public DraggableInsideScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A down passes through onInterceptTouchEvent before reaching a child, so every gesture
        // starts with the flag cleared.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 新しいタッチの開始
            mIsTouchStarted = false;
        }
        // The children (book covers) always keep the events.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mIsTouchStarted = true;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && !mIsTouchStarted) {
            // The gesture began on a cover, so the first move handed on by the activity starts the
            // scroll: a down at the same point gives the scroll its start position, in the same
            // coordinates as the moves that follow.
            MotionEvent down = MotionEvent.obtain(ev);
            // obtain copies the move's coordinates and time. The copy is recycled after use
            // because MotionEvents are pooled.
            down.setAction(MotionEvent.ACTION_DOWN);
            super.onTouchEvent(down);
            down.recycle();
            mIsTouchStarted = true;
        }
        // The move, or the original down, then goes through the normal ScrollView handling.
        return super.onTouchEvent(ev);
    }
}
