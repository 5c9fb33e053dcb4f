/*
 * Builds a Callable whose call() either returns null or throws an IOException carrying a fixed
 * message, chosen by the kind given at construction.
 */
package com.belrebex.framework;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class CloudFailureCallable implements Callable
{
    public final int kind;

    public CloudFailureCallable(int inKind)
    {
        this.kind = inKind;
    }

    @Override
    public final Object call() throws IOException {
        // Only kind 1 returns null; kinds 0 and 2 to 6 and any other value throw, so a task that
        // runs this finishes with that exception.
        switch (kind) {
            case 0:
                throw new IOException("findOrCreateSaveFolder() failed");
            case 1:
                return null;
            case 2:
                throw new IOException("searchChildren() failed");
            case 3:
                throw new IOException("findFilesCloudDrive() failed");
            case 4:
                throw new IOException("searchChildren() failed");
            case 5:
                throw new IOException("findDeduplicateOrCreateFolderCloudDrive() failed");
            case 6:
                throw new IOException("findDeduplicateOrCreateFolderCloudDrive() failed");
            default:
                throw new IOException("findDeduplicateOrCreateFolderCloudDrive() failed");
        }
    }
}
