/*
 * Stand-in for the fast-scroll library's FastScrollRecyclerView (com.l4digital.fastscroll), which no
 * registry here serves. While enabled, a drag along the right edge scrolls the list to the matching
 * position and draws the adapter's section text for it in a bubble; disabled, nothing shows.
 */
package com.l4digital.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FastScrollRecyclerView extends RecyclerView {

    private boolean mFastScrollEnabled = true;
    private boolean mDragging = false;
    private String mSection = null;
    private float mTouchY;
    private final float mEdgeWidth;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEdgeWidth = 32 * context.getResources().getDisplayMetrics().density;
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(24 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setFastScrollEnabled(boolean enabled) {
        mFastScrollEnabled = enabled;
        if (!enabled) {
            mDragging = false;
            mSection = null;
        }
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (mFastScrollEnabled && e.getActionMasked() == MotionEvent.ACTION_DOWN && e.getX() >= getWidth() - mEdgeWidth) {
            mDragging = true;
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!mDragging || !mFastScrollEnabled) {
            return super.onTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                scrollToTouch(e.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                mSection = null;
                invalidate();
                break;
        }
        return true;
    }

    private void scrollToTouch(float y) {
        Adapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        if (count == 0 || getHeight() == 0) {
            return;
        }
        mTouchY = Math.max(0, Math.min(y, getHeight()));
        int position = Math.min(count - 1, (int) (mTouchY / getHeight() * count));
        scrollToPosition(position);
        mSection = adapter instanceof FastScroller.SectionIndexer ? ((FastScroller.SectionIndexer) adapter).getSectionText(position) : null;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!mFastScrollEnabled) {
            return;
        }
        // the handle track along the right edge
        mPaint.setColor(Color.LTGRAY);
        canvas.drawRect(getWidth() - mEdgeWidth / 4, 0, getWidth(), getHeight(), mPaint);
        if (mDragging && !TextUtils.isEmpty(mSection)) {
            float radius = mPaint.getTextSize();
            float cx = getWidth() - mEdgeWidth - radius;
            float cy = Math.max(radius, Math.min(mTouchY, getHeight() - radius));
            // The bubble, text and track colours are fixed here, and the XML attributes given to
            // the constructor only reach RecyclerView. The fast-scroll library reads bubble,
            // handle and track colours from those attributes.
            mPaint.setColor(0xFFD81B60);
            canvas.drawCircle(cx, cy, radius, mPaint);
            mPaint.setColor(Color.WHITE);
            canvas.drawText(mSection, cx, cy - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
        }
    }
}
