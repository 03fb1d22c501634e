/*
 * Records directory and file property changes into an EditContext under the path the FanOutEditor
 * is currently at, skipping a fixed set of property names.
 */
package app.svn.edit;

import java.util.HashSet;
import java.util.Set;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class PropertyFilterEditor extends EmptyEditor {
  private final FanOutEditor fanOut;
  private final Set ignoredProps;
  private final EditContext propertySink;

  public PropertyFilterEditor(FanOutEditor fanOut, EditContext propertySink) {
    this.fanOut = fanOut;
    this.propertySink = propertySink;

    // svn:executable and the svn:wc and svn:entry bookkeeping properties are never recorded; any
    // other name passes through.
    ignoredProps = new HashSet();
    ignoredProps.add("svn:executable");
    ignoredProps.add("svn:wc:ra_dav:version-url");
    ignoredProps.add("svn:entry:committed-rev");
    ignoredProps.add("svn:entry:last-author");
    ignoredProps.add("svn:entry:uuid");
    ignoredProps.add("svn:entry:committed-date");
  }

  @Override
  public void changeDirProperty(String name, SVNPropertyValue value) {
    if (ignoredProps.contains(name)) {
      return;
    }
    // The value is stored as a string, and false marks it as a directory property.
    propertySink.recordProperty(false, fanOut.getCurrentPath(), name, SVNPropertyValue.getPropertyAsString(value));
  }

  @Override
  public void changeFileProperty(String path, String name, SVNPropertyValue value) {
    if (ignoredProps.contains(name)) {
      return;
    }
    // The path argument is not used; the file is recorded under fanOut's current path, and
    // true marks it as a file.
    propertySink.recordProperty(true, fanOut.getCurrentPath(), name, SVNPropertyValue.getPropertyAsString(value));
  }
}
