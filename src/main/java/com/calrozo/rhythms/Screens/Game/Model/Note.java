/*
 * Holds one note's span in cells, its hit scores and the sub-line layout fields; index encodes
 * both the line (index / 3) and the column (index % 3).
 */
package com.calrozo.rhythms.Screens.Game.Model;

public class Note {

    public int index;

    public long cellStart;
    public long cellEnd;

    public boolean isHold = false;
    public boolean isMissed = false;
    public boolean hasPassedCenterLine = false;

    public double score = 0;
    public double completedPart = 0;
    public double scoreEnd = 0;
    public int subLineIndex;
    public int subLinesUsed;
    public long completedPresentationTimeMs = -1;

    public Note(int index, long cellStart){
        this.index = index;
        this.cellStart = cellStart;
    }

    /**
     * A single-cell note has cellEnd equal to cellStart, or left at its default 0.
     */
    public boolean isLong(){
        return cellEnd > cellStart;
    }

    public int getColumn(){
        return index % 3;
    }

    public boolean isCompleted(){
        return score > 0;
    }

    public boolean isCompletedEnd() {
        return (score > 0) && !isHold;
    }

    /**
     * Inclusive count: cells 4 to 6 occupy 3.
     */
    public long getOccupiedCells() {
        return cellEnd - cellStart + 1;
    }
}
