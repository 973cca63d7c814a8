/*
 * Stand-in for the native install-database interface, which can't be had here. It keeps the
 * rows in the properties file OMInstal.db in the records folder (the system property
 * install.home, by default the user's home folder), as "id.field=value", read and written at
 * each call.
 */
package dcominst.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class OMDBJIntf
{
    private static File dbFile()
    {
        return new File(System.getProperty("install.home", System.getProperty("user.home")), "OMInstal.db");
    }

    private static Properties load() throws IOException
    {
        Properties rows = new Properties();
        if(dbFile().exists())
        {
            InputStream in = new FileInputStream(dbFile());
            try
            {
                rows.load(in);
            }
            finally
            {
                in.close();
            }
        }
        return rows;
    }

    private static void store(Properties rows) throws IOException
    {
        OutputStream out = new FileOutputStream(dbFile());
        try
        {
            rows.store(out, null);
        }
        finally
        {
            out.close();
        }
    }

    /** Stores the value under the id and field */
    public void AuOMDBInstallUpdate(int id, int field, String value) throws IOException
    {
        Properties rows = load();
        rows.setProperty(id + "." + field, value);
        store(rows);
    }

    /** Removes every value of the id */
    public void AuOMDBInstallDeleteAll(int id) throws IOException
    {
        Properties rows = load();
        rows.keySet().removeIf(key -> ((String)key).startsWith(id + "."));
        store(rows);
    }
}
