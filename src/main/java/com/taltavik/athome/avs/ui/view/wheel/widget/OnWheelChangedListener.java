package com.taltavik.athome.avs.ui.view.wheel.widget;

/** Told each time the current item of a WheelView changes. */
public interface OnWheelChangedListener {
    void onWheelChanged(WheelView wheel, int oldValue, int newValue);
}
