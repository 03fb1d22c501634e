package app.svn.branch.eol;

import java.nio.charset.Charset;

/**
 * Names paths in the given encoding: a character the encoding cannot hold becomes the encoding's
 * replacement, as it would on a file system that uses it. A missing or unknown name keeps paths.
 */
public class CharsetPathEncoding extends PathEncoding {
    private final Charset charset;

    public CharsetPathEncoding(String name) {
        this.charset = name != null && Charset.isSupported(name) ? Charset.forName(name) : null;
    }

    @Override
    public String mapPath(String path) {
        return charset == null || path == null ? path : new String(path.getBytes(charset), charset);
    }
}
