/*
 * Maps between git identities and svn user names using an ordered list of entries, with an
 * optional fallback mapper for misses. Lookups scan the list linearly, and the first matching
 * entry wins, so earlier entries shadow later duplicates. Without a fallback, any miss returns
 * null.
 */
package mailmap;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.jgit.lib.PersonIdent;

public class Mailmap implements PersonMapper, Iterable {
  private final List entries;
  private final PersonMapper fallback;

  /**
   * The list is kept as passed in, so MailmapBuilder shares it with this map.
   */
  Mailmap(List entries, PersonMapper fallback) {
    this.entries = entries;
    this.fallback = fallback;
  }

  /**
   * The git email must match exactly, and the match returns that entry's svn user.
   */
  public String resolveName(PersonIdent person) {
    MailmapEntry entry = findByGitEmail(person.getEmailAddress());

    if (entry == null) {
      return fallbackName(person);
    } else {
      return entry.getSvnUser();
    }
  }

  public PersonIdent resolve(String name, String emailDomain, Date when) {
    // A null name becomes "" so that an entry with an empty svn user can match it.
    MailmapEntry entry = findBySvnUser(name == null ? "" : name);

    // On a miss, the fallback receives the original name, which may still be null.
    if (entry == null) {
      return fallbackResolve(name, emailDomain, when);
    } else {
      // The entry's git name and git email make the identity, always in UTC.
      TimeZone zone = TimeZone.getTimeZone("UTC");
      return new PersonIdent(entry.getGitName(),
                             entry.getGitEmail(),
                             when,
                             zone);
    }
  }

  /**
   * Iterates entries in insertion order, which is the order MailmapFile writes them.
   */
  public Iterator iterator() {
    return entries.iterator();
  }

  private PersonMapper getFallback() { return fallback; }

  private boolean hasFallback() { return getFallback() != null; }

  private String fallbackName(PersonIdent person) {
    return (hasFallback() ? getFallback().resolveName(person) : null);
  }

  private PersonIdent fallbackResolve(String name, String emailDomain, Date when) {
    return hasFallback() ?
      getFallback().resolve(name, emailDomain, when) :
      null;
  }

  private MailmapEntry findByGitEmail(String gitEmail) {
    for (MailmapEntry entry : (List<MailmapEntry>) entries) {
      if (entry.matchesGitEmail(gitEmail)) {
        return entry;
      }
    }

    return null;
  }

  private MailmapEntry findBySvnUser(String svnUser) {
    for (MailmapEntry entry : (List<MailmapEntry>) entries) {
      if (entry.matchesSvnUser(svnUser)) {
        return entry;
      }
    }

    return null;
  }
}
