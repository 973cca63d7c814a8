package tools.install.engines;

import java.util.Properties;

/**
 * Reads and drops the registration of an installation for uninstall.
 */
public class InstallPathReader
{
    public String getInstallPath(String name)
    {
        return new OMAInstallUtils(null).getInstallPath(name);
    }

    public void unRegister(String name)
    {
        Properties props = OMAInstallUtils.loadRegistrations();
        props.remove(name + ".InstallPath");
        props.remove(name + ".Version");
        OMAInstallUtils.storeRegistrations(props);
    }
}
