/*
 * Lets tests run a program in this JVM against a database file and inspect the file afterwards.
 * run points System.out and System.err at one shared buffer, opens a fresh Context on the file and
 * calls mxMain. It puts both streams back even when mxMain throws, so the exception still reaches
 * the test. read and object return the file as written, and object splits it at blank lines into
 * its objects.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import matrix.db.Context;

/** Runs a program on a database file as ExecProg joins them, and reads the file back. */
final class ProgramRun {

    interface Program {
        void mxMain(Context context, String[] args) throws Exception;
    }

    /** What the program printed, on its standard output and error. */
    static String run(File database, Program program, String... args) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, so everything printed is already in the buffer when run reads it.
        PrintStream capture = new PrintStream(printed, true);
        System.setOut(capture);
        System.setErr(capture);
        try {
            program.mxMain(new Context(database.getPath()), args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString();
    }

    static String read(File database) throws Exception {
        return new String(Files.readAllBytes(database.toPath()));
    }

    /** The object of the database file that holds LINE, or null. */
    static String object(File database, String line) throws Exception {
        // Padding both sides with newlines makes LINE match only a whole line, so "id = a" does
        // not match an object holding "id = ab".
        return Arrays.stream(read(database).split("\n\n")).filter(o -> ("\n" + o + "\n").contains("\n" + line + "\n"))
                .findFirst().orElse(null);
    }
}
