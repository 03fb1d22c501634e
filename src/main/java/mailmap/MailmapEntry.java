package mailmap;

/**
 * One mailmap line. Name matches ignore case, while the commit email must match exactly. Fields
 * must be non-null for the match methods.
 */
public class MailmapEntry {
  private final String name;
  private final String email;
  private final String commitEmail;

  public MailmapEntry(String name, String email, String commitEmail) {
    this.name = name;
    this.email = email;
    this.commitEmail = commitEmail;
  }

  public boolean matchesName(String otherName) {
    return this.name.equalsIgnoreCase(otherName);
  }

  public boolean matchesCommitEmail(String otherCommitEmail) {
    return this.commitEmail.equals(otherCommitEmail);
  }

  public String getName() { return name; }

  public String getEmail() { return email; }

  public String getCommitEmail() { return commitEmail; }
}
