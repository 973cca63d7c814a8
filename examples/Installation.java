import tools.install.BaseInstall;

/**
 * The installer of an example component, started as usage() shows. The INI and the files of the
 * component lie in the source folder, by default the working folder.
 */
public class Installation extends BaseInstall
{
    public Installation()
    {
        INSTALLATIONNAME = "tools.install.example";
        INSTALLINI = "example.ini";
        UNINSTALLDISPLAYSTRING = "Example Component";
        INSTALLJARNAME = "example-install.jar";
        OMADISPLAYSTRING = "Example Component 2.1";
        INSTALLAUTRYDBID = 42;
    }

    public static void main(String[] args)
    {
        Installation installation = new Installation();
        if(args.length == 1 && args[0].equals("-u"))
            installation.unInstall();
        else if(args.length == 2 && args[0].equals("-i"))
            installation.install("", args[1]);
        else if(args.length == 3 && args[0].equals("-ic"))
            installation.install(args[2], args[1]);
        else
            usage();
    }
}
