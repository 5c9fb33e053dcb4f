// Stands in for Play Asset Delivery's AssetLocation: where one asset file of an installed pack lies.
package com.google.android.play.core.assetpacks;

public final class AssetLocation
{
	private final String path;
	private final long offset;
	private final long size;

	public AssetLocation(String path, long offset, long size)
	{
		this.path = path;
		this.offset = offset;
		this.size = size;
	}

	public String path()
	{
		return path;
	}

	public long offset()
	{
		return offset;
	}

	public long size()
	{
		return size;
	}
}
