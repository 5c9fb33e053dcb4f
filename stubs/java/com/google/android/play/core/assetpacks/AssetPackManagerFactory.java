// Stands in for Play Asset Delivery's AssetPackManagerFactory: one manager per application.
package com.google.android.play.core.assetpacks;

import android.content.Context;

public final class AssetPackManagerFactory
{
	private static AssetPackManager instance;

	public static synchronized AssetPackManager getInstance(Context context)
	{
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.context != app)
		{
			instance = new AssetPackManager(app);
		}
		return instance;
	}
}
