// Stand-in for the PLM server's API (see README): a list of attributes.
package matrix.db;

import java.util.Vector;

public class AttributeList extends Vector<Attribute> {

    public AttributeList(int size) {
        super(size);
    }
}
