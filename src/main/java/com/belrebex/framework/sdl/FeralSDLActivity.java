/*
 * The library loads once, when the class is initialized, before any activity instance can call
 * native code.
 */
package com.belrebex.framework.sdl;

import android.app.Activity;

/**
 * The base of the game's Activity: it loads the native engine library ("main"), which binds the
 * native methods that FeralGameActivity and the classes it drives declare.
 */
public class FeralSDLActivity extends Activity
{
    static
    {
        System.loadLibrary("main");
    }
}
