/*
 * Maps each ref to a list of CommitNodes and an offset, which is the absolute index of the list's
 * first element. Position i therefore stands for index offset + i. getNodes returns a read-only
 * view, or an empty list. findNodes returns the stored list itself, or null, and ChainSimplifier
 * edits that list in place. getIndex returns 0 for an unknown ref.
 */
package brilavik;

import app.backup.sync.RefName;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RefIndex {
  private final Map nodesByRef;
  private final Map indexByRef;

  public RefIndex() {
    this.nodesByRef = new HashMap();
    this.indexByRef = new HashMap();
  }

  public Set getRefs() { return this.nodesByRef.keySet(); }

  public List getNodes(RefName ref) {
    List nodes = findNodes(ref);
    return nodes == null ? Collections.emptyList() : Collections.unmodifiableList(nodes);
  }

  public List findNodes(RefName ref) {
    return (List) this.nodesByRef.get(ref);
  }

  public void put(RefName ref, List nodes, int offset) {
    this.nodesByRef.put(ref, nodes);
    this.indexByRef.put(ref, offset);
  }

  public int getIndex(RefName ref) {
    Integer index = (Integer) this.indexByRef.get(ref);
    return index == null ? 0 : index;
  }

}
