package app.svn.branch.config.rules;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.svn.branch.eol.PathEncoding;

/**
 * Parses .gitattributes and .gitignore contents into rules. Blank lines and '#' comments hold no
 * rule; LF and CRLF line ends are both read.
 */
public final class PatternLoader {
    public static AttributeRules loadAttributes(String name, byte[] content, PathEncoding pathEncoding) {
        List<String> rules = new ArrayList<String>();
        for (String line : readLines(content)) {
            String rule = line.trim();
            if (isRule(rule)) {
                rules.add(rule.replaceAll("\\s+", " "));
            }
        }
        return new AttributeRules(rules);
    }

    public static IgnoreRules loadIgnores(String name, byte[] content, PathEncoding pathEncoding) {
        List<String> rules = new ArrayList<String>();
        for (String line : readLines(content)) {
            // trailing blanks are not part of a git ignore pattern
            String rule = line.replaceAll("\\s+$", "");
            if (isRule(rule)) {
                rules.add(rule);
            }
        }
        return new IgnoreRules(rules);
    }

    private static boolean isRule(String line) {
        return line.trim().length() > 0 && !line.startsWith("#");
    }

    private static String[] readLines(byte[] content) {
        return new String(content, StandardCharsets.UTF_8).split("\r?\n");
    }
}
