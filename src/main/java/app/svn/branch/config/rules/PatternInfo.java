package app.svn.branch.config.rules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rules of one rule file, one normalized line each, in file order.
 */
public class PatternInfo {
    private final String name;
    private final List<String> rules;

    public PatternInfo(String name, List<String> rules) {
        this.name = name;
        this.rules = Collections.unmodifiableList(new ArrayList<String>(rules));
    }

    public String getName() {
        return name;
    }

    public List<String> getRules() {
        return rules;
    }

    /**
     * The rules of this file that other does not hold; all of them when other is null.
     */
    public List<String> subtract(PatternInfo other) {
        List<String> result = new ArrayList<String>(rules);
        if (other != null) {
            result.removeAll(other.rules);
        }
        return result;
    }
}
