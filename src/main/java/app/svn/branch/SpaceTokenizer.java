/*
 * Splits text at each space by precomputing token start offsets, then returns one token per
 * nextToken call, in order.
 */
package app.svn.branch;

import java.util.ArrayList;

class SpaceTokenizer {
    private final ArrayList offsets;
    private final String text;
    private int index;

    SpaceTokenizer(String text) {
        this.text = text;
        offsets = new ArrayList();
        index = -1;
        computeOffsets();
    }

    private void computeOffsets() {
        // Offset 0 always opens a token, so empty text counts as one token, and "a b" gives
        // offsets 0 and 2.
        offsets.add(0);
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ') offsets.add(i + 1);
        }
    }

    public String nextToken() {
        index++;
        // The last token runs to the end of the text, and any other token stops just before the
        // following space, so "a  b" yields an empty middle token.
        if (index == (offsets.size() - 1))
            return text.substring(((Integer)offsets.get(index)).intValue());
        else
            return text.substring(((Integer)offsets.get(index)).intValue(),
                ((Integer)offsets.get(index + 1)).intValue() - 1);
    }

    public int tokenCount() {
        return offsets.size();
    }
}
