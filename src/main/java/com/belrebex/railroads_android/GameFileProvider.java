package com.belrebex.railroads_android;

import com.belrebex.framework.CacheFileProvider;

/** The game's file provider, named in the manifest with the authority CacheFileProvider uses. */
public class GameFileProvider extends CacheFileProvider
{
}
