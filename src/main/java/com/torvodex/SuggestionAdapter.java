package com.torvodex;

import com.github.islamkhsh.CardSliderAdapter;
import com.torvodex.model.WordSegment;

// SKELETON: the suggestions helper fills this in.
public class SuggestionAdapter extends CardSliderAdapter {
    public interface Listener {
        void onSuggestionCommit(WordSegment segment, String word, int index);
        void onSuggestionPick(WordSegment segment, int index);
        void onSuggestionRemoved(WordSegment segment, int index);
    }

    private final WebSocketSyncManager engine;
    private final Listener listener;

    public SuggestionAdapter(WebSocketSyncManager engine, Listener listener) {
        this.engine = engine;
        this.listener = listener;
    }

    @Override
    public int c() {
        return engine.segmentCount();
    }
}
