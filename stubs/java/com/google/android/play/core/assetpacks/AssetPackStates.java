// Stands in for Play Asset Delivery's AssetPackStates: the answer to a fetch, with the bytes to
// download for all the packs asked for.
package com.google.android.play.core.assetpacks;

import java.util.Map;

public final class AssetPackStates
{
	private final long totalBytes;
	private final Map<String, AssetPackState> packStates;

	public AssetPackStates(long totalBytes, Map<String, AssetPackState> packStates)
	{
		this.totalBytes = totalBytes;
		this.packStates = packStates;
	}

	public long totalBytes()
	{
		return totalBytes;
	}

	public Map<String, AssetPackState> packStates()
	{
		return packStates;
	}
}
