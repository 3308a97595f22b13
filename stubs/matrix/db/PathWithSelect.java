// Stand-in for the PLM server's API (see README): a path with the values of the selects asked for.
package matrix.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class PathWithSelect {

    private final Context.Item path;
    private final Map<String, StringList> data = new HashMap<>();

    PathWithSelect(Context context, Context.Item path, StringList selects) {
        this.path = path;
        synchronized (context.objects) {
            for (String select : selects) {
                StringList values = new StringList();
                values.addAll(path.values(select));
                data.put(select, values);
            }
        }
    }

    public String getSelectData(String select) {
        StringList values = getSelectDataList(select);
        return values.isEmpty() ? "" : values.get(0);
    }

    public StringList getSelectDataList(String select) {
        return data.getOrDefault(select, new StringList());
    }

    public void setAttributes(Context context, AttributeList attributes) throws MatrixException {
        for (Attribute attribute : attributes)
            context.set(path, "attribute[" + attribute.type.name + "]", List.of(attribute.value));
    }
}
