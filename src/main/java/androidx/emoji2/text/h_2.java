package androidx.emoji2.text;

import com.belrebex.framework.MigrationController;

/**
 * Carries the answer of the keep-or-sync question to the migration on the Drive executor.
 */
public final class h_2 implements Runnable
{
    public final MigrationController controller;
    public final int choice;

    public h_2(final MigrationController controller, final int choice, final int kind)
    {
        this.controller = controller;
        this.choice = choice;
    }

    @Override
    public final void run()
    {
        controller.advance(choice);
    }
}
