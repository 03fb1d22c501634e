package mailmap;

/**
 * One mailmap line. Svn user matches ignore case, while the git email must match exactly. Fields
 * must be non-null for the match methods.
 */
public class MailmapEntry {
  private final String svnUser;
  private final String gitName;
  private final String gitEmail;

  public MailmapEntry(String svnUser, String gitName, String gitEmail) {
    this.svnUser = svnUser;
    this.gitName = gitName;
    this.gitEmail = gitEmail;
  }

  public boolean matchesSvnUser(String otherSvnUser) {
    return this.svnUser.equalsIgnoreCase(otherSvnUser);
  }

  public boolean matchesGitEmail(String otherGitEmail) {
    return this.gitEmail.equals(otherGitEmail);
  }

  public String getSvnUser() { return svnUser; }

  public String getGitName() { return gitName; }

  public String getGitEmail() { return gitEmail; }
}
