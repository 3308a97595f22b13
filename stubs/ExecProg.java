// Stand-in for the PLM server's "exec prog" (see README): it opens a Context on the database file,
// builds <program>_mxJPO with (context, args) and calls its mxMain(context, args).
// Usage: java -cp target/classes ExecProg <database file> <program> [args...]
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import matrix.db.Context;

public class ExecProg {

    public static void main(String[] args) throws Exception {
        Context context = new Context(args[0]);
        String[] programArgs = Arrays.copyOfRange(args, 2, args.length);
        Class<?> program = Class.forName(args[1] + "_mxJPO");
        Object instance = program.getConstructor(Context.class, String[].class).newInstance(context, programArgs);
        try {
            System.exit((Integer) program.getMethod("mxMain", Context.class, String[].class)
                    .invoke(instance, context, programArgs));
        } catch (InvocationTargetException e) {
            System.err.println("Error: " + e.getCause().getMessage());
            System.exit(1);
        }
    }
}
