/*
 * Abstract base that holds only a name set at construction, shared by credential subclasses.
 */
package app.backup.sync;

public abstract class SshCredential
{
    private final String name;

    protected SshCredential( final String name )
    {
        this.name = name;
    }


    public String getName()
    {
        return name;
    }

}
