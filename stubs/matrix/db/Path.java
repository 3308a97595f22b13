// Stand-in for the PLM server's API (see README): access to paths by id.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Path {

    public static List<PathWithSelect> getSelectPathData(Context context, String[] ids, StringList selects, boolean flag)
            throws MatrixException {
        List<PathWithSelect> paths = new ArrayList<>();
        for (String id : ids) {
            Context.Item path = context.find("path", "id", id);
            if (path == null)
                throw new MatrixException("Path " + id + " does not exist");
            paths.add(new PathWithSelect(context, path, selects));
        }
        return paths;
    }
}
