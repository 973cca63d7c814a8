package tools.install;

import dcominst.tools.OMDBJIntf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import tools.install.engines.Debug;
import tools.install.engines.Inimodifier;
import tools.install.engines.InstallCriticalException;
import tools.install.engines.InstallINIReader;
import tools.install.engines.InstallLog;
import tools.install.engines.InstallPathReader;
import tools.install.engines.OMAInstallUtils;
import tools.install.engines.OSClass;
import tools.install.engines.Omjrmv;
import tools.install.engines.RebootNotifier;

/**
 * Base for component installers. The upper-case instance fields are never assigned in this class,
 * but install, runinstall, unInstall and checkDependencies read them, so a subclass must set them
 * before calling any of these.
 */
public class BaseInstall extends OSClass
{
    /** The fully qualified installation name of the componenet */
    protected String INSTALLATIONNAME;
    /** The name of the INI file for this installation */
    protected String INSTALLINI;
    /** The unique name string * for uninstall purposes that goes on the uninstall list */
    protected String UNINSTALLDISPLAYSTRING;
    /** The name of the INSTALL JAR file that contains this installation */
    protected String INSTALLJARNAME;
    /**  The Display String for OMA os side interface */
    protected String OMADISPLAYSTRING;
    /**  The Auto Install table ID  */
    protected int INSTALLAUTRYDBID;
    /** return value when install fails  */
    protected static int INSTALLFAILED;    
    /** return value when alread installed  */
    protected static int ALREADYINSTALLED = 1;
    /** return value when install success  */
    protected static int INSTALLSUCCESS = 2;        

    /**  The installation Log File for generally use for this installation */
    protected InstallLog lInstallLog;
    /**  The utilities class for general use by all of the other classes */
    protected OMAInstallUtils omiUtils;
    /** The base deployment directory */
    protected String sDestinationPath;

    /** The Source path string */
    protected String sgSourcePath;
    /** The install path read when uninstalling */
    protected String sUninstallPath;
    
    /** The System ID string passed to the install */
    protected String sSystemID;

    /**  The INI read class that is used to access and parse the install INI file */
    protected InstallINIReader iIniReader;

    /** A boolean flag to indicate to OMJRMV that a reboot should be performed or not */
    protected boolean bRebootAllowed;
    
    /** A boolean flag to indicate to OMJRMV that the current install is an upgrade */
    protected boolean bUpgrade;
    /** the databasefilename */ 
    static String INSTALLDBNAME = "OMInstal.db";
    
    /**
     * Sets up the default flags and utilities and initializes debugging.
     */
    public BaseInstall()
    {
        bUpgrade = false;
        bRebootAllowed = true;

        // The utilities start without an install log. runinstall replaces this with one bound to
        // the new log, so that copied files are recorded for uninstall.
        omiUtils = new OMAInstallUtils(null);
         /* initialize the dubugging utility with
         default values */
        Debug.init();
    }
    /**
     * Prints the command-line usage.
     */
    public static void usage()
    {
        System.out.println("Installation -u");
        System.out.println("Installation -i destpath");
        System.out.println("Installation -ic destpath sourcepath");
        return;
    }

    /**This function writes the installed version, the install status and the
       message ids of this installation to the dependency file.
    */
    public void checkDependencies(String depFile, String sgSourcePath, String status, java.util.Vector msgs)
    {
        String reqversion ="";
        String installversion ="";
        Inimodifier inimodifier = null;
        String ssourcepath;
        if(msgs == null)
        {
            // A null list is replaced by a new one, so in that case the caller never sees the
            // added message ids.
            msgs = new java.util.Vector();
        }
        // Turns the source path into forward-slash form with one trailing slash, e.g. "C:\src"
        // becomes "C:/src/". A null or empty path becomes "", so the INI is looked up relative to
        // the working directory.
        if(sgSourcePath != null && !sgSourcePath.equals(""))
        {
            ssourcepath = sgSourcePath.replace('\\','/');
            if(!ssourcepath.endsWith("/"))
            {
                ssourcepath += "/";
            }
        }
        else
        {
            ssourcepath = "";
        }
        try
        {        
            // If the INI cannot be read, the required version stays "" and the comparison below
            // still runs against it.
            InstallINIReader iIniReader = new InstallINIReader(ssourcepath+INSTALLINI,"TEMP");
            reqversion = iIniReader.getVersion();
        }
        catch(IOException ineext)
        {
            Debug.out("Installation", "install", "Exception caught during INI initiation" + ineext.toString(), 1);    
            
        }           
        OMAInstallUtils omiUtils = new OMAInstallUtils(null);
        installversion = omiUtils.getVersion(INSTALLATIONNAME);
        if(!installversion.equals("") && installversion != null )
        {
            // A positive result means the installed version is newer: the status is forced to "2"
            // and id "29" is added. On equal versions a passed-in status of "2" is kept, otherwise
            // it becomes "1", and "28" is added. An older installed version adds "27;" plus that
            // version, e.g. "27;4.1".
            int compval = omiUtils.CompareVersions(installversion,reqversion);
            if(compval > 0)
            {
                status = "2";
                msgs.addElement("29");
            }
            else if(compval == 0)
            {
                if(!"2".equals(status))
                {
                    status = "1";
                }
                msgs.addElement("28");
            }
            else
            {
                msgs.addElement("27;" + installversion);
            }
        }
        
        try
        {
            inimodifier = new Inimodifier(depFile);
            // An empty installed version is written as the literal text "null".
            if(installversion == "")
            {
                installversion = "null";
            }
            // For a component X with two messages this appends X.installedversion=...,
            // X.status=..., X.numofmsgs=2, X.msgid.0=... and X.msgid.1=... to the dependency file.
            inimodifier.appendcontent("",INSTALLATIONNAME + ".installedversion=" + installversion);
            inimodifier.appendcontent("",INSTALLATIONNAME + ".status=" + status );
            if ( msgs != null && msgs.size() > 0)
            {
                inimodifier.appendcontent("",INSTALLATIONNAME + ".numofmsgs=" + msgs.size());
                for(int i=0;i<msgs.size();i++)
                {
                    inimodifier.appendcontent("",INSTALLATIONNAME + ".msgid."+i+"="+ msgs.elementAt(i));
                }
            }  
            if(inimodifier == null)
                return;
            inimodifier.flush();
        }
        catch(InstallCriticalException ineext)
        {
            Debug.out("BaseInstall", "checkDependencies", "IOException while reading depFile: " + ineext.toString(), 1);    
            
        }         
        return;
    }    
    /*
     * The main mechanism that controls and sequences the order of the execution of the
     * installation.  The procedure is <EM>Final</EM> so it can't be overridden.
     *
     * @param sourcepath  The path name of the extracted JAR file and its related artifacts that include the files,
     * INI file, and log file
     *
     * If an older version is installed, it is uninstalled first and its install path is reused.
     * The result is written to the install database, and a reboot notice is printed when one is needed.
     */
    public final void install(String sourcepath, String destinationpath)
    {
        // Same as the four-argument form with no uninstall path and no system ID.
        install(sourcepath,destinationpath, null, null);
    }
    public final void install(String sourcepath, String destinationpath, String uninstallpath, String sysID)
    {
        String sourcelocalpath = sourcepath;
        int iStatus = INSTALLSUCCESS;
        String sErrorMsg = "";
        String DB_ensapname = "";
        boolean bStarted = false;
        sSystemID = sysID;
        Debug.out("BaseInstall", "install", "Installation Name: " + INSTALLATIONNAME);        
        try
        {
            sDestinationPath = destinationpath;
            if(sourcepath != null && !sourcepath.equals(""))
            {
                sourcelocalpath = sourcepath.replace('\\','/');
                
                if(!sourcelocalpath.endsWith("/"))
                {
                    sourcelocalpath += "/";
                }
            }
            else
            {
                sourcelocalpath = "";
            }
            // A null destination aborts the install with message id "1".
            if(sDestinationPath == null)
            {
                throw new InstallCriticalException("Destination Path is null","1");
            }
            sDestinationPath = sDestinationPath.replace('\\','/');
            InstallINIReader iIniReader = null;
            InstallLog ilog = null;
            String sFutureVersion = "";
            try
            {
                iIniReader = new InstallINIReader(sourcelocalpath+INSTALLINI,sDestinationPath);
                sFutureVersion = iIniReader.getVersion();
            }
            catch(IOException ineext)
            {
                Debug.out("Installation", "install", "Exception caught during INI initiation" + ineext.toString(), 1);                
                // An unreadable INI aborts with message id "4" before anything is changed.
                throw new InstallCriticalException("Could not initialize Install INI file","4");
            }           

            /* Check to see if this is an upgrade */
            String sCurrentVersion ="";
            OMAInstallUtils omiUtils = new OMAInstallUtils(null);
            sCurrentVersion = omiUtils.getVersion(INSTALLATIONNAME);
            if(!sCurrentVersion.equals("") && sCurrentVersion != null )
            {
                int compval = omiUtils.CompareVersions(sCurrentVersion,sFutureVersion);
                // Only a newer installed version aborts, with message id "2". An equal version
                // still goes through the upgrade path, so a reinstall removes and rewrites the
                // component.
                if(compval > 0)
                {
                    Debug.out("BaseInstal", "install", "The currently installed version is newer than the install image");
                    throw new InstallCriticalException("Installed version is newer than the version that you are trying to install. Please uninstall before re-installing.","2");
                }
                bUpgrade = true;
                // unInstall passes this flag to Omjrmv, so removing the old version during an
                // upgrade runs with reboot not allowed.
                bRebootAllowed = false;
                try
                {
                    ilog = new InstallLog(INSTALLATIONNAME);
                    // The preserve list goes into the log before the old version is removed.
                    // bUpgrade is passed to Omjrmv so it can treat these files as upgrade files.
                    Vector uplist = iIniReader.getPreserveFileList();
                    for(int l=0;l<uplist.size();l++)
                    {
                        ilog.addUpgradeFiles((String)uplist.elementAt(l));
                    }
                }
                catch(IOException ineext)
                {
                Debug.out("Installation", "install", "Exception caught during InstallLog initiation" + ineext.toString(), 1);                
                throw new InstallCriticalException("Could not initialize Install log file for upgrade","4");
                }

            /* since it is an upgrade, get the install path of the old version */
               String sInstallPath = omiUtils.getInstallPath(INSTALLATIONNAME);
               File fInstallPath = new File(sInstallPath);
               // The old path must still exist. Otherwise the upgrade aborts with id "3" before
               // the old version is removed.
               if(!fInstallPath.isDirectory())
               {
                    Debug.out("BaseInstall", "install", "Upgrade detected but old install path is invalid");
                    throw new InstallCriticalException("Upgrade detected but current installation path is not valid. Last uninstall not complete or current version corrupt.","3");
               }
            /* Use the current installpath as the destination path */
            sDestinationPath = sInstallPath;
            sDestinationPath = sDestinationPath.replace('\\','/');
            Debug.out("BaseInstall", "install", "About to uninstall current version for the upgrade",4);
            unInstall(); 
         }
        Debug.out("BaseInstal", "install", "sDestinationPath: " + sDestinationPath, 4);
            // Reboot is allowed again after the upgrade removal, so a later rollback or delete
            // follows the normal rule.
            bRebootAllowed = true;
            bStarted = true;
            runinstall(sourcelocalpath,sDestinationPath); /* then we do the current install */
        }
        catch(InstallCriticalException ice)
        {
            System.out.println("Installation Failed");
            System.out.println(ice.getMessage());
            iStatus = INSTALLFAILED;
            if(ice.getMessageText() != "")
            {
                sErrorMsg = ice.getMessageID() + ";" + ice.getMessageText();
            }
            else
            {
                 sErrorMsg = ice.getMessageID() + ";" + ice.getMessageText();
            }
             
        }
     	// For system type 2 a fixed uninstall directory is used whenever the caller gave none.
     	if(iSystemType == 2 && (uninstallpath == null || uninstallpath.compareTo("") == 0))
	    uninstallpath = "SYS:/system/dell/omanage/uninst";
        if (iStatus == INSTALLSUCCESS)
        {
            /* if the uninstall path is specified, we copy the jar file
               to the directory as instructed
            */
            if(uninstallpath != null && uninstallpath.compareTo("") != 0)
            {
                File fUninstallDir = new File(uninstallpath);
                if(!fUninstallDir.isDirectory())
                {
                    fUninstallDir.mkdir();
                    lInstallLog.addDir(uninstallpath);
                }
                String ssrcjar;
                if(sourcelocalpath != null && sourcelocalpath != "")
                {
                    ssrcjar= sourcelocalpath + "/" + INSTALLJARNAME;
                }
                else
                {
                    ssrcjar = INSTALLJARNAME;
                }
                Debug.out("BaseInstall", "install", "Uninstall Jar file path" + ssrcjar,4);
                try
                {
                    // A failed jar copy turns a successful install into a failure, which triggers
                    // the rollback below.
                    omiUtils.copyFile(ssrcjar,uninstallpath);
                    lInstallLog.addFile(uninstallpath + "/" + INSTALLJARNAME);
                }
                catch(InstallCriticalException ice)
                {
                    System.out.println("Installation Failed");
                    System.out.println(ice.toString());
                    iStatus = INSTALLFAILED;
                    if(ice.getMessageText() != "")
                    {
                        sErrorMsg = ice.getMessageID() + ";" + ice.getMessageText();
                    }
                    else
                    {
                         sErrorMsg = ice.getMessageID() + ";" + ice.getMessageText();
                    }     
                }
            }
        }
      	// A failure once runinstall has started rolls back through unInstall with reboot not
      	// allowed. An earlier failure leaves the installed version as it is.
      	if(iStatus == INSTALLFAILED && bStarted)
		{
            bRebootAllowed = false;
            unInstall();
        }
        try
        {
            Debug.out("BaseInstall", "install", "Writing to log file ");
            // Database errors must not change the install result. The native interface can fail
            // with linkage or initializer Errors, which catch(Exception) would not catch, so they
            // are caught separately.
            OMDBJIntf dbintf = new OMDBJIntf();
            OMAInstallUtils omiUtils = new OMAInstallUtils(null);
            dbintf.AuOMDBInstallUpdate(INSTALLAUTRYDBID, 3, UNINSTALLDISPLAYSTRING); 	
            dbintf.AuOMDBInstallUpdate(INSTALLAUTRYDBID, 4, "Java");
            if(uninstallpath != null && uninstallpath.compareTo("") !=0)
            {
                // Uses the field's utilities, not the local instance declared above. The value
                // stored is "<uninstall path>/<jar name>|<runtime class name>". Because getClass()
                // is used, this names the concrete subclass.
                DB_ensapname = this.omiUtils.convertToJavaFilePath(uninstallpath) + "/" + INSTALLJARNAME;
                DB_ensapname = DB_ensapname + "|" + getClass().getName();
                dbintf.AuOMDBInstallUpdate(INSTALLAUTRYDBID, 5, DB_ensapname);
            }
            // On success the version is read back after runinstall registered it, so it is the
            // newly installed version.
            if(iStatus != INSTALLFAILED)
            {
                dbintf.AuOMDBInstallUpdate(INSTALLAUTRYDBID, 8, omiUtils.getVersion(INSTALLATIONNAME));
                if(OMADISPLAYSTRING != null)
                {
                    dbintf.AuOMDBInstallUpdate(INSTALLAUTRYDBID, 9, OMADISPLAYSTRING);
                }
                dbintf.AuOMDBInstallUpdate(INSTALLAUTRYDBID, 1, "pass");
            }
            else
            {
                // Stores the "id;text" error built in the catch blocks.
                dbintf.AuOMDBInstallUpdate(INSTALLAUTRYDBID, 2, sErrorMsg);
                dbintf.AuOMDBInstallUpdate(INSTALLAUTRYDBID, 1, "fail");
            }

         }
         catch(UnsatisfiedLinkError e)
         {
              Debug.out("BaseInstall", "Install", "Exception caught while writing to .db file",4);
         }
         catch(NoClassDefFoundError e)
         {
              Debug.out("BaseInstall", "Install", "Exception caught while writing to .db file",4);
         }
         catch(ExceptionInInitializerError e)
         {
              Debug.out("BaseInstall", "Install", "Exception caught while writing to .db file",4);
         }
         catch(Exception e)
         {
              Debug.out("BaseInstall", "Install", "Exception caught while writing to .db file",4);
         }
         // Checked on every outcome, including a failed install that was rolled back.
         if(RebootNotifier.isRebootNecessary())
            System.out.println("Please reboot");
    }
    /**
     * The method that is called to do the actual installation of the component.
     * It sets up the Install Log and the INI Reader class and then calls 
     * the various *engine* classes to do, do the deed
     *  @param sourcepath The path name of the extracted JAR file and its related artifacts that include the files, INI file, and log file
     *  @param destinationpath The base deployment directory for the component.
     *  @throws InstallCriticalException Captures the critical exceptions such as
     * Read or Write errors to disk, Access Violations of either a file or a system key.  The exception
     * has 2 parts to it - an Exception Error number and an Exception Error string.
     */
    public void runinstall(String sourcepath, String destinationpath) throws InstallCriticalException
    {
        // Sets the iIniReader, lInstallLog and omiUtils fields. install relies on lInstallLog
        // afterwards to record the uninstall directory and jar.
        try
        {
            iIniReader = new InstallINIReader(sourcepath+INSTALLINI,destinationpath);
            lInstallLog = new InstallLog(INSTALLATIONNAME);
            Debug.out("BaseInstall", "install", "Finished setting up install log ", 4);
            omiUtils = new OMAInstallUtils(lInstallLog);
            Debug.out("BaseInstall", "install", "Finished instantiating OMAInstallUtils", 4);
        }
        catch(IOException ineext)
        {
            Debug.out("Installation", "install", "Exception caught during INI initiation" + ineext.toString(), 1);                
            throw new InstallCriticalException("Could not initialize Install INI file","4");        
        }
        Debug.out("BaseInstall", "install", "About to create BaseInstallDirectories", 4);
        Debug.out("BaseInstall", "install", "Destination path: " + destinationpath, 4);
        // The directories are created and the installation registered before any files are copied.
        omiUtils.createBaseInstallationDirectories(destinationpath);
        omiUtils.RegisterInstallation( INSTALLATIONNAME, destinationpath, iIniReader.getVersion());
        Debug.out("BaseInstall", "install", "Starting the file copy procedure", 4);
        omiUtils.copyFiles(iIniReader.getFileList(),iIniReader.getSpecialDirList(),iIniReader.getUpgradeFilesList(),sourcepath,bUpgrade);
        Debug.out("BaseInstall", "install", "Done copying files", 4);
        // Registry values are written only for system types 1 and 16. System path elements below
        // are added on every type.
        if(iSystemType == 1 || iSystemType == 16)
        {
            Debug.out("BaseInstall", "install", "About to add reg values", 4);
            omiUtils.addRegValues(iIniReader.getRegValueList());
        }
        omiUtils.addPathElementToSystem(iIniReader.getSystemPathList());
        // Only system type 4 gets lib and bin links.
        if(iSystemType == 4)
        {
            omiUtils.makeLinuxLibLinks(iIniReader.getLinuxLibLinkList());
            omiUtils.makeLinuxBinLinks(iIniReader.getLinuxBinLinkList());
        }
    }


    /***********************************************************//**
     * Configuration hook; the base implementation only logs the call.
     * @param dummy  An integer that is not used here
     */
    public void configure(int dummy)
    {
        Debug.out("BaseInstall", "configure", "Entering method", 4);
        
        return;
    }
    
    /***********************************************************//**
     * Uninstalls this installation.<br>
     * It reads the install path, then runs <code>Omjrmv</code> to do
     * the delete.<br>
     * Errors are logged; the installation is then unregistered and
     * its entries are removed from the install database.
     */
    public void unInstall()
    {
        // Exceptions from the delete are only logged. Unregistering and the database cleanup
        // always run afterwards, so the component is dropped from the lists even if the files
        // stay.
        InstallPathReader instPathRead = new InstallPathReader();
		try
        {
            sUninstallPath = instPathRead.getInstallPath(INSTALLATIONNAME);
            Debug.out("BaseInstall", "unInstall", "About to call OMJRMV", 4);
            Omjrmv omjrmv = new Omjrmv(INSTALLATIONNAME);
            omjrmv.setRebootAllowed(bRebootAllowed);
            omjrmv.setUpgradeInstall(bUpgrade);
			omjrmv.runDelete();
            Debug.out("BaseInstall", "unInstall", "Uninstall Complete", 4);
        }
        catch(FileNotFoundException fnfe)
        {
            Debug.out("BaseInstall", "uninstall", "Invalid uninstall log file", 1);
        }
        catch(Exception genExc)
        {
            Debug.out("BaseInstall", "uninstall", "registry manipulation error" + genExc.toString(), 1);
        }
        instPathRead.unRegister(INSTALLATIONNAME);
   		 
      try{
		 
         OMDBJIntf dbintf = new OMDBJIntf();
         // Removes every database entry under this installation's table ID. Failures here are
         // logged and ignored, as in install.
         dbintf.AuOMDBInstallDeleteAll(INSTALLAUTRYDBID);
		}
		catch(UnsatisfiedLinkError e)
		{
		    Debug.out("BaseInstall", "Install", "Exception caught while writing to .db file",4);
		}
		catch(ExceptionInInitializerError e)
		{
		   	Debug.out("BaseInstall", "Install", "Exception caught while writing to .db file",4);
		}
		catch(Exception e)
		{
		    Debug.out("BaseInstall", "Install", "Exception caught while writing to .db file",4);
		}
     }
} /* The end of BaseInstall Class */
