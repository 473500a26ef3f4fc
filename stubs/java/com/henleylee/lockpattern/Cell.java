/*
 * Stand-in for the henleylee LockPattern library's Cell (jcenter, retired): one dot of the grid.
 */
package com.henleylee.lockpattern;

public class Cell {

    private final int row;
    private final int column;

    public Cell(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }
}
