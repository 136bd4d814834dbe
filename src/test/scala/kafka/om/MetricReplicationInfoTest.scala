/*
 * Reads the replication gauges over JMX in the test JVM, where KafkaOmServer.start created them,
 * while topics are added.
 */
package kafka.om

import java.lang.management.ManagementFactory
import javax.management.ObjectName

import org.junit.Assert.assertEquals
import org.junit.Test

class MetricReplicationInfoTest extends ClusterTest {

  def gauge(name: String): Any = ManagementFactory.getPlatformMBeanServer.getAttribute(
    new ObjectName("kafka.om:type=MetricReplicationInfo,name=" + name), "Value")

  @Test def gaugesReadLargestAndSmallestReplicationOfNonInternalTopics(): Unit = {
    startBrokers(3)
    // With no topics, or only the internal offsets topic, the gauges read 0 and -1; plain topics
    // of one and three replicas give 3 and 1.
    assertEquals((0, -1), (gauge("MaxReplication"), gauge("MinReplication")))
    createTopic("__consumer_offsets", Map(0 -> Seq(1, 2)))
    assertEquals((0, -1), (gauge("MaxReplication"), gauge("MinReplication")))
    createTopic("one", Map(0 -> Seq(2)))
    createTopic("three", Map(0 -> Seq(1, 2, 3), 1 -> Seq(2, 3, 1)))
    assertEquals((3, 1), (gauge("MaxReplication"), gauge("MinReplication")))
  }
}
