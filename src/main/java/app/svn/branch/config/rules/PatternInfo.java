package app.svn.branch.config.rules;

import app.svn.branch.eol.PathEncoding;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rules of one rule file, one normalized line each, in file order.
 */
public class PatternInfo {
    private final List<String> rules;

    public PatternInfo(List<String> rules) {
        this.rules = Collections.unmodifiableList(new ArrayList<String>(rules));
    }

    /**
     * The content of the rule file: each rule on a line of its own, its path named by pathEncoding.
     * CommitUtils.resolveId writes it as a blob.
     */
    public byte[] toFileContent(PathEncoding pathEncoding) {
        StringBuilder b = new StringBuilder();
        for (String rule : rules) {
            b.append(pathEncoding.mapPath(rule)).append('\n');
        }
        return b.toString().getBytes(StandardCharsets.UTF_8);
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
