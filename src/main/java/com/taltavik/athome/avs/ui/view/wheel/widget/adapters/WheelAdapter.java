package com.taltavik.athome.avs.ui.view.wheel.widget.adapters;

/** The items a WheelView shows, and the colour of their text. */
public interface WheelAdapter {
    int getItemsCount();

    CharSequence getItemText(int index);

    void setTextColor(int color);

    int getTextColor();
}
