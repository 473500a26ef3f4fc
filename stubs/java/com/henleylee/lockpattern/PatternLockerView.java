/*
 * Stand-in for the henleylee LockPattern library's PatternLockerView (jcenter, retired): draws a
 * 3x3 grid of dots, follows the finger, links the dots it passes over and reports them to the
 * listener. The status colours the drawn dots: 0 normal, 1 check, 2 error.
 */
package com.henleylee.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PatternLockerView extends View {

    private static final int SIDE = 3;
    private static final int[] STATUS_COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFE53935};

    private final List<Cell> pattern = new ArrayList<Cell>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternChangedListener listener;
    private int status;
    private float fingerX = -1, fingerY = -1;

    public PatternLockerView(Context context) {
        this(context, null);
    }

    public PatternLockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(6);
    }

    public int getSide() {
        return SIDE;
    }

    public void setPatternStatus(int status) {
        this.status = status;
        invalidate();
    }

    public void setOnPatternChangedListener(OnPatternChangedListener listener) {
        this.listener = listener;
    }

    private float centerX(int column) {
        return (column + 0.5f) * getWidth() / SIDE;
    }

    private float centerY(int row) {
        return (row + 0.5f) * getHeight() / SIDE;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / (SIDE * 3f);
    }

    private Cell cellAt(float x, float y) {
        for (int row = 0; row < SIDE; row++) {
            for (int column = 0; column < SIDE; column++) {
                float dx = x - centerX(column), dy = y - centerY(row);
                if (dx * dx + dy * dy <= radius() * radius()) {
                    return new Cell(row, column);
                }
            }
        }
        return null;
    }

    private boolean isDrawn(Cell cell) {
        for (Cell drawn : pattern) {
            if (drawn.getRow() == cell.getRow() && drawn.getColumn() == cell.getColumn()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!pattern.isEmpty()) {
                    pattern.clear();
                    if (listener != null) {
                        listener.onPatternCleared();
                    }
                }
                status = 0;
                if (listener != null) {
                    listener.onPatternStart();
                }
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                addCellAt(event.getX(), event.getY());
                fingerX = fingerY = -1;
                if (listener != null) {
                    listener.onPatternComplete(this, new ArrayList<Cell>(pattern));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                fingerX = fingerY = -1;
                pattern.clear();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private void addCellAt(float x, float y) {
        fingerX = x;
        fingerY = y;
        Cell cell = cellAt(x, y);
        if (cell != null && !isDrawn(cell)) {
            pattern.add(cell);
            if (listener != null) {
                listener.onPatternCellAdded(this, new ArrayList<Cell>(pattern));
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int color = STATUS_COLORS[status >= 0 && status < STATUS_COLORS.length ? status : 0];
        for (int row = 0; row < SIDE; row++) {
            for (int column = 0; column < SIDE; column++) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(isDrawn(new Cell(row, column)) ? color : Color.GRAY);
                canvas.drawCircle(centerX(column), centerY(row), radius() / 2, paint);
            }
        }
        paint.setColor(color);
        for (int i = 1; i < pattern.size(); i++) {
            Cell from = pattern.get(i - 1), to = pattern.get(i);
            canvas.drawLine(centerX(from.getColumn()), centerY(from.getRow()),
                    centerX(to.getColumn()), centerY(to.getRow()), paint);
        }
        if (!pattern.isEmpty() && fingerX >= 0) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), fingerX, fingerY, paint);
        }
    }
}
