package brilavik;

import java.util.Collection;
import java.util.Map;

/**
 * Builds the per-ref node lists for a collection of RefCommit send points.
 */
public interface IndexProvider {
  RefIndex index(Collection commits, Map mainBranches);
}
