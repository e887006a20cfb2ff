/*
 * Turns the engine's stored segments into suggestion cards: the card count and each card's segment
 * are read from the engine when the pager asks, by position in the engine's sorted order, and
 * every button on a card reports back to the Listener with that segment and that position.
 */
package com.torvodex;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.islamkhsh.CardSliderAdapter;
import com.torvodex.model.WordSegment;

/**
 * The suggestion pager's adapter: one card per stored segment, in start order, with the
 * segment's text, its message, a button per suggested word, and ignore / ignore-forever buttons.
 */
public class SuggestionAdapter extends CardSliderAdapter {
    /** What the card's buttons do; index is the card's position. */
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

    @Override
    public View createCard(ViewGroup parent, final int position) {
        final View card = LayoutInflater.from(parent.getContext()).inflate(R.layout.suggestion_card, parent, false);
        // Looked up once, when the card is built; a later button press hands the listener this
        // same segment object rather than a fresh lookup.
        final WordSegment segment = engine.getSortedSegment(position);
        ((TextView) card.findViewById(R.id.textCardWord)).setText(segment.getText());
        ((TextView) card.findViewById(R.id.textCardMessage)).setText(segment.getMessage());
        final LinearLayout words = card.findViewById(R.id.layoutCardWords);
        // A segment without details still gets a card, just with no word buttons.
        if (segment.getDetails() != null) {
            for (final String word : segment.getDetails()) {
                final Button button = new Button(parent.getContext());
                button.setText(word);
                // Keeps the suggested word's own casing on the button.
                button.setAllCaps(false);
                // Each button captures its own word, so a press commits exactly that suggestion.
                button.setOnClickListener(v -> listener.onSuggestionCommit(segment, word, position));
                words.addView(button);
            }
        }
        card.findViewById(R.id.buttonCardIgnore).setOnClickListener(v -> listener.onSuggestionPick(segment, position));
        card.findViewById(R.id.buttonCardIgnoreForever).setOnClickListener(v -> listener.onSuggestionRemoved(segment, position));
        return card;
    }
}
