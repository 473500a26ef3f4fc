/*
 * Maps index i to min + i, formatted with Locale.US so the digits are always ASCII. The count is
 * max - min + 1, so min 0 and max 59 give 60 items, and item 5 shows "05". Values of three digits
 * are printed in full, for example "100".
 */
package com.taltavik.athome.avs.ui.view.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Color;

import java.util.Locale;

/** The whole numbers from min to max, written with two digits: item i shows min + i. */
public class NumericWheelAdapter implements WheelAdapter {
    private final int min;
    private final int max;
    private int textColor = Color.BLACK;

    public NumericWheelAdapter(Context context, int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public int getItemsCount() {
        return max - min + 1;
    }

    @Override
    public CharSequence getItemText(int index) {
        return String.format(Locale.US, "%02d", min + index);
    }

    @Override
    public void setTextColor(int color) {
        textColor = color;
    }

    @Override
    public int getTextColor() {
        return textColor;
    }
}
