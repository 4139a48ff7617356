package com.calrozo.rhythms.Screens.Game.Model;

import com.calrozo.utils.System.MyLog;

import java.util.Arrays;

//Groups notes that start at the same cell on the same line (up to 3 per row)
// and assigns each note its sub-line index and the number of sub-lines used.
public class NoteSublinesPreprocessor {

    /**
     * Rows of up to three notes sharing a start cell and line; unused rows and slots are null.
     */
    private Note[][] mNotes;
    /**
     * One past the last filled row.
     */
    private int mLength = 0;

    public NoteSublinesPreprocessor(){
        // Starts with one row and doubles when full.
        mNotes = new Note[1][3];
        reset();
    }

    public void reset(){
        for(Note[] note : mNotes){
            Arrays.fill(note, null);
        }
    }


    /**
     * Scans rows in order. An empty row ends the search and is used for a new group. A row with
     * the same start cell and line takes the note in its first free slot, and a fourth such note
     * is logged and dropped.
     */
    public void addNote(Note note){
        int freeLine = -1;
        for(int i = 0; i < mNotes.length; i++){
            if(mNotes[i][0] == null){
                freeLine = i;
                break;
            }
            if(mNotes[i][0].cellStart == note.cellStart
                    && isSameLineNumber(note, mNotes[i][0])){
                for(int j = 0; j < 3; j++){
                    if(mNotes[i][j] == null) {
                        mNotes[i][j] = note;
                        return;
                    }
                }
                MyLog.e("Error: too much notes (>3) should be drawn at the same position! Probably, there was an error while creating midi file!");
                return;
            }
        }

        // No empty row was found, so the new row is the first one added by the doubling.
        if(freeLine == -1){
            freeLine = mNotes.length;
            enlargeArray();
        }

        mNotes[freeLine][0] = note;
        // Set from the row index, so mLength grows only when a new row is opened.
        mLength = freeLine + 1;
    }


    public void processSubLinePositions(){
        for(int i = 0; i < 4; i++){
            processSubLinePositionsForLine(i);
        }
    }

    private boolean isSameLineNumber(Note note1, Note note2){
        return getNoteLineNumber(note1) == getNoteLineNumber(note2);
    }

    private int getNoteLineNumber(Note note){
        return (note.index / 3);
    }

    private void enlargeArray() {
        // Copies the row references into the larger array; the added rows start as arrays of three
        // nulls.
        Note[][] tmp = new Note[mNotes.length * 2][3];
        System.arraycopy(mNotes, 0, tmp, 0, mNotes.length);
        mNotes = tmp;
    }

    /**
     * Walks rows in order, tracking one past the furthest end cell of the current run. A note
     * starting at or after that cell closes the run over the previous rows, which is then
     * processed, and opens a new run at its own row. For example, notes on cells 0-2 and 1-1 form
     * one run ending at cell 3, so a note at cell 3 starts the next run.
     */
    private void processSubLinePositionsForLine(int lineNumber){
        long intersectionMaxCellNumber = 0;
        boolean[] subLineUsed = new boolean[3];
        Arrays.fill(subLineUsed, false);
        int firstIntersectingNoteIndex = 0;

        for(int i = 0; i < mLength; i++){
            for(int j = 0; j < mNotes[i].length; j++){
                if(mNotes[i][j] != null
                        && getNoteLineNumber(mNotes[i][j]) == lineNumber){

                    //checking for intersection
                    if(intersectionMaxCellNumber > 0
                            && mNotes[i][j].cellStart >= intersectionMaxCellNumber){
                        //end of intersection series of notes, should process it
                        processSubLinePositionsForIntersectingNotes(lineNumber, firstIntersectingNoteIndex, i - 1);
                        intersectionMaxCellNumber = mNotes[i][j].cellEnd + 1;
                        firstIntersectingNoteIndex = i;
                        Arrays.fill(subLineUsed, false);
                    }
                    else{
                        if (mNotes[i][j].cellEnd + 1 > intersectionMaxCellNumber) {
                            intersectionMaxCellNumber = mNotes[i][j].cellEnd + 1;
                        }

                        subLineUsed[mNotes[i][j].index - lineNumber*3] = true;
                    }
                }
            }
        }

        // Closes the last run; rows past mLength hold only nulls and add nothing.
        processSubLinePositionsForIntersectingNotes(lineNumber, firstIntersectingNoteIndex, mNotes.length - 1);

    }


    /**
     * Finds which of the three sub-line slots the run's notes occupy, then packs the used slots
     * down to start at 0 and records the count on every note of the run.
     */
    private void processSubLinePositionsForIntersectingNotes(int lineNumber, int firstIntersectingNoteIndex, int lastIntersectingNoteIndex){

        boolean[] subLineUsed = new boolean[3];
        Arrays.fill(subLineUsed, false);
        int sublinesUsedTotal = 0;

        //looking for used subLines
        for(int i = firstIntersectingNoteIndex; i <= lastIntersectingNoteIndex; i++){
            for(int j = 0; j < mNotes[i].length; j++){
                if(mNotes[i][j] != null
                        && getNoteLineNumber(mNotes[i][j]) == lineNumber){

                    int num = mNotes[i][j].index - lineNumber*3;
                    subLineUsed[num] = true;
                    mNotes[i][j].subLineIndex = num;
                }
            }
        }

        for(int i = 0; i < 3; i++){
            if(subLineUsed[i]){
                sublinesUsedTotal++;
            }
        }


        //setting sublines index
        for(int i = firstIntersectingNoteIndex; i <= lastIntersectingNoteIndex; i++){
            for(int j = 0; j < mNotes[i].length; j++){
                if(mNotes[i][j] != null
                        && getNoteLineNumber(mNotes[i][j]) == lineNumber){
                    //setting subLinesUsed
                    mNotes[i][j].subLinesUsed = sublinesUsedTotal;

                    //setting subLineIndex
                    if(sublinesUsedTotal == 1){
                        mNotes[i][j].subLineIndex = 0;
                    }
                    if(sublinesUsedTotal == 2){
                        // Slots 1 and 2 used: they become 0 and 1.
                        if(!subLineUsed[0]){
                            if(mNotes[i][j].subLineIndex == 1){
                                mNotes[i][j].subLineIndex = 0;
                            }
                            else{
                                mNotes[i][j].subLineIndex = 1;
                            }
                        }
                        else if(subLineUsed[1]){
                            //nothing to do, no mistakes
                        }
                        else{
                            // Slots 0 and 2 used: slot 2 becomes 1; when slots 0 and 1 are used,
                            // the indices stay as they are.
                            if(mNotes[i][j].subLineIndex == 2){
                                mNotes[i][j].subLineIndex = 1;
                            }
                            //else: nothing to do, these numbers will come clear (0 and 1)
                        }
                    }
                    //nothing if 3, these numbers will come clear (0, 1, 2)
                }
            }
        }


    }

}
