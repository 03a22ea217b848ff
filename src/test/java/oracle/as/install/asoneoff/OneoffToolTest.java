/*
 * Exercises OneoffTool end to end: each case builds a home folder inside a JUnit temporary folder,
 * holding the patch tool script and archives in oneoffpatches, then runs executeOneoffTool or main
 * and checks the returned messages in order and the files the good archive leaves in the home.
 * Cases that change java.io.tmpdir or oracle.installer.invPtrLoc reset them in finally blocks,
 * because these properties are JVM-wide and would otherwise leak into later tests. The exec cases
 * run a shell script that writes to both streams and exits with 3, checking that all output is
 * captured and the exit code returned, also after a timed-out run.
 */
package oracle.as.install.asoneoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OneoffToolTest {

    /**
     * Each success message is checked to contain this text as a substring.
     */
    private static final String APPLIED = "Opatch applied sucessfully";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Lays out a home with the patch tool stand-in and a oneoffpatches folder holding a good
     * archive, which unpacks good.txt, and a broken one.
     */
    private static File home(File oh) throws IOException {
        File opatch = new File(oh, "OPatch/opatch");
        opatch.getParentFile().mkdirs();
        // The script comes from the stubs folder under the basedir system property, so the build
        // must set that property; COPY_ATTRIBUTES carries the file's permissions over, including
        // its execute bit.
        Files.copy(new File(System.getProperty("basedir"), "stubs/OPatch/opatch").toPath(), opatch.toPath(),
                   StandardCopyOption.COPY_ATTRIBUTES);
        File patches = new File(oh, "oneoffpatches");
        patches.mkdirs();
        // good.zip holds one entry, good.txt with the text patched, and the tests check that it
        // ends up in the home.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(patches, "good.zip")))) {
            zip.putNextEntry(new ZipEntry("good.txt"));
            zip.write("patched".getBytes());
        }
        // broken.zip is plain text, so unpacking it fails; the tests expect its message before the
        // one for good.zip.
        Files.write(new File(patches, "broken.zip").toPath(), "not a zip".getBytes());
        return oh;
    }

    private File script() throws IOException {
        File script = tmp.newFile("both.sh");
        Files.write(script.toPath(), "echo out\necho err >&2\nexit 3\n".getBytes());
        return script;
    }

    @Test
    public void appliesGoodArchiveAndReportsBrokenOne() throws IOException {
        // The folder name holds a space and a single quote, so the path must survive being passed
        // on to the patch tool.
        File oh = home(tmp.newFolder("my 'home"));
        ArrayList messages = OneoffTool.executeOneoffTool(oh.getPath());
        assertEquals(2, messages.size());
        assertTrue(messages.get(0).toString(), messages.get(0).toString().contains("not a readable zip archive"));
        assertTrue(messages.get(1).toString(), messages.get(1).toString().contains(APPLIED));
        assertTrue(new File(oh, "good.txt").isFile());
    }

    @Test
    public void scriptFolderWithASpaceWorksAndAMissingOneIsReportedForEachArchive() throws IOException {
        File oh = home(tmp.newFolder("oh"));
        String tmpDir = System.getProperty("java.io.tmpdir");
        try {
            // A temp folder with a space must still work; a temp folder that does not exist must
            // give an IOException message for the good archive, while the broken archive's message
            // stays first.
            System.setProperty("java.io.tmpdir", tmp.newFolder("my tmp").getPath());
            assertTrue(OneoffTool.executeOneoffTool(oh.getPath()).get(1).toString().contains(APPLIED));
            System.setProperty("java.io.tmpdir", new File(oh, "missing").getPath());
            ArrayList messages = OneoffTool.executeOneoffTool(oh.getPath());
            assertEquals(2, messages.size());
            assertTrue(messages.get(1).toString(), messages.get(1).toString().contains("IOException"));
        } finally {
            System.setProperty("java.io.tmpdir", tmpDir);
        }
    }

    @Test
    public void passesJrePathToThePatchTool() throws IOException {
        File oh = home(tmp.newFolder("oh"));
        // With broken.zip gone only one archive is left, so message 0 is the good archive's
        // result.
        new File(oh, "oneoffpatches/broken.zip").delete();
        // An empty folder has no bin/java and must be reported, while the running JVM's java.home
        // must let the patch apply.
        String notJre = tmp.newFolder("nojre").getPath();
        assertTrue(OneoffTool.executeOneoffTool(oh.getPath(), notJre).get(0).toString().contains("no runnable bin/java"));
        assertTrue(OneoffTool.executeOneoffTool(oh.getPath(), System.getProperty("java.home")).get(0).toString().contains(APPLIED));
    }

    @Test
    public void passesInvPtrLocToThePatchTool() throws IOException {
        File oh = home(tmp.newFolder("oh"));
        new File(oh, "oneoffpatches/broken.zip").delete();
        try {
            // A missing inventory pointer file must be reported; an existing empty file, made by
            // newFile, must let the patch apply.
            System.setProperty("oracle.installer.invPtrLoc", new File(oh, "missing.loc").getPath());
            assertTrue(OneoffTool.executeOneoffTool(oh.getPath()).get(0).toString().contains("inventory pointer"));
            System.setProperty("oracle.installer.invPtrLoc", tmp.newFile("oraInst.loc").getPath());
            assertTrue(OneoffTool.executeOneoffTool(oh.getPath()).get(0).toString().contains(APPLIED));
        } finally {
            System.clearProperty("oracle.installer.invPtrLoc");
        }
    }

    @Test
    public void homeWithoutOneoffpatchesGivesNoMessages() throws IOException {
        // A home without oneoffpatches has no archives, which must give an empty list rather than
        // an error.
        assertTrue(OneoffTool.executeOneoffTool(tmp.newFolder("empty").getPath()).isEmpty());
    }

    @Test
    public void mainAppliesThePatchesOfItsFixedHome() throws IOException {
        // main's home is relative to the working folder, the build's target folder
        Path oh = new File("C:\\oneofftool\\orahome").toPath();
        // Any home left by an earlier run is removed deepest path first, because reverse order
        // puts each child before its parent and File.delete removes only empty folders.
        if (Files.exists(oh)) {
            try (Stream<Path> paths = Files.walk(oh)) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        home(oh.toFile());
        OneoffTool.main(new String[0]);
        assertTrue(oh.resolve("good.txt").toFile().isFile());
    }

    @Test
    public void execCapturesAllOutputAndReturnsTheExitCode() throws IOException {
        String command = "sh " + script().getPath();
        // Repeated twenty times because the two streams are read by separate threads, and one pass
        // could miss output that is lost only now and then.
        for (int i = 0; i < 20; i++) {
            StringBuffer out = new StringBuffer();
            StringBuffer err = new StringBuffer();
            // The script's exit 3 must come back as the return value, with each stream's line in
            // its own buffer.
            assertEquals(3, OneoffTool.exec(command, 10000, out, err));
            assertEquals("out\n", out.toString());
            assertEquals("err\n", err.toString());
        }
    }

    @Test
    public void execAfterATimeoutReturnsItsOwnExitCode() throws IOException {
        try {
            // sleep 5 outlasts the limit of 200, so exec must throw with a message starting Timed
            // out; the next call must still report its own exit code and stderr.
            OneoffTool.exec("sleep 5", 200, new StringBuffer(), new StringBuffer());
            fail("no timeout");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().startsWith("Timed out"));
        }
        StringBuffer err = new StringBuffer();
        assertEquals(3, OneoffTool.exec("sh " + script().getPath(), 10000, new StringBuffer(), err));
        assertEquals("err\n", err.toString());
    }

    @Test
    public void commandArrayToStringQuotesEachValue() {
        // Each element is expected in double quotes, a null element as empty quotes, and a null
        // array as [ null ].
        assertEquals("[ \"a\" \"\" ]", OneoffTool.commandArrayToString(new String[] { "a", null }));
        assertEquals("[ null ]", OneoffTool.commandArrayToString(null));
    }
}
