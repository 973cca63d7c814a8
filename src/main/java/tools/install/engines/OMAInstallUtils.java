package tools.install.engines;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * The install steps. What they make is written to the install log, when there is one. The
 * registrations (install path and version of each installation, the registry values and the
 * system path) are kept in the file OMInstal.reg in the records folder.
 */
public class OMAInstallUtils
{
    static final String REGISTRATIONS = "OMInstal.reg";

    private InstallLog lInstallLog;

    public OMAInstallUtils(InstallLog log)
    {
        lInstallLog = log;
    }

    /** A file in the records folder: the system property install.home, by default the user's home */
    static File getRecordsFile(String name)
    {
        return new File(System.getProperty("install.home", System.getProperty("user.home")), name);
    }

    static Properties loadRegistrations()
    {
        Properties props = new Properties();
        try
        {
            InputStream in = new FileInputStream(getRecordsFile(REGISTRATIONS));
            try
            {
                props.load(in);
            }
            finally
            {
                in.close();
            }
        }
        catch(IOException e)
        {
            Debug.out("OMAInstallUtils", "loadRegistrations", "No registrations read: " + e, 4);
        }
        return props;
    }

    static void storeRegistrations(Properties props)
    {
        try
        {
            OutputStream out = new FileOutputStream(getRecordsFile(REGISTRATIONS));
            try
            {
                props.store(out, null);
            }
            finally
            {
                out.close();
            }
        }
        catch(IOException e)
        {
            Debug.out("OMAInstallUtils", "storeRegistrations", "Registrations not written: " + e, 1);
        }
    }

    /** The registered version, or "" when the installation is not registered */
    public String getVersion(String name)
    {
        return loadRegistrations().getProperty(name + ".Version", "");
    }

    /** The registered install path, or "" when the installation is not registered */
    public String getInstallPath(String name)
    {
        return loadRegistrations().getProperty(name + ".InstallPath", "");
    }

    public void RegisterInstallation(String name, String path, String version)
    {
        Properties props = loadRegistrations();
        props.setProperty(name + ".InstallPath", path);
        props.setProperty(name + ".Version", version);
        storeRegistrations(props);
    }

    /** Above 0 when a is newer than b, 0 when equal, below 0 when older */
    public int CompareVersions(String a, String b)
    {
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        for(int i = 0; i < Math.max(partsA.length, partsB.length); i++)
        {
            int diff = Long.compare(versionPart(partsA, i), versionPart(partsB, i));
            if(diff != 0)
                return diff;
        }
        return 0;
    }

    private static long versionPart(String[] parts, int i)
    {
        try
        {
            return Long.parseLong(parts[i].trim());
        }
        catch(RuntimeException e)
        {
            return 0;
        }
    }

    private void log(boolean isDir, String path)
    {
        if(lInstallLog == null)
            return;
        if(isDir)
            lInstallLog.addDir(path);
        else
            lInstallLog.addFile(path);
    }

    /** Makes the folder and its missing parents, logging each folder made */
    private void makeDirs(File dir) throws InstallCriticalException
    {
        if(dir == null || dir.isDirectory())
            return;
        makeDirs(dir.getAbsoluteFile().getParentFile());
        if(!dir.mkdir())
            throw new InstallCriticalException("Could not make the folder " + dir, "6");
        log(true, dir.getPath());
    }

    public void createBaseInstallationDirectories(String dest) throws InstallCriticalException
    {
        makeDirs(new File(dest));
    }

    /**
     * Copies each "file=target folder" from the source path. On an upgrade an existing upgrade
     * file is kept. Then makes the special folders.
     */
    public void copyFiles(Vector files, Vector specialDirs, Vector upgradeFiles, String sourcepath, boolean upgrade) throws InstallCriticalException
    {
        for(int i = 0; i < files.size(); i++)
        {
            String entry = (String)files.elementAt(i);
            int eq = entry.indexOf('=');
            String src = entry.substring(0, eq);
            File destFolder = new File(entry.substring(eq + 1));
            File target = new File(destFolder, new File(src).getName());
            makeDirs(destFolder);
            if(!(upgrade && target.exists() && isUpgradeFile(target.getPath(), upgradeFiles)))
            {
                copyFile(sourcepath + src, destFolder.getPath());
            }
            log(false, target.getPath());
        }
        for(int i = 0; i < specialDirs.size(); i++)
        {
            makeDirs(new File((String)specialDirs.elementAt(i)));
        }
    }

    static boolean isUpgradeFile(String path, Iterable upgradeFiles)
    {
        for(Object upgradeFile : upgradeFiles)
        {
            if(path.endsWith((String)upgradeFile))
                return true;
        }
        return false;
    }

    public void copyFile(String src, String destFolder) throws InstallCriticalException
    {
        try
        {
            Files.copy(Paths.get(src), Paths.get(destFolder, new File(src).getName()), StandardCopyOption.REPLACE_EXISTING);
        }
        catch(IOException e)
        {
            throw new InstallCriticalException("Could not copy " + src + " to " + destFolder + ": " + e, "5");
        }
    }

    public String convertToJavaFilePath(String path)
    {
        return path.replace('\\', '/');
    }

    /** Stores each "KEY\Name=value"; the registrations file stands for the registry */
    public void addRegValues(Vector list)
    {
        Properties props = loadRegistrations();
        for(int i = 0; i < list.size(); i++)
        {
            String entry = (String)list.elementAt(i);
            int eq = entry.indexOf('=');
            props.setProperty(entry.substring(0, eq), entry.substring(eq + 1));
        }
        storeRegistrations(props);
    }

    /** Adds each folder once to the system path, the registration Path */
    public void addPathElementToSystem(Vector list)
    {
        Properties props = loadRegistrations();
        Set<String> elements = new LinkedHashSet<String>();
        String path = props.getProperty("Path", "");
        if(!path.equals(""))
            elements.addAll(Arrays.asList(path.split(File.pathSeparator)));
        for(int i = 0; i < list.size(); i++)
        {
            elements.add((String)list.elementAt(i));
        }
        props.setProperty("Path", String.join(File.pathSeparator, elements));
        storeRegistrations(props);
    }

    public void makeLinuxLibLinks(Vector list) throws InstallCriticalException
    {
        makeLinks(list);
    }

    public void makeLinuxBinLinks(Vector list) throws InstallCriticalException
    {
        makeLinks(list);
    }

    /** Makes each "link=target" symbolic link, replacing an older link */
    private void makeLinks(Vector list) throws InstallCriticalException
    {
        for(int i = 0; i < list.size(); i++)
        {
            String entry = (String)list.elementAt(i);
            int eq = entry.indexOf('=');
            Path link = Paths.get(entry.substring(0, eq));
            makeDirs(link.toAbsolutePath().getParent().toFile());
            try
            {
                Files.deleteIfExists(link);
                Files.createSymbolicLink(link, Paths.get(entry.substring(eq + 1)));
            }
            catch(IOException e)
            {
                throw new InstallCriticalException("Could not make the link " + link + ": " + e, "7");
            }
            log(false, link.toString());
        }
    }
}
