package app.svn.branch.config.rules;

/**
 * The kind of a rule file: .gitattributes or .gitignore.
 */
public enum PatternFileKind {
    GIT_ATTRIBUTES(".gitattributes"),
    GIT_IGNORE(".gitignore");

    private final String fileName;

    PatternFileKind(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
