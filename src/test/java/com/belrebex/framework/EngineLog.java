/*
 * Reads the native-call log as a list of lines, reading the file again on every call, so a case
 * can compare only the calls made after a point it marked. mark returns the current line count;
 * since skips that many lines and drops each remaining line's prefix up to the first space.
 */
package com.belrebex.framework;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/**
 * Reads the engine stand-in's log of native calls: the file that the system property engine.log names
 * (the build sets it), one line a call, such as {@code engine: FeralGameActivity.nativeLowMemory()}.
 */
public final class EngineLog
{
    private EngineLog()
    {
    }

    /** All calls logged so far. */
    public static List<String> lines()
    {
        try
        {
            // The system property names the file. A missing file means no calls yet, while a read
            // failure fails the case rather than passing off an empty list.
            Path path = Paths.get(System.getProperty("engine.log"));
            return Files.exists(path) ? Files.readAllLines(path, StandardCharsets.UTF_8) : Collections.<String>emptyList();
        }
        catch (IOException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Where the log ends now: pass it to {@link #since} to read the calls made after it. */
    public static int mark()
    {
        // A line count: a case takes it before an action, then reads the calls after it with
        // since.
        return lines().size();
    }

    /** The calls logged after the mark, each without its "engine: " prefix. */
    public static List<String> since(int mark)
    {
        List<String> all = lines();
        List<String> calls = new java.util.ArrayList<String>();
        // Math.min keeps subList in range when the mark is past the end, giving an empty list. A
        // line with no space is kept whole, because indexOf gives -1 and adding 1 makes 0.
        for (String line : all.subList(Math.min(mark, all.size()), all.size()))
            calls.add(line.substring(line.indexOf(' ') + 1));
        return calls;
    }
}
