package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The patches applied to each container of a database.
 */
public class Patches implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, List<PatchRecord>> records = new HashMap<>();

    public void add(String conName, PatchRecord record) {
        records.computeIfAbsent(conName.toUpperCase(), k -> new ArrayList<>()).add(record);
    }

    /**
     * The patches of a container, empty when it has none.
     */
    public Collection<PatchRecord> values(String conName) {
        return records.getOrDefault(conName.toUpperCase(), new ArrayList<>());
    }
}
