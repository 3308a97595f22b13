// Stand-in for the PLM server's API (see README): the paths that a PathQuery found.
package matrix.db;

import java.util.Iterator;

public class PathQueryIterator {

    private final Iterator<PathWithSelect> paths;

    PathQueryIterator(Iterator<PathWithSelect> paths) {
        this.paths = paths;
    }

    public boolean hasNext() {
        return paths.hasNext();
    }

    public PathWithSelect next() {
        return paths.next();
    }

    /**
     * Empty; the real close releases the query on the server.
     */
    public void close() {
    }
}
