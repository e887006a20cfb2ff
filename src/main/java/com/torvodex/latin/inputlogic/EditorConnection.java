package com.torvodex.latin.inputlogic;

import android.view.KeyEvent;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.torvodex.latin.LatinIME;

/**
 * The current InputConnection with the editor's selection as last read: anchor is where the
 * selection started, cursor where it ends (equal without a selection), -1 while unknown. Every
 * edit made through it reads the selection again.
 */
public final class EditorConnection {
    private final LatinIME ime;
    private int anchor = -1;
    private int cursor = -1;

    EditorConnection(LatinIME ime) {
        this.ime = ime;
    }

    /** Reads the selection from the editor; false (and unknown) without a connection or text. */
    boolean reload() {
        final InputConnection ic = ime.getCurrentInputConnection();
        final ExtractedText text = ic == null ? null : ic.getExtractedText(new ExtractedTextRequest(), 0);
        // ExtractedText offsets are relative to startOffset. With startOffset 100 and
        // selectionStart 5, anchor is 105.
        anchor = text == null ? -1 : text.startOffset + text.selectionStart;
        cursor = text == null ? -1 : text.startOffset + text.selectionEnd;
        return text != null;
    }

    /** Takes the selection the editor reports; true when it is not the one last read. */
    boolean update(int start, int end) {
        // Compared before the new values are stored.
        final boolean moved = !isSelectionAt(start, end);
        anchor = start;
        cursor = end;
        return moved;
    }

    /** Something lies before the cursor, or is selected. */
    public boolean canDelete() {
        // With the selection unknown (-1, -1), nothing can be deleted.
        return hasAnchor() || cursor > 0;
    }

    /** Text is selected. */
    public boolean hasAnchor() {
        return anchor != cursor;
    }

    /** The selection is known, so it can be set directly rather than moved with arrow keys. */
    public boolean isSelecting() {
        return cursor >= 0;
    }

    public int getCursor() {
        return cursor;
    }

    public int getAnchor() {
        return anchor;
    }

    public void setSelection(int start, int end) {
        // Needs a current connection. The selection is read back, so anchor and cursor hold what
        // the editor actually did.
        ime.getCurrentInputConnection().setSelection(start, end);
        reload();
    }

    public boolean isSelectionAt(int start, int end) {
        return anchor == start && cursor == end;
    }

    /** Replaces the selection (if any) with the text. */
    void commit(CharSequence text) {
        // newCursorPosition 1 leaves the cursor just after the committed text.
        ime.getCurrentInputConnection().commitText(text, 1);
        reload();
    }

    /** Deletes the selection, or the character before the cursor. */
    void delete() {
        final InputConnection ic = ime.getCurrentInputConnection();
        if (hasAnchor()) {
            // Committing empty text over the selection removes it.
            ic.commitText("", 1);
        } else {
            // Counts code points, so a surrogate pair is removed whole.
            ic.deleteSurroundingTextInCodePoints(1, 0);
        }
        reload();
    }

    /** A key press and release, as a hardware key would send them. */
    void sendKey(int keyCode) {
        final InputConnection ic = ime.getCurrentInputConnection();
        // Down then up, so the editor sees one complete key press.
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        reload();
    }
}
