// Stands in for Play Asset Delivery's AssetPackManager, serving packs from a folder on this machine:
// the folder named by the system property "playcore.assetpacks.dir" holds one sub-folder per pack.
// fetch copies a pack's files ("downloads" it) into <files dir>/assetpacks/<pack> on a background
// thread, reporting PENDING, DOWNLOADING with the bytes copied, TRANSFERRING and COMPLETED to the
// listeners on the main thread; a pack the folder lacks is FAILED (PACK_UNAVAILABLE, -2), a copy
// error FAILED (INTERNAL_ERROR, -100), and a cancelled copy CANCELED. Installed packs are found by
// getPackLocation and getAssetLocation. Nothing on this machine holds a download for Wi-Fi.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AssetPackManager
{
	public static final String SOURCE_PROPERTY = "playcore.assetpacks.dir";

	final Context context;
	private final File installDir;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService downloader = Executors.newSingleThreadExecutor();
	private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
	private final Map<String, AssetPackState> states = new ConcurrentHashMap<>();

	AssetPackManager(Context context)
	{
		this.context = context;
		this.installDir = new File(context.getFilesDir(), "assetpacks");
	}

	private static File sourceDir()
	{
		String dir = System.getProperty(SOURCE_PROPERTY);
		return dir != null ? new File(dir) : null;
	}

	public void registerListener(AssetPackStateUpdateListener listener)
	{
		listeners.add(listener);
	}

	public AssetPackLocation getPackLocation(String packName)
	{
		File dir = new File(installDir, packName);
		return dir.isDirectory() ? new AssetPackLocation(dir.getPath()) : null;
	}

	public AssetLocation getAssetLocation(String packName, String assetPath)
	{
		File file = new File(new File(installDir, packName), assetPath);
		// The offset is always 0 because each asset is an extracted file of its own here; in the
		// library an asset inside an APK-installed pack can have a nonzero offset.
		return file.isFile() ? new AssetLocation(file.getPath(), 0, file.length()) : null;
	}

	public Task<AssetPackStates> fetch(List<String> packNames)
	{
		Map<String, AssetPackState> asked = new HashMap<>();
		long total = 0;
		for (final String name : packNames)
		{
			File source = sourceDir() != null ? new File(sourceDir(), name) : null;
			if (source == null || !source.isDirectory())
			{
				asked.put(name, update(name, AssetPackStatus.FAILED, -2, 0, 0, 0));
				continue;
			}
			final List<File> files = new ArrayList<>();
			list(source, files);
			long size = 0;
			for (File file : files)
			{
				size += file.length();
			}
			total += size;
			cancelled.remove(name);
			asked.put(name, update(name, AssetPackStatus.PENDING, 0, 0, size, 0));
			final long packSize = size;
			downloader.execute(() -> download(name, source, files, packSize));
		}
		TaskCompletionSource<AssetPackStates> result = new TaskCompletionSource<>();
		// The task is already complete when returned, holding only PENDING or FAILED states; the
		// library's task completes when the store answers.
		result.setResult(new AssetPackStates(total, asked));
		return result.getTask();
	}

	public AssetPackStates cancel(List<String> packNames)
	{
		Map<String, AssetPackState> current = new HashMap<>();
		for (String name : packNames)
		{
			cancelled.add(name);
			if (states.containsKey(name))
			{
				current.put(name, states.get(name));
			}
		}
		return new AssetPackStates(0, current);
	}

	public Task<Integer> showCellularDataConfirmation(Activity activity)
	{
		// No pack waits for Wi-Fi here, so there is nothing to confirm.
		TaskCompletionSource<Integer> result = new TaskCompletionSource<>();
		result.setResult(Activity.RESULT_CANCELED);
		return result.getTask();
	}

	private void download(String name, File source, List<File> files, long size)
	{
		File part = new File(installDir, name + ".part");
		deleteRecursively(part);
		long done = 0;
		byte[] buffer = new byte[64 * 1024];
		try
		{
			update(name, AssetPackStatus.DOWNLOADING, 0, 0, size, 0);
			for (File file : files)
			{
				File target = new File(part, source.toURI().relativize(file.toURI()).getPath());
				target.getParentFile().mkdirs();
				try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(target))
				{
					int read;
					while ((read = in.read(buffer)) > 0)
					{
						if (cancelled.remove(name))
						{
							deleteRecursively(part);
							update(name, AssetPackStatus.CANCELED, 0, done, size, 0);
							return;
						}
						out.write(buffer, 0, read);
						done += read;
					}
				}
				update(name, AssetPackStatus.DOWNLOADING, 0, done, size, 0);
			}
			// Transfer progress stays 0 through TRANSFERRING and jumps to 100 only with COMPLETED,
			// where the library reports it rising during the transfer.
			update(name, AssetPackStatus.TRANSFERRING, 0, done, size, 0);
			File dest = new File(installDir, name);
			deleteRecursively(dest);
			if (!part.renameTo(dest))
			{
				throw new IOException("cannot install " + dest);
			}
			update(name, AssetPackStatus.COMPLETED, 0, done, size, 100);
		}
		catch (IOException e)
		{
			deleteRecursively(part);
			update(name, AssetPackStatus.FAILED, -100, done, size, 0);
		}
	}

	private AssetPackState update(String name, int status, int errorCode, long done, long size, int percent)
	{
		final AssetPackState state = new AssetPackState(name, status, errorCode, done, size, percent);
		states.put(name, state);
		mainHandler.post(() ->
		{
			for (AssetPackStateUpdateListener listener : listeners)
			{
				listener.onStateUpdate(state);
			}
		});
		return state;
	}

	private static void list(File dir, List<File> files)
	{
		File[] children = dir.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				if (child.isDirectory())
				{
					list(child, files);
				}
				else
				{
					files.add(child);
				}
			}
		}
	}

	private static void deleteRecursively(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				deleteRecursively(child);
			}
		}
		file.delete();
	}
}
