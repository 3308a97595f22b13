// Stand-in for the PLM server's API (see README): a query for the paths of one type.
package matrix.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import matrix.util.StringList;

public class PathQuery {

    private String pathType;
    private List<String> vaults;
    private String where;

    public void setPathType(String pathType) {
        this.pathType = pathType;
    }

    /**
     * Splits the pattern on commas and compares each vault exactly, where the server's vault
     * pattern also allows wildcards.
     */
    public void setVaultPattern(String vaultPattern) {
        vaults = Arrays.asList(vaultPattern.split(","));
    }

    public void setWhereExpression(String where) {
        this.where = where;
    }

    public PathQueryIterator getIterator(Context context, StringList selects, short pageSize, StringList orderBy) {
        List<PathWithSelect> found = new ArrayList<>();
        for (Context.Item path : context.query("path", p -> p.first("type").equals(pathType)
                && (vaults == null || vaults.contains(p.first("vault"))) && p.meets(where)))
            found.add(new PathWithSelect(context, path, selects));
        return new PathQueryIterator(found.iterator());
    }
}
