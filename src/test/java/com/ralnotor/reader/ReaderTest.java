/*
 * Starts the reader under Robolectric from a clean state and checks that start shows the
 * Introduction page and that the Manager holds the started activity.
 */
package com.ralnotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnotor.reader.ui.components.Manager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    @Before
    public void setUp() throws Exception {
        // Clears the singletons and cached settings so that one test's state cannot reach the
        // next.
        ReaderTestSupport.reset();
    }

    @Test
    public void startShowsTheDefaultPage() throws Exception {
        Reader reader = ReaderTestSupport.start().get();
        List<String> texts = ReaderTestSupport.shownTexts(Manager.getInstance().getViewManager().getControlledScreen());
        assertTrue(texts.contains("Introduction"));
        // The page HTML is expected as the last text collected, after the view texts such as the
        // title.
        assertTrue(texts.get(texts.size() - 1).contains("<h1>Introduction</h1>"));
        assertEquals(reader, Manager.getInstance().getContext());
    }
}
