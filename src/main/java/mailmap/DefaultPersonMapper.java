package mailmap;

import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.lib.PersonIdent;

class DefaultPersonMapper implements PersonMapper {
  public String resolveName(PersonIdent person) {
    return person.getName();
  }

  public PersonIdent resolve(String name, String emailDomain, Date when) {
    // Example: name "dev" with emailDomain "repo-1" gives "dev@repo-1", and a null name gives "(no
    // author)@repo-1". The time zone is UTC.
    String author = name == null ? "(no author)" : name;
    String authorEmail = author + "@" + emailDomain;
    TimeZone zone = TimeZone.getTimeZone("UTC");

    return new PersonIdent(author,
                           authorEmail,
                           when,
                           zone);
  }
}
