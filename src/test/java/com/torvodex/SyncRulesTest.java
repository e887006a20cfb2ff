/*
 * Exercises the WebSocketSyncManager helpers directly, on a LatinIME service built by Robolectric,
 * without a server. The tests cover how an offset is mapped through a diff in code points, how
 * text is normalized without changing its length, how a diff list is encoded as JSON, and how a
 * server answer updates the stored segments. Status callbacks are collected in statuses as
 * "status:message" strings, so a test can assert on the last one.
 */
package com.torvodex;

import static org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch.Operation.*;
import static org.junit.Assert.*;

import com.torvodex.latin.LatinIME;
import com.torvodex.model.WordSegment;

import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch.Diff;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/** The rules the suggestion sync rests on: offset mapping, normalizing, the diff format, answers. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
    final List<String> statuses = new ArrayList<>();
    final LatinIME ime = Robolectric.buildService(LatinIME.class).create().get();
    /**
     * The status listener only records its arguments, so parseServerResponse's reports can be
     * checked afterwards.
     */
    final WebSocketSyncManager engine = new WebSocketSyncManager((s, m) -> statuses.add(s + ":" + m), ime);

    static LinkedList<Diff> diffs(Diff... d) {
        return new LinkedList<>(Arrays.asList(d));
    }

    @Test
    public void mapPositionFollowsTheDiffInCodePoints() {
        // Old text "a😀cd" becomes "a😀xyd"; positions are code points, so the emoji counts as one.
        final LinkedList<Diff> d = diffs(new Diff(EQUAL, "a\uD83D\uDE00"), new Diff(DELETE, "c"),
                new Diff(INSERT, "xy"), new Diff(EQUAL, "d"));
        assertEquals(1, engine.mapPosition(d, 1));
        // Position 2 is the deleted "c", so it has no image and maps to -1.
        assertEquals(-1, engine.mapPosition(d, 2));
        // "d" sits at 3 before and, with "c" replaced by "xy", at 4 after; the end, 4, maps to 5,
        // and 5 is past the old text.
        assertEquals(4, engine.mapPosition(d, 3));
        assertEquals(5, engine.mapPosition(d, 4));
        assertEquals(-1, engine.mapPosition(d, 5));
    }

    @Test
    public void normalizeTextKeepsTheLength() {
        final String raw = "\u201CHi\u201D \"x\" a\u2014b\u00A0\u00E9";
        final String normalized = engine.normalizeText(raw);
        // Curly and straight double quotes become single quotes, the dash becomes a hyphen, the
        // no-break space becomes a space and the accented letter becomes an underscore, each one
        // char for one.
        assertEquals("'Hi' 'x' a-b _", normalized);
        assertEquals(raw.length(), normalized.length());
    }

    @Test
    public void diffsToJsonSendsCountsAndInsertedText() {
        // Equal and delete runs are sent as code-point counts (the emoji counts 1), and inserts
        // carry their text.
        assertEquals("[[0,2],[-1,1],[1,\"x\"]]",
                engine.diffsToJson(diffs(new Diff(EQUAL, "ab"), new Diff(DELETE, "\uD83D\uDE00"), new Diff(INSERT, "x"))).toString());
    }

    @Test
    public void parseServerResponseStoresMapsAndDropsSegments() {
        engine.setCurrentText("ab teh");
        engine.setCurrentContext("ab teh");
        engine.setPreviousContext("ab teh");
        // Marks a request as outstanding; the answer's version entry must bring it back to 0.
        engine.sendState = 1;
        // Since sending, the user replaced "ab" by "xyz": "teh" moves, "ab" is gone.
        engine.parseServerResponse("[{type:10,status:1,id:7,start:3,end:6,message:m,details:[the],flag:2},"
                + "{type:10,status:1,id:8,start:0,end:2},{type:1,version:0}]", "xyz teh");
        assertEquals(1, engine.segmentCount());
        final WordSegment s = engine.getSortedSegment(0);
        assertEquals(4, s.getStart());
        assertEquals(7, s.getEnd());
        assertEquals("teh", s.getText());
        assertEquals(Arrays.asList("the"), s.getDetails());
        // The flag sent as 2 is stored as null.
        assertNull(s.getFlag());
        assertEquals(0, engine.sendState);

        // Status -1 removes segment 7, and a type 1 answer carrying a plan message reports status
        // 1 with the matching string.
        engine.parseServerResponse("[{type:10,status:-1,id:7},{type:1,message:paidplan_expired}]", "xyz teh");
        assertEquals(0, engine.segmentCount());
        assertEquals("1:" + ime.getString(R.string.paid_plan_expired), statuses.get(statuses.size() - 1));
    }
}
