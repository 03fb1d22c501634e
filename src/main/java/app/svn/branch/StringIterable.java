/*
 * Wraps one string so that a for-each loop can walk it through a SlashTokenIterator, which is
 * given this wrapper.
 */
package app.svn.branch;

import java.util.Iterator;

class StringIterable implements Iterable
{
    final String value;

    StringIterable(final String value)
    {
        this.value = value;
    }

    @Override
	public Iterator iterator()
    {
        return new SlashTokenIterator(this);
    }
}
