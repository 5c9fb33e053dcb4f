// Stands in for firebase-common's LibraryVersionComponent; a() is what its obfuscated lambda runs: the
// library name paired with the version the extractor reads from the app's Context.
package com.google.firebase.platforminfo;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;

import java.util.AbstractMap;

public final class LibraryVersionComponent
{
	public interface VersionExtractor
	{
		String extract(Context context);
	}

	public static Object a(String name, VersionExtractor extractor, ComponentContainer container)
	{
		// A map entry of the name and version, where firebase-common builds a LibraryVersion.
		return new AbstractMap.SimpleImmutableEntry<>(name, extractor.extract(container.get(Context.class)));
	}
}
