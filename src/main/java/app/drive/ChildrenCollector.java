/*
 * Continuation with two roles chosen by kind. Kind 0 appends a finished listing's collection to
 * the shared children list. Any other kind returns that accumulated list once the awaited task
 * succeeds. Both roles throw IOException on failure, which fails the chain.
 */
package app.drive;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public final class ChildrenCollector implements Continuation {
    public final int kind;
    public final ArrayList children;

    public ChildrenCollector(int kind, ArrayList children) {
        this.kind = kind;
        this.children = children;
    }

    @Override
    public final Object then(Task task) throws IOException {
        switch(this.kind) {
            case 0:
                // A successful task with a null result also counts as a failure here.
                if(task.isSuccessful() && task.getResult() != null) {
                    Collection entries = (Collection)task.getResult();
                    // Every collector built by one ChildrenSearch shares this list, so all
                    // entries' listings end up in a single list.
                    this.children.addAll(entries);
                    return null;
                }

                throw new IOException("searchChildren() failed");
            default:
                if(task.isSuccessful()) {
                    return this.children;
                }

                throw new IOException("searchChildren() failed");
        }
    }
}
