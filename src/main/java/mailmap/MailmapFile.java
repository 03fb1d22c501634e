/*
 * Static overloads fill in a null fallback or encoding and pass the work to an instance bound to
 * one File. Reading opens a stream, parses it line by line into a MailmapBuilder, and closes the
 * stream in a finally block. Writing prints each entry of a Mailmap in iteration order and then
 * checks the writer for errors. File, encoding and IO failures surface as RepositoryException. The
 * InputStream overload leaves IOException and closing to its caller.
 */
package mailmap;

import app.svn.branch.FileUtils;
import app.process.errors.RepositoryException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * Reads and writes mailmap files made of lines shaped "svnUser = gitName <gitEmail>". A null
 * encoding uses the platform default charset.
 */
public class MailmapFile {
  private final File file;

  public static Mailmap read(File file) throws RepositoryException {
    // The cast selects the String overload, since a bare null would fit both read(File, String)
    // and read(File, PersonMapper).
    return MailmapFile.read(file, (String) null);
  }

  public static Mailmap read(File file, PersonMapper fallback) throws RepositoryException {
    return MailmapFile.read(file, fallback, null);
  }

  public static void write(Mailmap mailmap, File file) throws RepositoryException {
    MailmapFile.write(mailmap, file, null);
  }

  public static Mailmap read(File file, String encoding) throws RepositoryException {
    return MailmapFile.read(file, null, encoding);
  }

  public static Mailmap read(File file, PersonMapper fallback, String encoding) throws RepositoryException {
    return new MailmapFile(file).readWith(fallback, encoding);
  }

  public static void write(Mailmap mailmap, File file, String encoding) throws RepositoryException {
    new MailmapFile(file).writeWith(mailmap, encoding);
  }

  /**
   * Does not close the input, because readWith closes its own stream.
   */
  public static Mailmap read(InputStream input, PersonMapper fallback, String encoding) throws IOException {
    InputStreamReader reader;

    if (encoding == null) {
      reader = new InputStreamReader(input);
    } else {
      reader = new InputStreamReader(input, encoding);
    }

    return parse(new BufferedReader(reader), fallback);
  }

  public MailmapFile(File file) {
    this.file = file;
  }

  public Mailmap readWith(PersonMapper fallback, String encoding) throws RepositoryException {
    InputStream input = null;

    try {
      // Closing in finally releases the file whether parsing returns or throws.
      input = new FileInputStream(this.file);
      return MailmapFile.read(input, fallback, encoding);
    } catch (IOException e) {
      throw RepositoryException.wrap(e);
    } finally {
      FileUtils.closeQuietly(input);
    }
  }

  public void writeWith(Mailmap mailmap, String encoding) throws RepositoryException {
    PrintWriter out = null;

    try {
      if (encoding == null) {
        // Creates the file, or truncates an existing one, before any entry is written.
        out = new PrintWriter(this.file);
      } else {
        out = new PrintWriter(this.file, encoding);
      }

      writeAll(out, mailmap);
      // PrintWriter keeps write errors to itself; checkError flushes and reports them.
      if (out.checkError()) {
        // Neither catch clause handles this exception, so it propagates after finally closes the
        // writer.
        throw new RepositoryException("Could not write " + this.file);
      }
    } catch (FileNotFoundException e) {
      throw RepositoryException.wrap(e);
    } catch (UnsupportedEncodingException e) {
      throw RepositoryException.wrap(e);
    } finally {
      FileUtils.closeQuietly(out);

    }
  }

  private static Mailmap parse(BufferedReader reader, PersonMapper fallback) throws IOException {
    MailmapBuilder builder = new MailmapBuilder();

    builder.setFallback(fallback);

    while (true) {
      String line = reader.readLine();
      // readLine returns null only at end of stream, which ends parsing.
      if (line == null) break;

      handleLine(line, builder);
    }

    return builder.build();
  }

  private static void writeAll(PrintWriter out, Mailmap mailmap) {
    for (MailmapEntry entry : (Iterable<MailmapEntry>) mailmap) {
      writeEntry(out, entry);
    }
  }

  private static void handleLine(String line, MailmapBuilder builder) {
    parseLine(line, builder);
  }

  private static void writeEntry(PrintWriter out, MailmapEntry entry) {
    out.println(formatEntry(entry.getSvnUser(), entry.getGitName(), entry.getGitEmail()));
  }

  /**
   * Example: "dev = Dev Name <id-1>" gives svnUser "dev", gitName "Dev Name" and gitEmail "id-1".
   * Blank lines, lines starting with '#' or ';', and lines missing '=', '<' or a final '>' are
   * skipped.
   */
  private static void parseLine(String line, MailmapBuilder builder) {
    // Trimming first lets an indented '#' or ';' line count as a comment.
    line = line.trim();

    if (line.length() == 0) {
      return;
    } else if (line.startsWith("#")) {
      return;
    } else if (line.startsWith(";")) {
      return;
    }

    String emailSeparator = "=";
    int start = 0;
    // Splits at the first '=', so an svn user never contains one, though the rest of the line may.
    int emailSeparatorIndex = line.indexOf('=');
    if (emailSeparatorIndex == -1) {
      return;
    }

    String svnUser = line.substring(start, emailSeparatorIndex).trim();
    line = line.substring(emailSeparatorIndex + emailSeparator.length()).trim();

    String emailSuffix = ">";
    // A line whose trimmed value after '=' does not end in '>' is dropped before '<' is searched
    // for.
    if (!line.endsWith(emailSuffix)) {
      return;
    }

    // The first '<' starts the git email, and everything before it is the git name.
    int emailStartIndex = line.indexOf('<');

    if (emailStartIndex == -1) {
      return;
    }

    String gitName = line.substring(start, emailStartIndex).trim();
    // Skips the one-character '<' using emailSeparator.length(), which is also 1. Example: for
    // "Dev Name <id-1>", '<' sits at 9, so the substring from 10 to 14 gives "id-1".
    String gitEmail = line.substring(emailStartIndex + emailSeparator.length(), line.length() - emailSuffix.length()).trim();

    builder.addEntry(svnUser, gitName, gitEmail);
  }

  /**
   * A written line parses back to the same fields when the svn user has no '=', the git name has
   * no '<', and no field has surrounding spaces.
   */
  private static String formatEntry(String svnUser, String gitName, String gitEmail) {
    return svnUser + " = " + gitName + " <" + gitEmail + ">";
  }
}
