/*
 * Runnable that passes the stored choice to MigrationController.advance when run, so that the
 * answer can be queued onto another thread.
 */
package com.belrebex.framework;

/**
 * Carries the answer of the keep-or-sync question to the migration on the Drive executor.
 */
public final class MigrationAnswer implements Runnable
{
    public final MigrationController controller;
    public final int choice;

    public MigrationAnswer(final MigrationController controller, final int choice, final int kind)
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
