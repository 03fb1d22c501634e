/*
 * Normalizes a commit message in one pass over its lines, counting blank lines and writing them
 * out only once a later line has text, so leading and trailing blank lines vanish while inner ones
 * survive.
 */
package app.svn.branch;

/**
 * Cleans a commit message: line ends become the bridge's LF separator, trailing blanks of each
 * line and trailing empty lines are dropped.
 */
public class MessageCleaner implements TextPreparer {
    /**
     * The shared instance has no bridge, so clean falls back to a plain LF separator.
     */
    private static final MessageCleaner INSTANCE = new MessageCleaner(null);

    private final GitSvnBridge2 bridge;

    public MessageCleaner(GitSvnBridge2 bridge) {
        this.bridge = bridge;
    }

    public static MessageCleaner getInstance() {
        return INSTANCE;
    }

    public String clean(String message) {
        String separator = bridge == null ? "\n" : bridge.getLfSeparator();
        String[] lines = message.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        StringBuilder result = new StringBuilder();
        int blank = 0;
        for (String line : lines) {
            int end = line.length();
            while (end > 0 && Character.isWhitespace(line.charAt(end - 1))) {
                end--;
            }
            if (end == 0) {
                blank++;
                continue;
            }
            // Counted blanks are flushed only after earlier text: for "a", "", "b" one separator
            // here and one below give "a\n\nb"; leading blanks are just reset.
            for (; blank > 0 && result.length() > 0; blank--) {
                result.append(separator);
            }
            blank = 0;
            if (result.length() > 0) {
                result.append(separator);
            }
            result.append(line, 0, end);
        }
        return result.toString();
    }
}
