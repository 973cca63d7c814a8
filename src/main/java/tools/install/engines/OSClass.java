package tools.install.engines;

/**
 * Base of the installers: finds the system type from the system property os.name.
 */
public class OSClass
{
    /** 1 for Windows NT, 2 for NetWare, 4 for Linux, 16 for the other Windows names, 0 otherwise */
    protected int iSystemType;

    public OSClass()
    {
        String sOsName = System.getProperty("os.name", "");
        if(sOsName.equals("Windows NT"))
            iSystemType = 1;
        else if(sOsName.startsWith("NetWare"))
            iSystemType = 2;
        else if(sOsName.equals("Linux"))
            iSystemType = 4;
        else if(sOsName.startsWith("Windows"))
            iSystemType = 16;
        else
            iSystemType = 0;
    }
}
