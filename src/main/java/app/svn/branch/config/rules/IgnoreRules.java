package app.svn.branch.config.rules;

import java.util.List;

/**
 * The patterns of a .gitignore file.
 */
public class IgnoreRules extends PatternInfo {
    public IgnoreRules(List<String> rules) {
        super(rules);
    }
}
