// Stand-in for the PLM server's API (see README): a connection to the stand-in's database, whose
// objects are kept in one plain text file as runs of "key = value" lines, a blank line after each.
package matrix.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

public class Context {

    /** One object of the database: each key with its values, in the file's order. */
    static class Item extends LinkedHashMap<String, List<String>> {

        void add(String key, String value) {
            computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }

        List<String> values(String key) {
            return getOrDefault(key, new ArrayList<>());
        }

        String first(String key) {
            List<String> values = values(key);
            return values.isEmpty() ? "" : values.get(0);
        }

        /** Whether this object meets WHERE, of the form SELECT=='VALUE'; a null WHERE is always met. */
        boolean meets(String where) {
            if (where == null)
                return true;
            String[] sides = where.split("==", 2);
            return first(sides[0].trim()).equals(sides[1].trim().replaceAll("^'|'$", ""));
        }
    }

    private final File file;
    /** Shared by every Context of the same database, and the lock on it. */
    final List<Item> objects;
    /** What puts back this context's changes, in the order made; null when no transaction is open. */
    private List<Runnable> undo;

    public Context(String fileName) throws MatrixException {
        file = new File(fileName);
        objects = new ArrayList<>();
        if (!file.exists())
            return;
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            Item object = null;
            for (String line; (line = in.readLine()) != null; ) {
                int at = line.indexOf(" = ");
                if (at < 0) {
                    object = null;
                    continue;
                }
                if (object == null)
                    objects.add(object = new Item());
                object.add(line.substring(0, at), line.substring(at + 3));
            }
        } catch (IOException e) {
            throw new MatrixException(e.toString());
        }
    }

    public Context(String user, Context context, String password) {
        file = context.file;
        objects = context.objects;
    }

    public void setApplication(String application) {
    }

    /**
     * Only starts recording undo steps and ignores UPDATE. Nothing is locked, and other contexts
     * on the same objects see each change at once, whereas a server transaction hides it from them
     * until commit.
     */
    public void start(boolean update) {
        undo = new ArrayList<>();
    }

    public void start(boolean update, boolean first, boolean second) {
        start(update);
    }

    public void commit() throws MatrixException {
        save();
        undo = null;
    }

    public void abort() {
        synchronized (objects) {
            for (int i = undo == null ? 0 : undo.size(); i > 0; i--)
                undo.get(i - 1).run();
        }
        undo = null;
    }

    /**
     * Does nothing here, while the real destroy closes the session with the server.
     */
    public void destroy() {
    }

    /** The objects of KIND that pass TEST, in the file's order. */
    List<Item> query(String kind, Predicate<Item> test) {
        synchronized (objects) {
            return objects.stream().filter(o -> o.first("kind").equals(kind) && test.test(o))
                    .collect(Collectors.toList());
        }
    }

    /** The first object of KIND whose KEY is VALUE, or null. */
    Item find(String kind, String key, String value) {
        List<Item> found = query(kind, o -> o.first(key).equals(value));
        return found.isEmpty() ? null : found.get(0);
    }

    void set(Item object, String key, List<String> values) throws MatrixException {
        synchronized (objects) {
            List<String> old = object.put(key, values);
            changed(() -> {
                if (old == null)
                    object.remove(key);
                else
                    object.put(key, old);
            });
        }
    }

    void add(Item object) throws MatrixException {
        synchronized (objects) {
            objects.add(object);
            changed(() -> objects.removeIf(o -> o == object));
        }
    }

    void remove(Item object) throws MatrixException {
        synchronized (objects) {
            int at = 0;
            while (objects.get(at) != object)
                at++;
            objects.remove(at);
            int where = at;
            changed(() -> objects.add(where, object));
        }
    }

    private void changed(Runnable putBack) throws MatrixException {
        if (undo != null)
            undo.add(putBack);
        else
            save();
    }

    private void save() throws MatrixException {
        synchronized (objects) {
            try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
                for (Item object : objects) {
                    object.forEach((key, values) -> values.forEach(value -> out.println(key + " = " + value)));
                    out.println();
                }
            } catch (IOException e) {
                throw new MatrixException(e.toString());
            }
        }
    }
}
