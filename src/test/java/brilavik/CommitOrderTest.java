/*
 * Builds a git repository where a topic branch leaves master at m1 and is merged back after m2.
 * The tests check the chain index from ChainSimplifier, the cross-ref dependencies from
 * DependencyGraph and DependencyMap, and the send order from CommitOrder. A RefCommit's number
 * counts first-parent steps back from the tip: master 0 is the merge, master 2 is m1, topic 0 is
 * f2.
 */
package brilavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.backup.sync.CredentialProvider;
import app.backup.sync.OptionsSource;
import app.backup.sync.RefCommit;
import app.backup.sync.RefName;
import app.svn.branch.GitSvnBridge2;

import java.io.File;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeCommand.FastForwardMode;
import org.eclipse.jgit.lib.ObjectId;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommitOrderTest {
  private static final RefName MASTER = RefName.MASTER_REF;
  private static final String BRANCH = "topic";
  private static final RefName FEATURE = RefName.of("refs/heads/" + BRANCH);

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private GitSvnBridge2 bridge;
  /**
   * Kept so the second test can compare the topic node against f1's id.
   */
  private ObjectId f1;

  /** master: m0, m1, m2, merge(m2, f2); feature: f1, f2 on top of m1. */
  @Before
  public void makeRepository() throws Exception {
    File dir = tmp.newFolder("repo");
    Git git = Git.init().setDirectory(dir).call();
    commit(git, "m0");
    commit(git, "m1");
    git.checkout().setCreateBranch(true).setName(BRANCH).call();
    f1 = commit(git, "f1");
    commit(git, "f2");
    git.checkout().setName("master").call();
    commit(git, "m2");
    // NO_FF guarantees a real merge commit with f2 as its second parent.
    git.merge().include(git.getRepository().getRef(BRANCH)).setFastForward(FastForwardMode.NO_FF).call();
    // Closed before the bridge opens the same directory itself.
    git.getRepository().close();
    bridge = GitSvnBridge2.openRepository(dir, CredentialProvider.DEFAULT, OptionsSource.DEFAULT);
  }

  /**
   * Each commit adds a new file named after its message, so the branches never conflict when
   * merged.
   */
  private ObjectId commit(Git git, String name) throws Exception {
    File file = new File(git.getRepository().getWorkTree(), name);
    java.nio.file.Files.write(file.toPath(), name.getBytes("UTF-8"));
    git.add().addFilepattern(name).call();
    return git.commit().setMessage(name).call().getId();
  }

  private static CommitSet sendPoints(RefCommit... commits) {
    CommitSet set = new CommitSet();
    for (RefCommit commit : commits) {
      set.add(commit);
    }
    return set;
  }

  @Test
  public void ordersEachCommitAfterWhatItNeedsOnOtherRefs() {
    CommitSet set = sendPoints(new RefCommit(MASTER, 0), new RefCommit(MASTER, 1), new RefCommit(MASTER, 2),
        new RefCommit(MASTER, 3), new RefCommit(FEATURE, 0), new RefCommit(FEATURE, 1));

    RefIndex index = new ChainSimplifier(bridge).index(set.getAll(), null);
    // Master's four nodes are the merge, m2, m1 and m0.
    assertEquals(4, index.getNodes(MASTER).size());
    // m1 and m0 stay on master only.
    assertEquals(2, index.getNodes(FEATURE).size());

    DependencyGraph graph = DependencyGraph.compute(bridge, set, index);
    DependencyMap deps = DependencyMap.build(set, index, graph);
    // f1 needs m1 (master 2), and the merge (master 0) needs f2 (topic 0).
    assertTrue(deps.getDependencies(new RefCommit(FEATURE, 1)).contains(new RefCommit(MASTER, 2)));
    assertTrue(deps.getDependencies(new RefCommit(MASTER, 0)).contains(new RefCommit(FEATURE, 0)));

    List order = CommitOrder.create(set, deps).reduce().getOrder();
    // The merge is sent last because it depends on the topic tip.
    assertEquals(new RefCommit(MASTER, 0), order.get(order.size() - 1));
    // Every cross-ref dependency must be sent before the commit that needs it.
    for (RefCommit commit : (Iterable<RefCommit>) set.getAll()) {
      for (RefCommit dep : (Iterable<RefCommit>) deps.getDependencies(commit)) {
        if (!dep.getRef().equals(commit.getRef())) {
          assertTrue(dep + " before " + commit, sentAt(order, dep) < sentAt(order, commit));
        }
      }
    }
  }

  /** Position of the first ordered commit that sends the given one (same ref, same or newer). */
  private static int sentAt(List order, RefCommit commit) {
    for (int i = 0; i < order.size(); i++) {
      RefCommit sent = (RefCommit) order.get(i);
      // A commit counts as sent by the first entry on its ref with an equal or lower number. For
      // example, an entry (master, 1) sends (master, 2), because 1 is at most 2.
      if (sent.getRef().equals(commit.getRef()) && sent.getIndex() <= commit.getIndex()) {
        return i;
      }
    }
    throw new AssertionError(commit + " not sent in " + order);
  }

  @Test
  public void prunesSharedNodesWhenListsStartBelowTheTip() {
    // master's list starts at m1 (offset 2), feature's at f1 (offset 1): both hold m1 and m0.
    CommitSet set = sendPoints(new RefCommit(MASTER, 2), new RefCommit(MASTER, 3), new RefCommit(FEATURE, 1));

    RefIndex index = new ChainSimplifier(bridge).index(set.getAll(), null);

    // With only m1 and m0 requested, master keeps both shared commits, and topic keeps only f1.
    assertEquals(2, index.getNodes(MASTER).size());
    assertEquals(1, index.getNodes(FEATURE).size());
    assertEquals(f1.name(), index.getNodes(FEATURE).get(0).toString());
  }
}
