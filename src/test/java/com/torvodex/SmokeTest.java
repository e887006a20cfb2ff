package com.torvodex;

import static org.junit.Assert.*;

import android.text.InputType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// TEMPORARY: replaced by the jobs' tests.
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        ImeHost host = ImeHost.start(InputType.TYPE_CLASS_TEXT);
        assertNotNull(host.ime.getWindow().getWindow().getDecorView().findViewById(R.id.keyboard_view));
        assertTrue(host.ime.isInputViewShown());
    }
}
