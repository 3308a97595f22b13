/*
 * Tests the -schema, -migration, -check and -repair modes of SRLastPIDAndRole_mxJPO on a text
 * database of SemanticRelation paths. Each test writes the file, runs the program through
 * ProgramRun with its output captured, and reads values back from the file. A path's expected
 * value is its last element id, a bar and its Role, so path p3 expects Lp3|Reference. The tests
 * expect only paths in the vaults vplm and vplm_archive to change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SRLastPIDAndRoleTest {

    /**
     * Each test gets a new folder, so the database file and the work directory never carry
     * anything over from another test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File database;
    private String dir;

    @Before
    public void setUp() throws Exception {
        database = folder.newFile("db.txt");
        dir = folder.newFolder("work").getPath();
    }

    /**
     * Its element ids are F and L followed by ID, so path p3 has the last element Lp3. A null
     * VALUE leaves LastPIDAndRole out, and the trailing blank line ends the object.
     */
    private static String path(String id, String vault, String value) {
        return "kind = path\nid = " + id + "\ntype = SemanticRelation\nvault = " + vault
                + "\nattribute[Role] = Reference\nelement.physicalid = F" + id + "\nelement.physicalid = L" + id
                + (value == null ? "" : "\nattribute[LastPIDAndRole] = " + value) + "\n\n";
    }

    /**
     * Overwrites the whole file. With SCHEMA, the LastPIDAndRole attribute, default NA, is defined
     * first, and the SemanticRelation path type always comes before the paths.
     */
    private void write(String objects, boolean schema) throws Exception {
        Files.write(database.toPath(), (schema ? "kind = attribute\nname = LastPIDAndRole\ntype = String\ndefault = NA\n\n" : "")
                .concat("kind = pathtype\nname = SemanticRelation\n\n" + objects).getBytes());
    }

    private String run(String... args) throws Exception {
        return ProgramRun.run(database, (c, a) -> new SRLastPIDAndRole_mxJPO(c, a).mxMain(c, a), args);
    }

    private String value(String id) throws Exception {
        String object = ProgramRun.object(database, "id = " + id);
        // 28 is the length of "attribute[LastPIDAndRole] = ", so this returns the rest of that
        // line; an id with no object throws NullPointerException.
        return object.substring(object.indexOf("attribute[LastPIDAndRole] = ") + 28).split("\n")[0];
    }

    @Test
    public void schemaAddsTheAttributeToEveryPath() throws Exception {
        // The file has no attribute definition and the paths have no value, so both paths must get
        // the default NA, including b in a vault other than vplm.
        write(path("a", "vplm", null) + path("b", "other", null), false);
        assertTrue(run("-schema").contains("Schema upgrade: done"));
        assertTrue(ProgramRun.object(database, "name = LastPIDAndRole").contains("default = NA"));
        assertEquals("NA", value("a"));
        assertEquals("NA", value("b"));
    }

    @Test
    public void migrationFillsEveryPathOfBothVaults() throws Exception {
        // Path x, in vault other, must keep NA, while 250 paths alternate between vplm and
        // vplm_archive and run on two threads.
        StringBuilder paths = new StringBuilder(path("x", "other", "NA"));
        for (int i = 0; i < 250; i++)
            paths.append(path("p" + i, i % 2 == 0 ? "vplm" : "vplm_archive", "NA"));
        write(paths.toString(), true);
        // The trimmed output must end with this line, so nothing may be printed after the threads
        // finish.
        assertTrue(run("-migration", "-dir", dir, "-thread", "2").trim().endsWith("All thread run successfully"));
        for (int i = 0; i < 250; i++)
            assertEquals("Lp" + i + "|Reference", value("p" + i));
        assertEquals("NA", value("x"));
        // Migration must also set the MX_PROPAGATE_MODIFY_FOR_PATH system setting and leave a
        // status object named SRLastPIDAndRole marked FINISHED.
        assertTrue(ProgramRun.object(database, "name = MX_PROPAGATE_MODIFY_FOR_PATH").contains("value = TRUE"));
        assertTrue(ProgramRun.object(database, "name = SRLastPIDAndRole").contains("attribute[VPLMsys/MigrationStatus] = FINISHED"));
    }

    @Test
    public void migrationHonoursTheLimitAndThenFindsNothingLeft() throws Exception {
        write(path("a", "vplm", "NA") + path("b", "vplm", "NA"), true);
        run("-migration", "-dir", dir, "-limit", "1");
        // Exactly one of the two paths changed, because != on two booleans is an exclusive or.
        assertTrue(value("a").equals("NA") != value("b").equals("NA"));
        // A run without -limit migrates the other path, so the third run finds nothing.
        run("-migration", "-dir", dir);
        assertTrue(run("-migration", "-dir", dir).contains("No more SR to migrate"));
    }

    @Test
    public void checkListsWrongValuesAndChangesNothing() throws Exception {
        write(path("a", "vplm", "La|Reference") + path("b", "vplm", "wrong"), true);
        String before = ProgramRun.read(database);
        String printed = run("-check", "-dir", dir);
        assertTrue(printed.contains("SR b LastPIDAndRole attribute value is incorrect"));
        assertTrue(printed.contains("-- Expected value: Lb|Reference"));
        // Path a already holds its expected value La|Reference, so only b may be reported.
        assertTrue(!printed.contains("SR a "));
        // Check must not write: the file stays byte for byte as it was.
        assertEquals(before, ProgramRun.read(database));
    }

    @Test
    public void repairSetsWrongValuesRight() throws Exception {
        // Path b is in vplm_archive and must be fixed; path c is in vault other and must keep its
        // wrong value.
        write(path("a", "vplm", "La|Reference") + path("b", "vplm_archive", "wrong") + path("c", "other", "wrong"), true);
        run("-repair", "-dir", dir);
        assertEquals("La|Reference", value("a"));
        assertEquals("Lb|Reference", value("b"));
        assertEquals("wrong", value("c"));
    }

    @Test
    public void failuresChangeNothing() throws Exception {
        // With no attribute definition, migration must refuse, create no status object and leave
        // the path without LastPIDAndRole.
        write(path("a", "vplm", null), false);
        assertTrue(run("-migration", "-dir", dir).contains("LastPIDAndRole does not exist. Launch schema upgrade first"));
        assertNull(ProgramRun.object(database, "name = SRLastPIDAndRole"));
        assertTrue(!ProgramRun.object(database, "id = a").contains("LastPIDAndRole"));

        // The attribute now exists, so -schema must fail, and each bad argument must give its own
        // error. None of these runs may change the file or write into the work directory.
        write(path("a", "vplm", "NA"), true);
        String before = ProgramRun.read(database);
        assertTrue(run("-schema").contains("Schema upgrade failded"));
        assertTrue(run("-migration", "-dir", dir + "/none").contains("ERROR: " + dir + "/none is not a correct directory"));
        assertTrue(run("-migration", "-dir", dir, "-bogus").contains("ERROR: -bogus is not expected"));
        assertTrue(run("-migration", "-thread").contains("ERROR: -thread require an integer"));
        assertEquals(before, ProgramRun.read(database));
        assertEquals(0, new File(dir).list().length);
    }
}
