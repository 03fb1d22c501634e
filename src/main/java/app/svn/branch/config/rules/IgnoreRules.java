package app.svn.branch.config.rules;

import java.util.List;

/**
 * The patterns of a .gitignore file.
 */
public class IgnoreRules extends PatternInfo {
    public IgnoreRules(String name, List<String> rules) {
        super(name, rules);
    }
}
