/*
 * Loads the FeralSDLActivity class, makes two FeralOffscreenWebView property calls, and checks
 * that the engine log holds exactly those native calls, in order, with their arguments quoted.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrebex.framework.sdl.FeralSDLActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine library loads with the Activity's base, and its native calls answer. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest
{
    @Test
    public void engineLibraryLoadsAndAnswers() throws Exception
    {
        // Class loading is finished before the mark is taken, so anything it logs is left out of
        // the comparison.
        Class.forName(FeralSDLActivity.class.getName());
        int mark = EngineLog.mark();
        assertEquals("{\"a\":1}", FeralOffscreenWebView.getProperty("{\"a\":1}", "a"));
        assertTrue(FeralOffscreenWebView.setProperty("{}", "a", "b"));
        // since returns the calls without their prefix, so the whole list is compared: exactly
        // these two calls, in this order.
        assertEquals(java.util.Arrays.asList("FeralOffscreenWebView.nativeGetPropertyValue(\"{\"a\":1}\", \"a\")",
                "FeralOffscreenWebView.nativeSetPropertyValue(\"{}\", \"a\", \"b\")"), EngineLog.since(mark));
    }
}
