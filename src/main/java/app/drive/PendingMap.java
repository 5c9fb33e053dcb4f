package app.drive;

import java.util.HashMap;

// Folder creation states keyed by (folder name, parent file id)
public final class PendingMap extends HashMap
{
}
