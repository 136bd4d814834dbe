/*
 * Each test gets a fresh ZooKeeper on a free port, with its data in a temporary directory, plus
 * its own ZkUtils client for reading and seeding state; subclasses then add brokers, topics and
 * child decommission runs, and everything is torn down after the test.
 */
package kafka.om

import java.io.File
import java.lang.ProcessBuilder.Redirect
import java.net.InetSocketAddress
import java.nio.file.Files

import kafka.server.KafkaServer
import kafka.utils.{CoreUtils, ZkUtils}
import kafka.zk.AdminZkClient
import org.apache.zookeeper.server.{NIOServerCnxnFactory, ZooKeeperServer}
import org.junit.{After, Before}

import scala.collection.Seq
import scala.io.Source

/**
 * An in-process ZooKeeper on 127.0.0.1 for each test, brokers N on 127.0.0.N started through
 * KafkaOmServer, and BrokerDecommission run in child JVMs, since it calls System.exit.
 */
abstract class ClusterTest {
  var dir: File = _
  var factory: NIOServerCnxnFactory = _
  var zkConnect: String = _
  var zkUtils: ZkUtils = _
  /**
   * JUnit makes a new instance per test, so tests that start no brokers shut none down.
   */
  var brokers: Seq[KafkaServer] = Seq.empty

  @Before def startZooKeeper(): Unit = {
    dir = Files.createTempDirectory("security-test").toFile
    factory = new NIOServerCnxnFactory()
    // Port 0 takes any free port; getLocalPort reads it back below.
    factory.configure(new InetSocketAddress("127.0.0.1", 0), 0)
    factory.startup(new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 500))
    zkConnect = "127.0.0.1:" + factory.getLocalPort
    zkUtils = ZkUtils(zkConnect, 30000, 30000, false)
  }

  /**
   * Brokers shut down before ZooKeeper, which they connect to, and the directory is deleted last.
   */
  @After def stopCluster(): Unit = {
    zkUtils.close()
    brokers.foreach(_.shutdown())
    factory.shutdown()
    CoreUtils.delete(Seq(dir.getPath))
  }

  def startBrokers(count: Int): Unit =
    // Each broker listens on its own loopback address, so the host lists passed to
    // BrokerDecommission name brokers by address.
    brokers = (1 to count).map(id => KafkaOmServer.start(Array("config/server.properties",
      "--override", s"broker.id=$id", "--override", s"listeners=PLAINTEXT://127.0.0.$id:0",
      "--override", s"log.dirs=$dir/kafka-$id", "--override", s"zookeeper.connect=$zkConnect",
      "--override", "controlled.shutdown.enable=false")))

  def createTopic(topic: String, assignment: Map[Int, Seq[Int]]): Unit =
    new AdminZkClient(brokers.head.zkClient).createOrUpdateTopicPartitionAssignmentPathInZK(topic, assignment)

  def startDecommission(args: String*): Process =
    new ProcessBuilder((Seq(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
      "kafka.om.decommission.BrokerDecommission") ++ args): _*)
      .redirectError(Redirect.appendTo(new File("target/decommission-runs.log"))).start()

  /** The exit code and standard output of one BrokerDecommission run. */
  def runDecommission(args: String*): (Int, String) = {
    val process = startDecommission(args: _*)
    // Standard output is drained before waitFor, so a child with much output cannot block on a
    // full pipe.
    val out = Source.fromInputStream(process.getInputStream).mkString
    (process.waitFor(), out)
  }
}
