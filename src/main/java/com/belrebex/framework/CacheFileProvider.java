/*
 * Helpers around the app's FileProvider. cacheDirFor maps type 0, 1 or 2 to a named cache
 * subfolder and creates it on demand, returning null for any other type or when mkdirs fails.
 */
package com.belrebex.framework;

import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public abstract class CacheFileProvider extends FileProvider
{
	public static File cacheDirFor(FeralGameActivity activity, int type)
	{
		File dir = null;

		switch (type)
		{
			case 0:
				dir = new File(activity.getCacheDir(), "email_attachments");
				break;

			case 1:
				dir = new File(activity.getCacheDir(), "shared_contents");
				break;

			case 2:
				dir = new File(activity.getCacheDir(), "internal_sync");
				break;
		}

		if (dir != null && !dir.exists())
		{
			boolean created = dir.mkdirs();
			if (!created)
			{
				dir = null;
			}
		}
		return dir;
	}

	public static Uri uriFor(FeralGameActivity activity, File file)
	{
		Uri uri = null;

		try
		{
			// The authority is the package name plus ".FileProvider". Any exception, such as a
			// file outside the provider's configured paths, gives a null URI.
			uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".FileProvider", file);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return uri;
	}
}
