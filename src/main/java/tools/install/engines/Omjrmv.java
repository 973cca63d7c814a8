package tools.install.engines;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Vector;

/**
 * Removes what the install log of an installation names, then the log itself (on an upgrade,
 * the log is kept with the folders that stay).
 */
public class Omjrmv
{
    private File fLog;
    private Vector<String> files = new Vector<String>();
    private Vector<String> dirs = new Vector<String>();
    private Vector<String> upgradeFiles = new Vector<String>();
    private boolean bRebootAllowed;
    private boolean bUpgrade;

    public Omjrmv(String installationName) throws IOException
    {
        fLog = OMAInstallUtils.getRecordsFile(installationName + ".log");
        if(!fLog.isFile())
            throw new FileNotFoundException(fLog.getPath());
        BufferedReader reader = new BufferedReader(new FileReader(fLog));
        try
        {
            for(String line = reader.readLine(); line != null; line = reader.readLine())
            {
                if(line.startsWith("File="))
                    files.addElement(line.substring(5));
                else if(line.startsWith("Dir="))
                    dirs.addElement(line.substring(4));
                else if(line.startsWith("UpgradeFile="))
                    upgradeFiles.addElement(line.substring(12));
            }
        }
        finally
        {
            reader.close();
        }
    }

    public void setRebootAllowed(boolean allowed)
    {
        bRebootAllowed = allowed;
    }

    public void setUpgradeInstall(boolean upgrade)
    {
        bUpgrade = upgrade;
    }

    /**
     * Removes the logged files and links, but on an upgrade not the upgrade files; then the
     * logged folders that are empty, deepest first; then the log, which an upgrade keeps.
     */
    public void runDelete()
    {
        for(String file : files)
        {
            if(bUpgrade && OMAInstallUtils.isUpgradeFile(file, upgradeFiles))
                continue;
            try
            {
                Files.deleteIfExists(Paths.get(file));
            }
            catch(IOException e)
            {
                Debug.out("Omjrmv", "runDelete", "Could not remove " + file + ": " + e, 1);
                if(bRebootAllowed)
                    RebootNotifier.setRebootNecessary();
            }
        }
        Collections.sort(dirs, (a, b) -> b.length() - a.length());
        for(String dir : dirs)
        {
            new File(dir).delete();
        }
        if(!bUpgrade)
        {
            fLog.delete();
            return;
        }
        // On an upgrade the folders that stay are still named in the log, which the new version
        // appends to, so that its uninstall removes them too.
        try
        {
            PrintWriter out = new PrintWriter(new FileWriter(fLog));
            for(String dir : dirs)
            {
                if(new File(dir).isDirectory())
                    out.println("Dir=" + dir);
            }
            out.close();
        }
        catch(IOException e)
        {
            Debug.out("Omjrmv", "runDelete", "Could not rewrite the log: " + e, 1);
        }
    }
}
