/*
 * Mutable record for one Drive file: its parent entry, Drive id, etag, save type, name and
 * last-sync value. It also carries a ResultCode state that each file Callable resets before its
 * request and sets on failure. buildFile turns these fields into Drive metadata with app
 * properties.
 */
package app.drive;

import android.util.ArrayMap;

import com.google.api.services.drive.model.File;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public final class DriveOperation {
    public DriveEntry parent;
    public String fileId;
    public String etag;
    public DriveSession service;
    public String lastSync;

    public final AtomicReference state;
    public final String name;
    public final String saveType;

    /**
     * For a file not yet in Drive; fileId stays null until CreateFileCall stores the id returned
     * on creation.
     */
    public DriveOperation(DriveSession session, DriveEntry parent, String name, String etag, String saveType, String lastSync) {
        this(parent, name, etag, saveType, lastSync);
        this.service = session;
        this.fileId = null;
    }

    /**
     * For a file already known in Drive by its id.
     */
    public DriveOperation(DriveSession session, String fileId, DriveEntry parent, String name, String etag, String saveType, String lastSync) {
        this(parent, name, etag, saveType, lastSync);
        this.service = session;
        this.fileId = fileId;
    }

    /**
     * service and fileId are left null by this constructor.
     */
    public DriveOperation(DriveEntry parent, String name, String etag, String saveType, String lastSync) {
        this.state = new AtomicReference(ResultCode.Success);
        this.etag = etag;
        this.saveType = saveType;
        this.name = name;
        this.parent = parent;
        this.lastSync = lastSync;
    }

    public final ResultCode getState() {
        return (ResultCode)this.state.get();
    }

    /**
     * An empty saveType gives the bare name. For example saveType "slot" and name "a" give
     * "slot/a".
     */
    public final String getFullPath() {
        return this.saveType.isEmpty() ? this.name : this.saveType + "/" + this.name;
    }

    public final File buildFile(boolean parents) {
        File file = new File();
        ArrayMap<String, String> propMap = new ArrayMap<>();
        // ETAG and SAVE_TYPE are always written, LAST_SYNC only when it is non-null.
        propMap.put("ETAG", this.etag);
        propMap.put("SAVE_TYPE", this.saveType);
        if(this.lastSync != null) {
            propMap.put("LAST_SYNC", this.lastSync);
        }

        file.setAppProperties(propMap);
        file.setName(this.name);
        // MoveFileCall passes false and sets parents through addParents and removeParents; when
        // true, the parent must be a DriveFolder.
        if(this.parent != null  && parents) {
            ArrayList<String> parentList = new ArrayList<>();
            parentList.add(((DriveFolder)this.parent).fileId);
            file.setParents(parentList);
        }

        return file;
    }
}
