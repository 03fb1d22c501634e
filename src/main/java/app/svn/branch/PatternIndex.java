package app.svn.branch;

import app.backup.sync.BranchPattern;
import app.backup.sync.RefName;

import java.util.ArrayList;
import java.util.List;

/**
 * Index of a layout's patterns by the literal start of their svn path and of their ref (the text
 * before the first '*'). The candidates for a path or ref are the patterns whose literal start it
 * begins with, as pattern ids in layout order; the iterables map them back to patterns.
 */
class PatternIndex {
    final BranchLayout layout;
    private final List<String> pathPrefixes = new ArrayList<String>();
    private final List<String> refPrefixes = new ArrayList<String>();

    PatternIndex(BranchLayout layout) {
        this.layout = layout;
    }

    void build() {
        pathPrefixes.clear();
        refPrefixes.clear();
        for (Object item : layout.allPatterns) {
            BranchPattern pattern = (BranchPattern) item;
            pathPrefixes.add(literalStart(pattern.getPath()));
            refPrefixes.add(literalStart(pattern.getRefName().getName()));
        }
    }

    Iterable patternsForPath(String path) {
        return new PatternIterable(this, candidates(pathPrefixes, path));
    }

    Iterable patternsForRef(RefName ref) {
        return new PatternIterable(this, candidates(refPrefixes, ref.getName()));
    }

    private static List<Integer> candidates(List<String> prefixes, String text) {
        List<Integer> ids = new ArrayList<Integer>();
        for (int id = 0; id < prefixes.size(); id++) {
            if (text.startsWith(prefixes.get(id))) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static String literalStart(String text) {
        int star = text.indexOf('*');
        return star < 0 ? text : text.substring(0, star);
    }
}
