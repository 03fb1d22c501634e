package app.svn.branch.config.rules;

import java.util.List;

/**
 * The rules of a .gitattributes file: "pattern attribute..." with the whitespace collapsed.
 */
public class AttributeRules extends PatternInfo {
    public AttributeRules(List<String> rules) {
        super(rules);
    }
}
