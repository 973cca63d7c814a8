package tools.install.engines;

/**
 * Remembers that a file could not be removed while a reboot was allowed.
 */
public class RebootNotifier
{
    private static boolean bRebootNecessary = false;

    public static void setRebootNecessary()
    {
        bRebootNecessary = true;
    }

    public static boolean isRebootNecessary()
    {
        return bRebootNecessary;
    }
}
