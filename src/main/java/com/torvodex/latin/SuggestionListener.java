/*
 * Receives pick, commit and remove actions from the suggestion adapter, for one LatinIME and the
 * input connection in use when the adapter was built. Pick and remove record the segment's text as
 * ignored in the engine and discard the segment. Remove also discards every other segment with the
 * same text, and pick does so only for segments of kind 1. Commit posts a CommitSuggestionTask to
 * the main thread.
 */
package com.torvodex.latin;

import android.view.inputmethod.InputConnection;

import com.torvodex.MainThread;
import com.torvodex.SuggestionAdapter;
import com.torvodex.model.WordSegment;

import java.util.Map;

class SuggestionListener  implements  SuggestionAdapter.Listener {
    final LatinIME ime;
    final InputConnection ic;

    SuggestionListener(LatinIME ime, InputConnection ic) {
        this.ime = ime;
        this.ic = ic;
    }


    @Override
    public void onSuggestionPick(WordSegment suggestion, int index) {
        // Segment bounds index the engine's previous text by code points, so the text is cut from
        // there rather than from the field.
        String currentString = LatinIME.substringByCodePoints(ime.suggestionEngine.getPreviousText(), suggestion.getStart(), suggestion.getEnd());

        ime.suggestionEngine.addIgnoredWord(currentString,false, suggestion.getId());
        ime.suggestionEngine.discardSegment(suggestion.getId(),false,"");

        if (suggestion.getKind() != null && suggestion.getKind() == 1) {
            for (Map.Entry<Integer, WordSegment> entry : ime.suggestionEngine.getSegmentEntries()) {
                if (entry.getValue().getText().compareTo(currentString) == 0) {
                    ime.suggestionEngine.discardSegment(entry.getValue().getId(),false,"");
                }
            }
        }
    }

    @Override
    public void onSuggestionCommit(WordSegment suggestion, String word, int index) {
        // The edit runs later on the main thread, in the task's run, with this listener's
        // connection.
        MainThread.post(new CommitSuggestionTask(this, index, suggestion, word));
    }


    @Override
    public void onSuggestionRemoved(WordSegment suggestion, int position) {
        String currentString = LatinIME.substringByCodePoints(ime.suggestionEngine.getPreviousText(), suggestion.getStart(), suggestion.getEnd());
        ime.suggestionEngine.addIgnoredWord(currentString,true, suggestion.getId());
        ime.suggestionEngine.discardSegment(suggestion.getId(),false,"");
        // Segments whose text equals the removed text are discarded too, so the same text is not
        // suggested again.
        for(Map.Entry<Integer,WordSegment> entry: ime.suggestionEngine.getSegmentEntries()) {
            if(entry.getValue().getText().compareTo(currentString)==0){
                ime.suggestionEngine.discardSegment(entry.getValue().getId(),false,"");
            }
        }
    }
}
