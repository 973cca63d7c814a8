/*
 * Drives BaseInstall end to end through the Component subclass and through the example's main,
 * then checks the files, links and folders made, the registrations file OMInstal.reg and the file
 * OMInstal.db. setUp points install.home at a fresh records folder for each test, so every
 * registration, install log and OMInstal.db a test writes lands there and is gone afterwards. The
 * helpers build source folders with a generated INI, read records back as Properties, and capture
 * standard output for the usage and reboot messages.
 */
package tools.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tools.install.engines.Debug;

public class BaseInstallTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File records;

    /** A component installer as a component writes it */
    static class Component extends BaseInstall
    {
        /**
         * The id 7 becomes the prefix of this installer's OMInstal.db keys, as in "7.1" and "7.2",
         * just as the example's 42 gives "42.1".
         */
        Component()
        {
            INSTALLATIONNAME = "test.component";
            INSTALLINI = "component.ini";
            UNINSTALLDISPLAYSTRING = "Test Component";
            INSTALLJARNAME = "component.jar";
            OMADISPLAYSTRING = "Test";
            INSTALLAUTRYDBID = 7;
        }
    }

    @Before
    public void setUp() throws IOException
    {
        records = tmp.newFolder("records");
        // OMAInstallUtils.getRecordsFile reads this property on each call, so the logs and
        // registrations land in the temporary folder instead of the user's home.
        System.setProperty("install.home", records.getPath());
    }

    @After
    public void tearDown()
    {
        System.clearProperty("install.home");
    }

    private static void write(File file, String text) throws IOException
    {
        // Parents are made first so that nested names such as "data/a.txt/inside" can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Gives empty Properties when the file does not exist, so a check after an uninstall sees null
     * or isEmpty() instead of an exception.
     */
    private Properties records(String name) throws IOException
    {
        Properties props = new Properties();
        File file = new File(records, name);
        if(file.exists())
        {
            InputStream in = new FileInputStream(file);
            props.load(in);
            in.close();
        }
        return props;
    }

    /** A source folder whose INI copies each file, with the version as its text, into "data" */
    private File source(String version, String... files) throws IOException
    {
        // For source("1.0", "a.txt") the INI reads "[Install]", "Version=1.0", a blank line,
        // "[Files]", a ";" comment, "a.txt=data", "[UpgradeFiles]", "conf.txt". InstallINIReader
        // skips the blank and ";" lines and resolves "data" under the destination, so a.txt goes
        // to dest/data/a.txt.
        File src = tmp.newFolder();
        StringBuilder ini = new StringBuilder("[Install]\nVersion=" + version + "\n\n[Files]\n; file=folder\n");
        for(String file : files)
        {
            write(new File(src, file), version);
            ini.append(file).append("=data\n");
        }
        write(new File(src, "component.ini"), ini.append("[UpgradeFiles]\nconf.txt\n").toString());
        return src;
    }

    private static String stdout(Runnable run)
    {
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try
        {
            run.run();
        }
        finally
        {
            // Restored in finally, so a failing run does not leave System.out captured for later
            // tests.
            System.setOut(old);
        }
        return buffer.toString();
    }

    /** Runs the example's start, Installation.main, which lies in the default package */
    private static void example(String... args)
    {
        try
        {
            // Called by reflection because a class in a named package cannot import one in the
            // default package. The cast to Object passes the array as the single String[]
            // argument, so invoke does not spread it as its varargs.
            Class.forName("Installation").getMethod("main", String[].class).invoke(null, (Object)args);
        }
        catch(ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void exampleInstallsAndUninstalls() throws Exception
    {
        File dest = new File(tmp.getRoot(), "opt/example");
        // main maps "-ic dest examples" to install("examples", dest), so this test needs the
        // examples folder under the working folder.
        example("-ic", dest.getPath(), "examples");
        assertEquals(read(new File("examples/etc/example.conf")), read(new File(dest, "etc/example.conf")));
        assertTrue(new File(dest, "logs").isDirectory());
        assertEquals(new File(dest, "lib/libexample.so.1").toPath(), Files.readSymbolicLink(new File(dest, "lib/libexample.so").toPath()));
        assertTrue(Files.isSymbolicLink(new File(dest, "links/example").toPath()));
        Properties reg = records("OMInstal.reg");
        assertEquals("2.1", reg.getProperty("tools.install.example.Version"));
        assertEquals(dest.getPath(), reg.getProperty("tools.install.example.InstallPath"));
        assertEquals(dest.getPath() + "/bin", reg.getProperty("Path"));
        Properties db = records("OMInstal.db");
        assertEquals("pass", db.getProperty("42.1"));
        assertEquals("2.1", db.getProperty("42.8"));

        example("-u");
        // makeDirs made and logged both "opt" and "opt/example" because neither existed, and
        // Omjrmv removes folders longest path first, so the inner one goes before "opt".
        assertFalse(new File(tmp.getRoot(), "opt").exists());
        assertEquals(null, records("OMInstal.reg").getProperty("tools.install.example.Version"));
        assertTrue(records("OMInstal.db").isEmpty());
        assertFalse(new File(records, "tools.install.example.log").exists());
    }

    @Test
    public void exampleWritesRegistryValuesAndNoLinksOnWindows() throws Exception
    {
        String osName = System.getProperty("os.name");
        // The os.name property must be set before the installer is built, since OSClass reads it
        // in its constructor. "Windows 10" is not "Windows NT", so it takes the other-Windows type
        // 16.
        System.setProperty("os.name", "Windows 10");
        try
        {
            File dest = new File(tmp.getRoot(), "example");
            example("-ic", dest.getPath(), "examples");
            assertEquals("2.1", records("OMInstal.reg").getProperty("HKEY_LOCAL_MACHINE\\SOFTWARE\\Example\\Version"));
            assertFalse(new File(dest, "links").exists());
            assertTrue(new File(dest, "bin/example.sh").isFile());
        }
        finally
        {
            System.setProperty("os.name", osName);
        }
    }

    @Test
    public void exampleWithoutRightArgumentsPrintsUsage() throws Exception
    {
        String usage = stdout(BaseInstall::usage);
        assertTrue(usage.contains("Installation -ic destpath sourcepath"));
        // main sends an empty argument list, and "-i" without its path (length 1, not 2), to
        // usage().
        assertEquals(usage, stdout(() -> example()));
        assertEquals(usage, stdout(() -> example("-i")));
    }

    @Test
    public void installCopiesTheJarIntoTheUninstallFolder() throws Exception
    {
        File src = source("1.0", "a.txt");
        write(new File(src, "component.jar"), "jar");
        File uninst = new File(tmp.getRoot(), "uninst");
        new Component().install(src.getPath(), tmp.getRoot() + "/dest", uninst.getPath(), "1");
        assertEquals("jar", read(new File(uninst, "component.jar")));
        // The "7.5" record joins the copied jar's path and the installer's class name with "|".
        assertEquals(uninst.getPath() + "/component.jar|" + Component.class.getName(), records("OMInstal.db").getProperty("7.5"));

        new Component().unInstall();
        assertFalse(uninst.exists());
    }

    @Test
    public void emptySourcePathReadsTheIniInTheWorkingFolder() throws Exception
    {
        File ini = new File("component.ini");
        // The absolute form is needed because the relative File("component.ini") has no parent for
        // write() to make.
        write(ini.getAbsoluteFile(), "[Install]\nVersion=1.0\n");
        try
        {
            // A new String instance rather than the literal, so the test only passes if install
            // recognises the empty source path by its content.
            new Component().install(new String(""), tmp.getRoot() + "/dest");
        }
        finally
        {
            // Deleted in finally so the working folder is left as it was even if install throws.
            ini.delete();
        }
        assertEquals("pass", records("OMInstal.db").getProperty("7.1"));
    }

    @Test
    public void failedInstallsRecordTheErrorAndRollBack() throws Exception
    {
        File src = tmp.newFolder();
        // This source folder holds no INI, so the install must fail and record the error and
        // "fail".
        new Component().install(src.getPath(), tmp.getRoot() + "/dest");
        assertTrue(records("OMInstal.db").getProperty("7.2").startsWith("4;"));
        assertEquals("fail", records("OMInstal.db").getProperty("7.1"));

        File dest = new File(tmp.getRoot(), "dest");
        new Component().install(source("1.0", "a.txt").getPath(), dest.getPath(), tmp.getRoot() + "/uninst", null);
        assertTrue(records("OMInstal.db").getProperty("7.2").startsWith("5;"));
        assertEquals("fail", records("OMInstal.db").getProperty("7.1"));
        // After the failure neither the destination folder nor a version registration may be left
        // behind.
        assertFalse(dest.exists());
        assertEquals("", records("OMInstal.reg").getProperty("test.component.Version", ""));
    }

    @Test
    public void upgradeKeepsUpgradeFilesInTheOldPath() throws Exception
    {
        File dest = new File(tmp.getRoot(), "dest");
        new Component().install(source("1.0", "conf.txt", "old.txt").getPath(), dest.getPath());
        write(new File(dest, "data/conf.txt"), "mine");
        // The installation is already registered at dest, so this upgrade works in that path and
        // never creates "other". conf.txt is listed under [UpgradeFiles] and already exists, so
        // the user's copy "mine" survives while old.txt is removed and new.txt is added.
        new Component().install(source("2.0", "conf.txt", "new.txt").getPath(), tmp.getRoot() + "/other");
        assertEquals("mine", read(new File(dest, "data/conf.txt")));
        assertFalse(new File(dest, "data/old.txt").exists());
        assertEquals("2.0", read(new File(dest, "data/new.txt")));
        assertFalse(new File(tmp.getRoot(), "other").exists());
        assertEquals("2.0", records("OMInstal.reg").getProperty("test.component.Version"));
        assertEquals(dest.getPath(), records("OMInstal.reg").getProperty("test.component.InstallPath"));

        // A plain uninstall is not an upgrade, so Omjrmv removes the upgrade file too and then the
        // emptied folders.
        new Component().unInstall();
        assertFalse(dest.exists());
    }

    @Test
    public void upgradeStopsOverANewerVersionOrAMissingPath() throws Exception
    {
        File dest = new File(tmp.getRoot(), "dest");
        new Component().install(source("2.0", "a.txt").getPath(), dest.getPath());
        // CompareVersions("1.0", "2.0") is below 0, so an older version over a newer one stops and
        // leaves the 2.0 files and registration as they are.
        new Component().install(source("1.0", "a.txt").getPath(), dest.getPath());
        assertTrue(records("OMInstal.db").getProperty("7.2").startsWith("2;"));
        assertEquals("fail", records("OMInstal.db").getProperty("7.1"));
        assertEquals("2.0", read(new File(dest, "data/a.txt")));
        assertEquals("2.0", records("OMInstal.reg").getProperty("test.component.Version"));

        new File(dest, "data/a.txt").delete();
        new File(dest, "data").delete();
        // Files and folders go innermost first, because File.delete removes only empty folders.
        // The registration still names dest after this.
        dest.delete();
        new Component().install(source("2.0", "a.txt").getPath(), dest.getPath());
        assertTrue(records("OMInstal.db").getProperty("7.2").startsWith("3;"));
    }

    @Test
    public void fileThatCannotBeRemovedAsksForAReboot() throws Exception
    {
        File dest = new File(tmp.getRoot(), "dest");
        new Component().install(source("1.0", "a.txt").getPath(), dest.getPath());
        new File(dest, "data/a.txt").delete();
        // a.txt becomes a non-empty folder, so Files.deleteIfExists in Omjrmv throws and the file
        // is left in place.
        write(new File(dest, "data/a.txt/inside"), "busy");
        new Component().unInstall();
        assertTrue(new File(dest, "data/a.txt").exists());
        // RebootNotifier's flag is static, so this later install in the same JVM still sees the
        // failed removal.
        String out = stdout(() -> new Component().install("", null));
        assertTrue(out.contains("Please reboot"));
    }

    @Test
    public void checkDependenciesWritesVersionStatusAndMessages() throws Exception
    {
        File depFile = new File(tmp.getRoot(), "dep.ini");
        write(depFile, "[Other]\nkey=1\n");
        new Component().install(source("2.10", "a.txt").getPath(), tmp.getRoot() + "/dest");
        // The versions are compared part by part as numbers, so 2.10 is newer than 2.9 (10 > 9),
        // though as strings "2.10" sorts before "2.9". Each version therefore gets its own status
        // and message.
        for(String version : new String[] {"2.9", "2.10", "2.11"})
        {
            new Component().checkDependencies(depFile.getPath(), source(version).getPath(), "0", new Vector());
        }
        new Component().unInstall();
        // After the uninstall no version is registered, so the last block has
        // installedversion=null and no message lines.
        new Component().checkDependencies(depFile.getPath(), source("1.0").getPath(), "0", null);
        List<String> lines = Files.readAllLines(depFile.toPath());
        // Every component line comes before "[Other]", where Inimodifier writes the header-less
        // section "".
        assertEquals(Arrays.asList(
            "test.component.installedversion=2.10", "test.component.status=2", "test.component.numofmsgs=1", "test.component.msgid.0=29",
            "test.component.installedversion=2.10", "test.component.status=1", "test.component.numofmsgs=1", "test.component.msgid.0=28",
            "test.component.installedversion=2.10", "test.component.status=0", "test.component.numofmsgs=1", "test.component.msgid.0=27;2.10",
            "test.component.installedversion=null", "test.component.status=0",
            "[Other]", "key=1"), lines);
    }

    @Test
    public void configureAndDebugWriteAtOrUnderTheLevel() throws Exception
    {
        PrintStream old = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buffer, true));
        // Set before configure runs, so level 4 lets configure's entry message through while the
        // level-5 "hidden" line stays out.
        System.setProperty("debug.level", "4");
        try
        {
            new Component().configure(0);
            Debug.out("Test", "run", "hidden", 5);
        }
        finally
        {
            System.setErr(old);
            System.clearProperty("debug.level");
            // Debug keeps its level in a static field, so init() with the property cleared sets it
            // back to 1 for the tests that follow.
            Debug.init();
        }
        assertTrue(buffer.toString().contains("BaseInstall.configure: Entering method"));
        assertFalse(buffer.toString().contains("hidden"));
    }
}
