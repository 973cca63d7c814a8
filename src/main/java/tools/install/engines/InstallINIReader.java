package tools.install.engines;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Reads a component's install INI. Blank lines and lines that start with ";" are skipped. The
 * paths on the destination side are taken under the destination unless they are absolute;
 * [UpgradeFiles] entries stay relative.
 */
public class InstallINIReader
{
    private String sDestination;
    private HashMap<String, Vector<String>> sections = new HashMap<String, Vector<String>>();

    public InstallINIReader(String iniPath, String destination) throws IOException
    {
        sDestination = destination;
        BufferedReader reader = new BufferedReader(new FileReader(iniPath));
        try
        {
            Vector<String> section = new Vector<String>();
            for(String line = reader.readLine(); line != null; line = reader.readLine())
            {
                line = line.trim();
                if(line.startsWith("["))
                {
                    section = new Vector<String>();
                    sections.put(line.substring(1, line.indexOf(']')), section);
                }
                else if(!line.equals("") && !line.startsWith(";"))
                {
                    section.addElement(line);
                }
            }
        }
        finally
        {
            reader.close();
        }
    }

    private Vector<String> getSection(String name)
    {
        Vector<String> section = sections.get(name);
        return section == null ? new Vector<String>() : section;
    }

    private String resolve(String path)
    {
        return new File(path).isAbsolute() ? path : sDestination + "/" + path;
    }

    /** The entries of a section with their paths resolved: the value of "key=value", and the key too with keyToo */
    private Vector<String> getResolved(String name, boolean keyToo)
    {
        Vector<String> list = new Vector<String>();
        for(String entry : getSection(name))
        {
            int eq = entry.indexOf('=');
            if(eq < 0)
                list.addElement(resolve(entry));
            else
                list.addElement((keyToo ? resolve(entry.substring(0, eq)) : entry.substring(0, eq)) + "="
                    + resolve(entry.substring(eq + 1)));
        }
        return list;
    }

    /** [Install] Version, or "" when there is none */
    public String getVersion()
    {
        for(String entry : getSection("Install"))
        {
            if(entry.startsWith("Version="))
                return entry.substring(8).trim();
        }
        return "";
    }

    /** "source file=target folder" */
    public Vector getFileList()
    {
        return getResolved("Files", false);
    }

    public Vector getSpecialDirList()
    {
        return getResolved("SpecialDirs", false);
    }

    public Vector getUpgradeFilesList()
    {
        return getSection("UpgradeFiles");
    }

    public Vector getPreserveFileList()
    {
        return getUpgradeFilesList();
    }

    /** "KEY\Name=value" */
    public Vector getRegValueList()
    {
        return getSection("RegValues");
    }

    public Vector getSystemPathList()
    {
        return getResolved("SystemPath", false);
    }

    /** "link=target" */
    public Vector getLinuxLibLinkList()
    {
        return getResolved("LinuxLibLinks", true);
    }

    public Vector getLinuxBinLinkList()
    {
        return getResolved("LinuxBinLinks", true);
    }
}
