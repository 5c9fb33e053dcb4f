// Stands in for Play Asset Delivery's AssetPackLocation: the folder of an installed pack.
package com.google.android.play.core.assetpacks;

public final class AssetPackLocation
{
	private final String path;

	public AssetPackLocation(String path)
	{
		this.path = path;
	}

	public String path()
	{
		return path;
	}
}
