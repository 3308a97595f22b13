// Stand-in for the PLM server's API (see README): runs the few commands that the two programs send,
// on the objects of the stand-in's database.
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

public class MQLCommand {

    private static final Pattern WORD = Pattern.compile("'([^']*)'|(\\S+)");
    private static final Pattern PARAMETER = Pattern.compile("\\$(\\d+)");

    private String result = "";
    private String error = "";

    public String getResult() {
        return result;
    }

    public String getError() {
        return error;
    }

    /** Runs COMMAND, its $N replaced with ARGS[N-1], in CONTEXT's transaction if one is open. */
    public boolean executeCommand(Context context, String command, String... args) throws MatrixException {
        List<String> words = new ArrayList<>();
        Matcher word = WORD.matcher(command.trim().replaceAll(";$", ""));
        while (word.find())
            words.add(PARAMETER.matcher(word.group(1) != null ? word.group(1) : word.group(2))
                    .replaceAll(n -> Matcher.quoteReplacement(args[Integer.parseInt(n.group(1)) - 1])));
        try {
            result = run(context, words);
            error = "";
            return true;
        } catch (MatrixException e) {
            result = "";
            error = e.getMessage();
            return false;
        }
    }

    /** Runs COMMAND in a transaction of its own, committed if it succeeds and aborted if not. */
    public boolean executeCommand(Context context, boolean update, boolean wait, String command, String... args)
            throws MatrixException {
        Context own = new Context(null, context, null);
        own.start(true);
        boolean ok = executeCommand(own, command, args);
        if (ok)
            own.commit();
        else
            own.abort();
        return ok;
    }

    private String run(Context context, List<String> w) throws MatrixException {
        String command = String.join(" ", w);
        // Only the commands listed below are known; any other MQL fails with "unknown command",
        // where the server accepts the whole language.
        switch (w.size() < 3 ? command : w.get(0) + " " + w.get(1)) {
        case "add attribute":
            if (context.find("attribute", "name", w.get(2)) != null)
                throw new MatrixException("attribute " + w.get(2) + " already exists");
            context.add(item(w, 3, false, "kind", "attribute", "name", w.get(2)));
            return "";
        case "add bus":
            if (!context.query("bus", o -> o.first("type").equals(w.get(2)) && o.first("name").equals(w.get(3))
                    && o.first("revision").equals(w.get(4))).isEmpty())
                throw new MatrixException("business object " + w.get(2) + " " + w.get(3) + " " + w.get(4) + " already exists");
            context.add(item(w, 5, true, "kind", "bus", "type", w.get(2), "name", w.get(3), "revision", w.get(4)));
            return "";
        case "mod pathtype": {
            String attribute = w.get(5);
            Context.Item pathType = context.find("pathtype", "name", w.get(2));
            Context.Item type = context.find("attribute", "name", attribute);
            if (pathType == null || type == null)
                throw new MatrixException((pathType == null ? "pathtype " + w.get(2) : "attribute " + attribute) + " does not exist");
            List<String> attributes = new ArrayList<>(pathType.values("attribute"));
            attributes.add(attribute);
            context.set(pathType, "attribute", attributes);
            for (Context.Item path : context.query("path", p -> p.first("type").equals(w.get(2))
                    && !p.containsKey("attribute[" + attribute + "]")))
                context.set(path, "attribute[" + attribute + "]", List.of(type.first("default")));
            return "";
        }
        case "list attribute":
        case "list interface":
            return context.query(w.get(1), o -> matches(w.get(2), o.first("name"))).stream()
                    .map(o -> o.first("name")).collect(Collectors.joining("\n"));
        case "set system": {
            Context.Item inivar = context.find("inivar", "name", w.get(4));
            if (inivar == null)
                context.add(item(w, w.size(), false, "kind", "inivar", "name", w.get(4), "value", w.get(5)));
            else
                context.set(inivar, "value", List.of(w.get(5)));
            return "";
        }
        case "print interface":
        case "print relationship": {
            String kind = w.get(1);
            String name = w.get(2);
            Context.Item object = context.find(kind, "name", name);
            if (object == null)
                throw new MatrixException(kind + " " + name + " does not exist");
            List<Context.Item> derivatives = context.query(kind,
                    o -> !o.first("name").equals(name) && derives(context, kind, o.first("name"), name));
            int dump = w.indexOf("dump");
            List<String> values = new ArrayList<>();
            for (String select : w.subList(4, dump)) {
                if (select.startsWith("derivative")) {
                    String key = select.equals("derivative") ? "name" : select.substring("derivative.".length());
                    derivatives.forEach(d -> values.addAll(d.values(key)));
                } else
                    values.addAll(object.values(select));
            }
            return String.join(w.get(dump + 1), values);
        }
        case "query connection":
            // The words are read by position, so the command must be exactly query connection type
            // T vault V limit N where W select, followed by the selects. The where clause may hold
            // only SELECT=='VALUE', where server MQL takes full where expressions.
            return context.query("connection", o -> derives(context, "relationship", o.first("type"), w.get(3))
                    && matches(w.get(5), o.first("vault")) && o.meets(w.get(9))).stream()
                    .limit(Integer.parseInt(w.get(7)))
                    .map(o -> w.subList(11, w.size()).stream().flatMap(s -> o.values(s).stream())
                            .collect(Collectors.joining(" ")))
                    .collect(Collectors.joining("\n"));
        case "delete interface": {
            Context.Item object = context.find("interface", "name", w.get(2));
            if (object == null)
                throw new MatrixException("interface " + w.get(2) + " does not exist");
            context.remove(object);
            return "";
        }
        default:
            throw new MatrixException("unknown command: " + command);
        }
    }

    /** A new object of the given keys and values, then of the KEY VALUE pairs of W from index FROM. */
    private static Context.Item item(List<String> w, int from, boolean attributes, String... keyValues) {
        Context.Item object = new Context.Item();
        for (int i = 0; i < keyValues.length; i += 2)
            object.add(keyValues[i], keyValues[i + 1]);
        for (int i = from; i + 1 < w.size(); i += 2) {
            String key = w.get(i);
            boolean field = !attributes || key.equals("policy") || key.equals("vault");
            object.add(field ? key : "attribute[" + key + "]", w.get(i + 1));
        }
        return object;
    }

    /** Whether the object of KIND named NAME is ANCESTOR or derives from it, directly or through others. */
    private static boolean derives(Context context, String kind, String name, String ancestor) {
        for (String n = name; !n.isEmpty(); ) {
            if (n.equals(ancestor))
                return true;
            Context.Item object = context.find(kind, "name", n);
            n = object == null ? "" : object.first("derived");
        }
        return false;
    }

    /** Whether VALUE matches PATTERN, where * matches anything. */
    private static boolean matches(String pattern, String value) {
        return value.matches(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"));
    }
}
