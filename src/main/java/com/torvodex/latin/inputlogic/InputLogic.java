package com.torvodex.latin.inputlogic;

import com.torvodex.event.ActionEvent;
import com.torvodex.event.KeyInfo;
import com.torvodex.latin.LatinIME;
import com.torvodex.latin.settings.CurrentSettings;

// SKELETON: the keyboard helper fills this in.
public final class InputLogic {
    public final Connection connection = new Connection();
    private final LatinIME ime;

    public InputLogic(LatinIME ime) {
        this.ime = ime;
    }

    public ActionEvent processEvent(CurrentSettings settings, KeyInfo event) { return new ActionEvent(0); }
    public ActionEvent processText(CurrentSettings settings, KeyInfo event) { return new ActionEvent(0); }
    public void sendKeyCode(int keyCode) { }
    public void onStartInput() { }
    public boolean onSelectionUpdated(int start, int end) { return false; }
    public void onSubtypeChanged() { }
    public int resolveMode(CurrentSettings settings, int mode) { return 0; }
    public int getMode() { return 0; }
    public boolean loadSuggestions(boolean restarting, int tries, LatinIME.ImeHandler handler) { return true; }

    public static final class Connection {
        public boolean canDelete() { return false; }
        public boolean hasAnchor() { return false; }
        public boolean isSelecting() { return false; }
        public int getCursor() { return 0; }
        public int getAnchor() { return 0; }
        public void setSelection(int start, int end) { }
        public boolean isSelectionAt(int start, int end) { return true; }
    }
}
