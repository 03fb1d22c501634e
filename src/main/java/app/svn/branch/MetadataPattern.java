package app.svn.branch;

/**
 * A "key: value" line at the end of a commit message, set off from the text by an empty line.
 */
public class MetadataPattern {
    private final String prefix;

    public MetadataPattern(String key) {
        this.prefix = key + ": ";
    }

    /** The value of the last such line, or null when the message has none. */
    public String extract(String message) {
        String[] lines = message.split("\r?\n");
        for (int i = lines.length - 1; i >= 0; i--) {
            if (lines[i].startsWith(prefix)) {
                return lines[i].substring(prefix.length()).trim();
            }
        }
        return null;
    }

    /** The message without any such line, followed by the line for value. */
    public String format(String message, String value) {
        String text = strip(message);
        return (text.length() == 0 ? "" : text + "\n\n") + prefix + value + "\n";
    }

    /** The message without such lines and without trailing empty lines. */
    public String strip(String message) {
        StringBuilder result = new StringBuilder();
        for (String line : message.split("\r?\n")) {
            if (!line.startsWith(prefix)) {
                result.append(line).append('\n');
            }
        }
        int end = result.length();
        while (end > 0 && Character.isWhitespace(result.charAt(end - 1))) {
            end--;
        }
        return result.substring(0, end);
    }
}
