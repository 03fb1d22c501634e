/*
 * Maps both ways between git identities and svn user names. Mailmap implements it and accepts
 * another mapper as its fallback. DEFAULT_MAPPER builds name@domain identities in UTC, while
 * NULL_MAPPER answers every lookup with null.
 */
package mailmap;

import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;

public interface PersonMapper {
  public static final PersonMapper DEFAULT_MAPPER = new DefaultPersonMapper();
  public static final PersonMapper NULL_MAPPER = new NullPersonMapper();

  public String resolveName(PersonIdent person);

  public PersonIdent resolve(String name, String emailDomain, Date when);
}
