// Stands in for Play Asset Delivery's AssetPackStateUpdateListener: told of each pack state change,
// on the main thread.
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener
{
	void onStateUpdate(AssetPackState state);
}
