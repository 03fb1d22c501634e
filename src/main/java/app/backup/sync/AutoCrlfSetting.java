package app.backup.sync;

/**
 * How a mirror converts line ends and which rule files it follows: mode is the core.autocrlf value
 * ("true", "input" or "false"), eol the default line end ("lf", "crlf", "native" or null), safety the
 * core.safecrlf value, and ignores tells whether .gitignore files are followed.
 */
public class AutoCrlfSetting {
    /**
     * Input-side conversion to LF with native line ends on checkout; .gitattributes and .gitignore
     * are followed.
     */
    public static final AutoCrlfSetting DEFAULT = new AutoCrlfSetting("input", "UTF-8", "native", "warn", true);

    private final String mode;
    private final String encoding;
    private final String eol;
    private final String safety;
    private final boolean ignores;

    public AutoCrlfSetting(String mode, String encoding, String eol, String safety, boolean ignores) {
        this.mode = mode;
        this.encoding = encoding;
        this.eol = eol;
        this.safety = safety;
        this.ignores = ignores;
    }

    public String getMode() {
        return mode;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getEol() {
        return eol;
    }

    public String getSafety() {
        return safety;
    }

    /**
     * True when no line-end conversion happens.
     */
    public boolean isDisabled() {
        return mode == null || "false".equalsIgnoreCase(mode);
    }

    /**
     * True when .gitattributes decide the conversion of the files they name.
     */
    public boolean handlesAttributes() {
        return !isDisabled();
    }

    /**
     * True when files without attributes get the default line end.
     */
    public boolean handlesEol() {
        return !isDisabled() && eol != null;
    }

    public boolean handlesIgnores() {
        return ignores;
    }
}
