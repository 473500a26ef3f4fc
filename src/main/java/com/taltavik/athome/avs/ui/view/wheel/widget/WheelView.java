/*
 * Draws up to five items of a WheelAdapter around currentItem and turns vertical drags into item
 * changes. onTouchEvent adds up finger movement in dragOffset, and each full itemHeight crossed
 * calls setCurrentItem, which clamps the index, redraws and tells the changed listener. onDraw
 * shifts the rows by the leftover dragOffset so the text follows the finger between steps. Without
 * an adapter the view draws nothing and takes no touches.
 */
package com.taltavik.athome.avs.ui.view.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.taltavik.athome.avs.ui.view.wheel.widget.adapters.WheelAdapter;

/**
 * A vertical wheel: the current item of its adapter in the middle, two neighbours above and
 * below. Dragging up by one item's height moves to the next item, dragging down to the previous
 * one; each change is told to the OnWheelChangedListener.
 */
public class WheelView extends View {
    private static final int VISIBLE_ITEMS = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fixed at construction as 36dp in pixels; it sets the row spacing, the drag distance for one
     * item step and the measured size.
     */
    private final float itemHeight;
    private WheelAdapter adapter;
    private int currentItem;
    private OnWheelChangedListener changedListener;
    private WheelScrollListener scrollListener;
    private float lastY;
    private float dragOffset;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        itemHeight = 36 * density;
        // The text is half the row height: at density 2, rows are 72 px and the text is 36 px.
        paint.setTextSize(18 * density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setViewAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public void setOnWheelChangedListener(OnWheelChangedListener listener) {
        changedListener = listener;
    }

    public void setOnWheelScrollListener(WheelScrollListener listener) {
        scrollListener = listener;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Moves to the item (kept within the adapter's range); tells the listener when it changes. */
    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        // Keeps the index in range: with 24 items, 30 becomes 23 and -2 becomes 0.
        index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
        // The same index gives no redraw and no callback, so the listener only hears real changes.
        if (index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        invalidate();
        if (changedListener != null) {
            changedListener.onWheelChanged(this, old, index);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 2 this asks for 144 px wide and 360 px tall (five rows); resolveSize lets the
        // parent's limits win.
        setMeasuredDimension(resolveSize((int) (2 * itemHeight), widthMeasureSpec),
                resolveSize((int) (VISIBLE_ITEMS * itemHeight), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter == null) {
            return;
        }
        float centerY = getHeight() / 2f;
        paint.setColor(adapter.getTextColor());
        // The two lines mark the selected band, one row high and centred on the view.
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, paint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, paint);
        // i runs from -2 to 2; rows before the first or after the last item are left blank.
        for (int i = -VISIBLE_ITEMS / 2; i <= VISIBLE_ITEMS / 2; i++) {
            int item = currentItem + i;
            if (item < 0 || item >= adapter.getItemsCount()) {
                continue;
            }
            paint.setAlpha(i == 0 ? 255 : 100);
            // Subtracting half of ascent plus descent centres the glyphs on the row instead of
            // sitting them on the baseline.
            float y = centerY + i * itemHeight + dragOffset - (paint.ascent() + paint.descent()) / 2;
            canvas.drawText(adapter.getItemText(item).toString(), getWidth() / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragOffset = 0;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (scrollListener != null) {
                    scrollListener.onScrollingStarted(this);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                // A drag down (positive offset) steps to earlier items, one itemHeight per step,
                // so one fast move can step several items: with itemHeight 72, an offset of 160
                // steps twice and leaves 16.
                while (dragOffset >= itemHeight && currentItem > 0) {
                    dragOffset -= itemHeight;
                    setCurrentItem(currentItem - 1);
                }
                while (dragOffset <= -itemHeight && currentItem < adapter.getItemsCount() - 1) {
                    dragOffset += itemHeight;
                    setCurrentItem(currentItem + 1);
                }
                // At the first or last item, a drag past the end is dropped so the rows cannot
                // slide beyond the list.
                if ((currentItem == 0 && dragOffset > 0)
                        || (currentItem == adapter.getItemsCount() - 1 && dragOffset < 0)) {
                    dragOffset = 0;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The leftover offset is dropped on release, so the wheel snaps straight back onto
                // the current item with no animation.
                dragOffset = 0;
                invalidate();
                if (scrollListener != null) {
                    scrollListener.onScrollingFinished(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
