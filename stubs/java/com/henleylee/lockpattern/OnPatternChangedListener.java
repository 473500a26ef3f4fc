/*
 * Stand-in for the henleylee LockPattern library's pattern listener (jcenter, retired).
 */
package com.henleylee.lockpattern;

import java.util.List;

public interface OnPatternChangedListener {

    void onPatternStart();

    void onPatternCellAdded(PatternLockerView view, List<Cell> pattern);

    void onPatternComplete(PatternLockerView view, List<Cell> pattern);

    void onPatternCleared();
}
