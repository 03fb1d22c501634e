/*
 * Collects entries in call order, plus an optional fallback. build() hands this same list object
 * to the Mailmap, so entries added after build also appear in that map.
 */
package mailmap;

import java.util.ArrayList;
import java.util.List;

public class MailmapBuilder {
  private final List entries;
  private PersonMapper fallback;

  public MailmapBuilder() {
    this.entries = new ArrayList();
    this.fallback = null;
  }

  public MailmapBuilder setFallback(PersonMapper fallback) {
    this.fallback = fallback;
    return this;
  }

  public MailmapBuilder addEntry(String svnUser, String gitName, String gitEmail) {
    MailmapEntry entry = new MailmapEntry(svnUser, gitName, gitEmail);
    addEntry(entry);
    return this;
  }

  public Mailmap build() {
    return new Mailmap(this.entries, this.fallback);
  }

  private void addEntry(MailmapEntry entry) { this.entries.add(entry); }
}
