package com.torvodex.latin.inputlogic;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.torvodex.event.ActionEvent;
import com.torvodex.event.KeyInfo;
import com.torvodex.keyboard.Keyboard;
import com.torvodex.latin.LatinIME;
import com.torvodex.latin.settings.CurrentSettings;

/**
 * Turns the keyboard's events into edits of the current editor, and tells the keyboard what the
 * editor asks of it (caps mode, keyboard).
 */
public final class InputLogic {
    public final EditorConnection connection;
    private final LatinIME ime;

    public InputLogic(LatinIME ime) {
        this.ime = ime;
        connection = new EditorConnection(ime);
    }

    /**
     * Characters are committed (enter runs the editor's action when it has one), delete removes
     * the selection or a character; options, language and emoji keys open what LatinIME shows
     * for them (-7 LatinIME handles itself).
     */
    public ActionEvent processEvent(CurrentSettings settings, KeyInfo event) {
        // Without a connection the event changes nothing.
        if (ime.getCurrentInputConnection() == null) {
            return new ActionEvent(0);
        }
        switch (event.keyCode) {
            // keyCode 0 is a character key, and codePoint holds the character.
            case 0:
                // A newline runs the editor's action first and is only committed when there is
                // none.
                if (event.codePoint != '\n' || !performEditorAction()) {
                    // toChars gives a surrogate pair for code points above U+FFFF.
                    connection.commit(new String(Character.toChars(event.codePoint)));
                }
                return new ActionEvent(1);
            case KeyInfo.CODE_DELETE:
                connection.delete();
                return new ActionEvent(2);
            case KeyInfo.CODE_OPTIONS:
                ime.showInputOptions();
                break;
            case KeyInfo.CODE_LANGUAGE:
                ime.switchKeyboard();
                break;
            case KeyInfo.CODE_EMOJI:
                ime.showEmojiPopup();
                break;
        }
        return new ActionEvent(0);
    }

    public ActionEvent processText(CurrentSettings settings, KeyInfo event) {
        // Same as processEvent: without a connection nothing is committed.
        if (ime.getCurrentInputConnection() == null) {
            return new ActionEvent(0);
        }
        connection.commit(event.text);
        return new ActionEvent(1);
    }

    /** Runs the editor's enter action; false when it has none (multi-line, or no action set). */
    private boolean performEditorAction() {
        // Called only with a connection; it assumes the editor info is present.
        final EditorInfo editorInfo = ime.getCurrentInputEditorInfo();
        // The low bits of imeOptions hold the action, for example IME_ACTION_SEARCH.
        final int action = editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION;
        if ((editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0
                || action == EditorInfo.IME_ACTION_NONE || action == EditorInfo.IME_ACTION_UNSPECIFIED) {
            return false;
        }
        return ime.getCurrentInputConnection().performEditorAction(action);
    }

    public void sendKeyCode(int keyCode) {
        connection.sendKey(keyCode);
    }

    public void onStartInput() {
        connection.reload();
    }

    /** True when the editor's selection is not where this input method left it. */
    public boolean onSelectionUpdated(int start, int end) {
        return connection.update(start, end);
    }

    /** Nothing here depends on the subtype: characters are committed as typed. */
    public void onSubtypeChanged() {
    }

    /**
     * The caps mode (TextUtils.CAP_MODE_*) at the cursor, for the capitalization the editor asks
     * for (its TYPE_TEXT_FLAG_CAP_* flags, which have the same values) within mode; 0 for
     * fields that are not text.
     */
    public int resolveMode(CurrentSettings settings, int mode) {
        final EditorInfo editorInfo = ime.getCurrentInputEditorInfo();
        final InputConnection ic = ime.getCurrentInputConnection();
        if (editorInfo == null || ic == null
                || (editorInfo.inputType & InputType.TYPE_MASK_CLASS) != InputType.TYPE_CLASS_TEXT) {
            return 0;
        }
        // This works because TYPE_TEXT_FLAG_CAP_SENTENCES and CAP_MODE_SENTENCES are both 0x4000,
        // and the same holds for words (0x2000) and characters (0x1000).
        final int requested = editorInfo.inputType & mode;
        // When the editor asks for no capitalization, the connection is not queried.
        return requested == 0 ? 0 : ic.getCursorCapsMode(requested);
    }

    /** The keyboard the editor asks for: symbols for numbers, phones and dates, else letters. */
    public int getMode() {
        final EditorInfo editorInfo = ime.getCurrentInputEditorInfo();
        // No editor info, or TYPE_NULL, gives class 0, which shows letters.
        final int inputClass = editorInfo == null ? 0 : editorInfo.inputType & InputType.TYPE_MASK_CLASS;
        return inputClass == 0 || inputClass == InputType.TYPE_CLASS_TEXT ? Keyboard.LETTERS : Keyboard.SYMBOLS;
    }

    /**
     * Reads the editor's selection again; when it can't be read yet, asks for another try while
     * tries are left, and returns false.
     */
    public boolean loadSuggestions(boolean restarting, int tries, LatinIME.ImeHandler handler) {
        // The loaded state below is left out when this read succeeds.
        if (connection.reload()) {
            return true;
        }
        // tries counts down. With 3, up to three more reads are requested; with 0, none.
        if (tries > 0) {
            handler.requestSuggestionLoad(restarting, tries - 1);
        }
        return false;
    }
}
