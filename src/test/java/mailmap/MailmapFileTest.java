/*
 * Reads an authors file of "svn user = Name <email>" lines into a Mailmap, resolves people in both
 * directions with and without a fallback mapper, and checks that writing and reading gives back
 * the same entries. Comment lines starting with '#' or ';', blank lines and malformed entries are
 * dropped, and whitespace around fields is trimmed.
 */
package mailmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.process.errors.RepositoryException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.eclipse.jgit.lib.PersonIdent;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MailmapFileTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File authors() throws Exception {
    File file = tmp.newFile("authors");
    // Lacking '=', lacking '<', and lacking '>' each make a line malformed, and the last line
    // checks trimming around every field.
    Files.write(file.toPath(), Arrays.asList(
        "# svn user = Git Name <address>",
        "jdoe = John Doe <john@example.com>",
        "",
        "; another comment",
        "no separator <x@example.com>",
        "nobracket = No Bracket",
        "open = Open <open@example.com",
        "  asmith  =  Ann Smith  < ann@example.com >  "));
    return file;
  }

  /**
   * Flattens entries to "user|name|email" in iteration order, so lists can be compared directly.
   */
  private static List<String> lines(Mailmap mailmap) {
    List<String> lines = new ArrayList<String>();
    for (MailmapEntry entry : (Iterable<MailmapEntry>) mailmap) {
      lines.add(entry.getSvnUser() + "|" + entry.getGitName() + "|" + entry.getGitEmail());
    }
    return lines;
  }

  @Test
  public void readsEntriesAndSkipsCommentsBlankAndMalformedLines() throws Exception {
    Mailmap mailmap = MailmapFile.read(authors());

    assertEquals(Arrays.asList("jdoe|John Doe|john@example.com", "asmith|Ann Smith|ann@example.com"), lines(mailmap));
  }

  @Test
  public void resolvesThroughEntriesThenFallback() throws Exception {
    Date when = new Date(1000000000000L);
    File authors = authors();
    Mailmap plain = MailmapFile.read(authors);
    Mailmap withFallback = MailmapFile.read(authors, PersonMapper.DEFAULT_MAPPER);

    // "JDoe" finds the entry stored as "jdoe", and the given time is passed into the result
    // unchanged.
    PersonIdent john = plain.resolve("JDoe", "uuid-1", when);
    assertEquals("John Doe", john.getName());
    assertEquals("john@example.com", john.getEmailAddress());
    assertEquals(when, john.getWhen());
    assertNull(plain.resolve("ghost", "uuid-1", when));
    // The fallback builds an address from the svn user and the repository id when no entry
    // matches.
    assertEquals("ghost@uuid-1", withFallback.resolve("ghost", "uuid-1", when).getEmailAddress());

    // The reverse lookup matches on the email address and ignores the name.
    assertEquals("asmith", plain.resolveName(new PersonIdent("Anyone", "ann@example.com")));
    assertNull(plain.resolveName(new PersonIdent("Ghost", "ghost@example.com")));
    // Without a matching entry, the fallback returns the git name itself.
    assertEquals("Ghost", withFallback.resolveName(new PersonIdent("Ghost", "ghost@example.com")));
  }

  @Test
  public void writeThenReadGivesTheSameEntries() throws Exception {
    Mailmap mailmap = new MailmapBuilder()
        .addEntry("jdoe", "John Doe", "john@example.com")
        .addEntry("asmith", "Ann Smith", "ann@example.com")
        .build();
    File file = new File(tmp.getRoot(), "written");

    MailmapFile.write(mailmap, file, "UTF-8");

    // Reading with the same charset used to write must reproduce the built entries in order.
    assertEquals(lines(mailmap), lines(MailmapFile.read(file, "UTF-8")));
  }

  @Test(expected = RepositoryException.class)
  public void writeReportsAFailedWrite() throws Exception {
    // Every write to /dev/full fails for lack of space, so the failure must come out as
    // RepositoryException; the test is skipped where the device does not exist.
    File full = new File("/dev/full");
    Assume.assumeTrue(full.exists());

    MailmapFile.write(new MailmapBuilder().addEntry("jdoe", "John Doe", "john@example.com").build(), full);
  }
}
