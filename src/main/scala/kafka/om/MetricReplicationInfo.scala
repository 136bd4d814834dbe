package kafka.om

import com.yammer.metrics.core.Gauge
import kafka.log.LogManager
import kafka.metrics.KafkaMetricsGroup
import kafka.utils.Logging
import kafka.zk.KafkaZkClient
import org.apache.kafka.common.internals.Topic

import scala.util.control.NonFatal

/**
 * Metrics for the topic replicas
 */
class MetricReplicationInfo(val zkClient: KafkaZkClient, val logManager: LogManager) extends KafkaMetricsGroup with Logging {

    // Each gauge read rescans every topic in ZooKeeper.
    newGauge("MaxReplication",
    new Gauge[Int] {
      def value = {
        getMaxReplicationCount._1
      }
    }
  )

  newGauge("MinReplication",
    new Gauge[Int] {
      def value = {
        getMaxReplicationCount()._2
      }
    }
  )
  /**
   * Get the max and min replication factor across all non-internal topics
   *
   * @return (maxReplication, minReplication), taken from the first partition of each topic
   */
  def getMaxReplicationCount(): (Int, Int) = {
    var topicMaxReplicationCount: Int = 0
    // Stays -1 if no non-internal topic is counted, so MinReplication then reports -1.
    var topicMinReplicationCount: Int = -1

    try {
      val allTopics: Seq[String] = zkClient.getAllTopicsInCluster.sorted
      if (allTopics.size < 1) info("There is no Topics in kafka.")

      for (topic <- allTopics) {
        if (!Topic.isInternal(topic)) {
          zkClient.getPartitionAssignmentForTopics(Set(topic)).get(topic) match {
            case Some(topicPartitionAssignment) if topicPartitionAssignment.nonEmpty =>
              // Only the first partition's replica count is used, so other partitions may differ.
              val replicationFactor: Int = topicPartitionAssignment.head._2.size
              if (replicationFactor > topicMaxReplicationCount) topicMaxReplicationCount = replicationFactor
              // -1 means no topic has been counted yet
              if (topicMinReplicationCount == -1 || replicationFactor < topicMinReplicationCount) topicMinReplicationCount = replicationFactor
            case None => error(s"Topic ${topic} doesn't exist!")
            case _ => // a topic with no partitions has no replication factor to count
          }
        }
      }

    } catch {
      // Any non-fatal failure ends the scan and returns the counts gathered so far.
      case NonFatal(e) =>
        error("Error while executing topic command : " + e.getMessage)
    }
    (topicMaxReplicationCount, topicMinReplicationCount)
  }
}
