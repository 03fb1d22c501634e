package mailmap;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.jgit.lib.PersonIdent;

/**
 * Resolves identities against entries in file order, where the first match wins, then defers to
 * the fallback. Without a fallback, unmatched lookups return null.
 */
public class Mailmap implements PersonMapper, Iterable {
  private final List entries;
  private final PersonMapper fallback;

  Mailmap(List entries, PersonMapper fallback) {
    this.entries = entries;
    this.fallback = fallback;
  }

  public String resolveName(PersonIdent person) {
    MailmapEntry entry = findByCommitEmail(person.getEmailAddress());

    if (entry == null) {
      return fallbackName(person);
    } else {
      return entry.getName();
    }
  }

  public PersonIdent resolve(String name, String email, Date when) {
    // A null name becomes "" so that an entry with an empty name can match it.
    MailmapEntry entry = findByName(name == null ? "" : name);

    if (entry == null) {
      return fallbackResolve(name, email, when);
    } else {
      // The entry's email field becomes the identity's name and its commit email becomes the
      // address, always in UTC.
      TimeZone zone = TimeZone.getTimeZone("UTC");
      return new PersonIdent(entry.getEmail(),
                             entry.getCommitEmail(),
                             when,
                             zone);
    }
  }

  public Iterator iterator() {
    return entries.iterator();
  }

  private PersonMapper getFallback() { return fallback; }

  private boolean hasFallback() { return getFallback() != null; }

  private String fallbackName(PersonIdent person) {
    return (hasFallback() ? getFallback().resolveName(person) : null);
  }

  private PersonIdent fallbackResolve(String name, String email, Date when) {
    return hasFallback() ?
      getFallback().resolve(name, email, when) :
      null;
  }

  private MailmapEntry findByCommitEmail(String commitEmail) {
    for (MailmapEntry entry : (List<MailmapEntry>) entries) {
      if (entry.matchesCommitEmail(commitEmail)) {
        return entry;
      }
    }

    return null;
  }

  private MailmapEntry findByName(String name) {
    for (MailmapEntry entry : (List<MailmapEntry>) entries) {
      if (entry.matchesName(name)) {
        return entry;
      }
    }

    return null;
  }
}
