package tools.install.engines;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The install log "name.log" in the records folder, which Omjrmv reads to uninstall. It is opened
 * for appending and each line is written at once, because the log is never closed.
 */
public class InstallLog
{
    private PrintWriter out;

    public InstallLog(String installationName) throws IOException
    {
        out = new PrintWriter(new FileWriter(OMAInstallUtils.getRecordsFile(installationName + ".log"), true), true);
    }

    public void addFile(String path)
    {
        out.println("File=" + path);
    }

    public void addDir(String path)
    {
        out.println("Dir=" + path);
    }

    public void addUpgradeFiles(String path)
    {
        out.println("UpgradeFile=" + path);
    }
}
