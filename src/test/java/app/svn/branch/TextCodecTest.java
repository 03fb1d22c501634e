/*
 * Round-trips TextCodec's URL, Base64 and name escapes on a string that mixes slash, space, plus,
 * underscore, percent and non-ASCII characters, and checks that a truncated name escape is
 * rejected.
 */
package app.svn.branch;

import app.svn.branch.common.errors.EncodingException;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TextCodecTest {
    private static final String TEXT = "trunk/a b+c_%ü€";

    @Test
    public void encodingsRoundTrip() throws Exception {
        // Percent escapes use UTF-8 bytes, so ü becomes %C3%BC, and a space becomes '+'.
        assertEquals("trunk%2Fa+b%2Bc_%25%C3%BC%E2%82%AC", TextCodec.urlEncode(TEXT));
        assertEquals(TEXT, TextCodec.urlDecode(TextCodec.urlEncode(TEXT)));
        assertEquals(TEXT, TextCodec.urlDecodeQuietly(TextCodec.urlEncodeQuietly(TEXT)));

        byte[] data = TEXT.getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(data, TextCodec.base64Decode(TextCodec.base64Encode(data)));
        // An empty Base64 string decodes to zero bytes rather than failing.
        assertEquals(0, TextCodec.base64Decode("").length);

        // Escaped characters become '_' plus four hex digits of the char: '/' becomes _002f, 'ü'
        // _00fc, '€' _20ac. '_' itself becomes _005f, so unescaping is unambiguous.
        assertEquals("trunk_002fa_0020b_002bc_005f_0025_00fc_20ac", TextCodec.escapeName(TEXT));
        assertEquals(TEXT, TextCodec.unescapeName(TextCodec.escapeName(TEXT)));
    }

    @Test
    public void truncatedEscapeFails() {
        try {
            // "_002" has only three hex digits before the end.
            TextCodec.unescapeName("ab_002");
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof EncodingException);
        }
        // A complete escape at the very end is still read.
        assertEquals("ab/", TextCodec.unescapeName("ab_002f"));
    }
}
