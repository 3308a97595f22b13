/*
 * Tests VPLMInterfaceMig_mxJPO, run with no arguments, on small databases of interfaces,
 * relationships and connections; run overwrites the file and returns the printed output. One test
 * expects VPLMitf/PLMInstance and every interface derived from it to be deleted, derived ones
 * first, and a second run to find nothing. The other expects each failing check to throw and leave
 * the file untouched.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VPLMInterfaceMigTest {

    /**
     * VPLMitf/PLMInstance is the root of A, whose child is A1, and of ENOCLG_ChapterInstance;
     * Other derives from nothing.
     */
    private static final String INTERFACES = "kind = interface\nname = VPLMitf/PLMInstance\n\n"
            + "kind = interface\nname = VPLMitf/A\nderived = VPLMitf/PLMInstance\n\n"
            + "kind = interface\nname = VPLMitf/A1\nderived = VPLMitf/A\n\n"
            + "kind = interface\nname = VPLMitf/ENOCLG_ChapterInstance\nderived = VPLMitf/PLMInstance\n\n"
            + "kind = interface\nname = VPLMitf/Other\n\n"
            + "kind = relationship\nname = VPLMrel/PLMInstance\n\n"
            + "kind = relationship\nname = VPLMrel/A\nderived = VPLMrel/PLMInstance\n\n";
    /**
     * Adds relationship VPLMrel/A1 under VPLMrel/A and connection c1 of that type, which carries
     * interface VPLMitf/A1.
     */
    private static final String A1 = "kind = relationship\nname = VPLMrel/A1\nderived = VPLMrel/A\n\n"
            + "kind = connection\nid = c1\nphysicalid = C1\ntype = VPLMrel/A1\nvault = vplm\ninterface = VPLMitf/A1\n\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File database;

    @Before
    public void setUp() throws Exception {
        database = folder.newFile("db.txt");
    }

    private String run(String objects) throws Exception {
        Files.write(database.toPath(), objects.getBytes());
        return ProgramRun.run(database, (c, a) -> new VPLMInterfaceMig_mxJPO(c, a).mxMain(c, a));
    }

    @Test
    public void cleanDeletesDerivativesBeforeTheirParents() throws Exception {
        // Each interface must come before the one it derives from: A1, then A, then
        // ENOCLG_ChapterInstance, then PLMInstance.
        assertEquals("Cleaned interfaces:\ndelete interface VPLMitf/A1\ndelete interface VPLMitf/A\n"
                + "delete interface VPLMitf/ENOCLG_ChapterInstance\ndelete interface VPLMitf/PLMInstance\n",
                run(INTERFACES + A1));
        String left = ProgramRun.read(database);
        // A limit of -1 keeps a trailing empty piece, so pieces minus one counts the interfaces
        // left, which must be only VPLMitf/Other.
        assertEquals(1, left.split("kind = interface\n", -1).length - 1);
        assertTrue(left.contains("name = VPLMitf/Other") && left.contains("name = VPLMrel/A1") && left.contains("id = c1"));
        assertEquals("No interface to clean\n", run(left));
    }

    @Test
    public void failingChecksDeleteNothing() throws Exception {
        // The type of c2 is the root relationship itself.
        String deprecated = "kind = connection\nid = c2\nphysicalid = C2\ntype = VPLMrel/PLMInstance\nvault = vplm\n\n";
        // Without the A1 relationship and connection, the second check must fail on interface
        // VPLMitf/A1.
        String[][] cases = { { INTERFACES + A1 + deprecated, "Check1: Database contains deprecated PLMInstances" },
                { INTERFACES, "Check2: Issue with interface \"VPLMitf/A1\"" } };
        for (String[] test : cases) {
            try {
                run(test[0]);
                // fail throws AssertionError, which is an Error, so the catch below does not
                // swallow it when the run succeeds.
                fail(test[1]);
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(test[1]));
            }
            assertEquals(test[0], ProgramRun.read(database));
        }
    }
}
