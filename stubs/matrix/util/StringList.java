// Stand-in for the PLM server's API (see README): a list of strings.
package matrix.util;

import java.util.Vector;

public class StringList extends Vector<String> {
}
