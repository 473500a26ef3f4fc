/*
 * Stand-in for the henleylee LockPattern library's pattern helper (jcenter, retired).
 */
package com.henleylee.lockpattern;

import java.util.List;

public class PatternUtils {

    /** The pattern as the grid indexes of its cells in drawing order, e.g. "0125" on a side of 3. */
    public static String encode(int side, List<Cell> pattern) {
        StringBuilder text = new StringBuilder();
        if (pattern != null) {
            for (Cell cell : pattern) {
                text.append(cell.getRow() * side + cell.getColumn());
            }
        }
        return text.toString();
    }
}
