/*
 * Replaces a suggestion's segment of the editor text with the chosen word on the main thread.
 * SuggestionListener posts the task, and run() reselects the segment through
 * LatinIME.showSuggestion, commits the word both as a correction and as text, and discards the
 * segment from the engine. It then shifts the selection that LatinIME saved before the panel
 * opened and applies it again.
 */
package com.torvodex.latin;

import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

import com.torvodex.model.WordSegment;

class CommitSuggestionTask implements Runnable {
    final SuggestionListener listener;
    final int index;
    final WordSegment suggestion;
    final String word;

    CommitSuggestionTask(SuggestionListener listener,int index, WordSegment suggestion, String word) {
        this.listener = listener;
        this.index = index;
        this.suggestion = suggestion;
        this.word = word;
    }

    @Override
    public void run() {
        if(listener.ic!=null) {
            listener.ime.showSuggestion(index);
            ExtractedText extracted = listener.ic.getExtractedText(new ExtractedTextRequest(), 0);
            // Without the editor's text the segment was not selected, so nothing is committed.
            if (extracted == null) return;
            // Segment bounds are code-point positions into the engine's previous text, so
            // substringByCodePoints turns them into char offsets before the replaced text is cut
            // out.
            String originalString = LatinIME.substringByCodePoints(listener.ime.suggestionEngine.getPreviousText(), suggestion.getStart(),suggestion.getEnd());
            // Escaped quotes become plain quotes, e.g. it\'s becomes it's, so the committed word
            // and the length difference below use the unescaped text.
            String newString = word.replace("\\\"","\"").replace("\\'","'");
            CorrectionInfo corrInfo = new CorrectionInfo(suggestion.getStart(), originalString, newString);
            listener.ic.commitCorrection(corrInfo);
            listener.ic.beginBatchEdit();
            listener.ic.commitText(newString, 1);
            listener.ic.endBatchEdit();
            listener.ime.suggestionEngine.discardSegment(suggestion.getId(), true, "onItemClick in looper");
            // The saved selection changes only if it ends after the segment's start in the field.
            // If it starts after the segment's end, it shifts by the length change. Otherwise it
            // collapses to the shifted segment end. E.g. old 5 chars, new 7, saved 20..25: it
            // becomes 22..27.
            if (listener.ime.savedSelectionEnd > extracted.selectionStart) {
                if (listener.ime.savedSelectionStart > extracted.selectionEnd) {
                    listener.ime.savedSelectionStart += (newString.length() - originalString.length());
                    listener.ime.savedSelectionEnd += (newString.length() - originalString.length());
                } else {
                    listener.ime.savedSelectionStart = extracted.selectionEnd + newString.length() - originalString.length();
                    listener.ime.savedSelectionEnd = extracted.selectionEnd + newString.length() - originalString.length();
                }
            }
            ExtractedText newExtracted = listener.ic.getExtractedText(new ExtractedTextRequest(), 0);
            // The text is read again after the commit and both ends are clamped to its length, so
            // a shorter text cannot receive an out-of-range selection.
            listener.ime.getCurrentInputConnection().setSelection(
                    Math.min(newExtracted.text.length(), listener.ime.savedSelectionStart), Math.min(newExtracted.text.length(), listener.ime.savedSelectionEnd));
            // Clearing the segment range keeps a later restoreSelection from treating the field's
            // selection as a panel selection.
            listener.ime.correctionStart = -1;
            listener.ime.correctionEnd = -1;
        }
    }
}
