package app.backup.sync;

public abstract class NamedItem
{
    private final String name;

    /**
     * The name is fixed at construction and is not checked for null.
     */
    protected NamedItem( final String name )
    {
        this.name = name;
    }


    public String getName()
    {
        return name;
    }

}
