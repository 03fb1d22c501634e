package app.backup.sync;

import mailmap.PersonMapper;

/**
 * How a fetch runs: its options and the mapper that turns svn authors into git identities.
 */
public class UpdatePolicy {
    private final SubmoduleOptions options;
    private final PersonMapper authorMapper;

    public UpdatePolicy(SubmoduleOptions options, PersonMapper authorMapper) {
        this.options = options;
        this.authorMapper = authorMapper;
    }

    /** Default options, with authors mapped by the default mapper. */
    public static UpdatePolicy defaults() {
        return new UpdatePolicy(new SubmoduleOptions(), PersonMapper.DEFAULT_MAPPER);
    }

    public SubmoduleOptions getOptions() {
        return options;
    }

    public PersonMapper getAuthorMapper() {
        return authorMapper;
    }

    /** Told of each commit a fetch under this policy writes. */
    public FetchedCommitListener getCommitListener() {
        return FetchedCommitListener.DEFAULT;
    }
}
