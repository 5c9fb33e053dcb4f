/*
 * Catches System.exit for the run of one action. It installs a SecurityManager that allows every
 * permission but turns an exit into a SecurityException carrying the status, parses the status
 * back, and then restores the previous manager.
 */
package com.belrebex.framework;

/** Runs an action that ends in System.exit, catching the exit, and gives back the exit status. */
public final class ExitTrap
{
    private ExitTrap()
    {
    }

    @SuppressWarnings("removal")
    public static int exitStatusOf(Runnable action)
    {
        // Kept so the finally block can put it back, even when the action throws.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager()
        {
            // Allowing every other permission lets the action run normally; only the exit is
            // stopped.
            @Override
            public void checkPermission(java.security.Permission perm)
            {
            }

            @Override
            public void checkExit(int status)
            {
                throw new SecurityException(Integer.toString(status));
            }
        });
        try
        {
            action.run();
            // An action that returns without exiting fails the case.
            throw new AssertionError("no exit");
        }
        catch (SecurityException e)
        {
            // The status travels as the exception's message; an exit of 0 arrives as "0" and comes
            // back as 0.
            return Integer.parseInt(e.getMessage());
        }
        finally
        {
            System.setSecurityManager(previous);
        }
    }
}
