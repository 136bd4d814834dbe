/*
 * Runs BrokerDecommission in a child JVM with a connect string, a command, the listed hosts and
 * the host the run acts for, then checks its exit code, its output and the state left in
 * ZooKeeper.
 */
package kafka.om.decommission

import java.util.concurrent.TimeUnit

import kafka.common.TopicAndPartition
import kafka.om.ClusterTest
import kafka.utils.ZkUtils
import org.junit.Assert.{assertEquals, assertFalse, assertTrue}
import org.junit.Test

class BrokerDecommissionTest extends ClusterTest {

  def registration(id: Int): String = zkUtils.readData(ZkUtils.BrokerIdsPath + "/" + id)._1

  @Test def decommissionMovesListedHostsPartitionsToOtherBrokers(): Unit = {
    startBrokers(4)
    createTopic("two", Map(0 -> Seq(1, 2), 1 -> Seq(2, 3), 2 -> Seq(3, 4), 3 -> Seq(4, 1)))
    val waiting = startDecommission(zkConnect, "decommission", "127.0.0.3,127.0.0.4", "127.0.0.4")
    assertEquals(0, runDecommission(zkConnect, "decommission", "127.0.0.3,127.0.0.4", "127.0.0.3")._1)
    assertEquals(0, waiting.waitFor())
    val assignment = zkUtils.getReplicaAssignmentForTopics(Seq("two"))
    assertTrue(assignment.values.forall(_.forall(id => id == 1 || id == 2)))
    // Partition 0 already sat on brokers 1 and 2 and keeps that order.
    assertEquals(Seq(1, 2), assignment(TopicAndPartition("two", 0)))
    assertTrue(Seq(3, 4).forall(registration(_).contains("\"decommissioned\":true")))
    assertTrue(zkUtils.pathExists(ZkUtils.DecommissionSuccessPath))
    assertFalse(zkUtils.pathExists(ZkUtils.DecommissionPath))
  }

  @Test def queryPrintsProgress(): Unit = {
    zkUtils.setupCommonPaths()
    // With no saved plan, query prints -1.0.
    assertEquals((0, "-1.0\n"), runDecommission(zkConnect, "query", "127.0.0.1", "127.0.0.1"))
    val plan = (0 until 4).map(p => TopicAndPartition("t", p) -> Seq(1)).toMap
    zkUtils.createPersistentPath(ZkUtils.partitionsReassignedInfoBackupPath, ZkUtils.formatAsReassignmentJson(plan))
    zkUtils.createPersistentPath(ZkUtils.ReassignPartitionsPath, ZkUtils.formatAsReassignmentJson(plan.take(1)))
    // Four planned partitions with one still pending reassignment is 3 of 4 done, so 75.0; the
    // success flag then gives 100.0.
    assertEquals((0, "75.0\n"), runDecommission(zkConnect, "query", "127.0.0.1", "127.0.0.1"))
    zkUtils.deletePath(ZkUtils.ReassignPartitionsPath)
    zkUtils.createPersistentPath(ZkUtils.DecommissionSuccessPath)
    assertEquals((0, "100.0\n"), runDecommission(zkConnect, "query", "127.0.0.1", "127.0.0.1"))
  }

  @Test def cleanRemovesDecommissionStateAfterSuccessAndAfterAbort(): Unit = {
    startBrokers(3)
    val paths = Seq(ZkUtils.DecommissionPath, ZkUtils.partitionsReassignedInfoBackupPath,
      ZkUtils.partitionsOrigAssignmentInfoBackupPath, ZkUtils.DecommissionSuccessPath)
    zkUtils.createPersistentPath(ZkUtils.DecommissionPath, "127.0.0.2,127.0.0.3")
    paths.tail.foreach(zkUtils.createPersistentPath(_))
    assertEquals(0, runDecommission(zkConnect, "clean", "127.0.0.2,127.0.0.3", "127.0.0.3")._1)
    // After a run from each listed host, none of the four paths remains.
    assertEquals(0, runDecommission(zkConnect, "clean", "127.0.0.2,127.0.0.3", "127.0.0.2")._1)
    assertFalse(paths.exists(zkUtils.pathExists))

    BrokerDecommission.markBrokerAsDecommissionedOrOnline(Seq(3), zkUtils)
    // No success flag exists here, the abort case; clean still clears broker 3's flag and the host
    // list.
    zkUtils.createPersistentPath(ZkUtils.DecommissionPath, "127.0.0.3")
    // 127.0.0.9 stands for a listed broker that died during the run and is no longer registered.
    assertEquals(0, runDecommission(zkConnect, "clean", "127.0.0.3,127.0.0.9", "127.0.0.3")._1)
    assertFalse(registration(3).contains("decommissioned"))
    assertFalse(zkUtils.pathExists(ZkUtils.DecommissionPath))
  }

  @Test def recommissionClearsEveryRegisteredBroker(): Unit = {
    startBrokers(3)
    BrokerDecommission.markBrokerAsDecommissionedOrOnline(Seq(2, 3), zkUtils)
    assertEquals(0, runDecommission(zkConnect, "recommission", "127.0.0.1", "127.0.0.1")._1)
    assertFalse((1 to 3).exists(registration(_).contains("decommissioned")))
  }

  @Test def errorExits(): Unit = {
    startBrokers(4)
    // A missing host argument and an empty connect string both exit 255.
    assertEquals(255, runDecommission(zkConnect, "query", "127.0.0.1")._1)
    assertEquals(255, runDecommission("", "query", "127.0.0.1", "127.0.0.1")._1)
    // A host with no registered broker exits 254 and leaves no host list behind.
    assertEquals(254, runDecommission(zkConnect, "decommission", "127.0.0.9", "127.0.0.9")._1)
    assertFalse(zkUtils.pathExists(ZkUtils.DecommissionPath))
    zkUtils.createPersistentPath(ZkUtils.DecommissionPath, "127.0.0.2")
    // A running decommission with a different host list makes a new one exit 250.
    assertEquals(250, runDecommission(zkConnect, "decommission", "127.0.0.1", "127.0.0.1")._1)
    zkUtils.deletePath(ZkUtils.DecommissionPath)
    createTopic("three", Map(0 -> Seq(1, 2, 3)))
    // Removing brokers 3 and 4 leaves two brokers for a three-replica topic, and the run exits
    // 252.
    assertEquals(252, runDecommission(zkConnect, "decommission", "127.0.0.3,127.0.0.4", "127.0.0.3")._1)
    // A host that starts after the first host gave up finds no success flag instead of waiting.
    val late = startDecommission(zkConnect, "decommission", "127.0.0.3,127.0.0.4", "127.0.0.4")
    val ended = late.waitFor(60, TimeUnit.SECONDS)
    // The wait is capped at 60 seconds and the child is killed either way, so a hung run fails
    // instead of outliving the test.
    late.destroyForcibly()
    assertTrue(ended)
    assertEquals(249, late.exitValue())
    assertFalse(zkUtils.pathExists(ZkUtils.DecommissionPath))
  }
}
