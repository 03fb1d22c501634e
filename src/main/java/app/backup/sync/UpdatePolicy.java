package app.backup.sync;

import mailmap.PersonMapper;

/**
 * How a fetch runs: its options and the mapper that turns svn authors into git identities.
 */
public class UpdatePolicy {
    private final FetchOptions options;
    private final PersonMapper authorMapper;

    public UpdatePolicy(FetchOptions options, PersonMapper authorMapper) {
        this.options = options;
        this.authorMapper = authorMapper;
    }

    /** Default options, with authors mapped by the default mapper. */
    public static UpdatePolicy defaults() {
        return new UpdatePolicy(new FetchOptions(), PersonMapper.DEFAULT_MAPPER);
    }

    public FetchOptions getOptions() {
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
