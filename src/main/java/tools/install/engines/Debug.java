package tools.install.engines;

/**
 * Debug output to standard error. A message is written when its level is at or under the level
 * that init() takes from the system property debug.level (1 by default).
 */
public class Debug
{
    private static int iLevel = 1;

    public static void init()
    {
        iLevel = Integer.parseInt(System.getProperty("debug.level", "1").trim());
    }

    public static void out(String sClass, String sMethod, String sText)
    {
        out(sClass, sMethod, sText, 2);
    }

    public static void out(String sClass, String sMethod, String sText, int level)
    {
        if(level <= iLevel)
        {
            System.err.println(sClass + "." + sMethod + ": " + sText);
        }
    }
}
