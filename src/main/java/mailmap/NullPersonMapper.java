/*
 * Answers every lookup with null, and PersonMapper.NULL_MAPPER exposes a shared instance.
 */
package mailmap;

import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;

class NullPersonMapper implements PersonMapper {
  public String resolveName(PersonIdent person) {
    return null;
  }

  public PersonIdent resolve(String name, String emailDomain, Date when) {
    return null;
  }
}
