package kafka.om.decommission

import kafka.admin.{AdminUtils, BrokerMetadata}
import kafka.common.KafkaException
import org.apache.kafka.common.errors.InvalidReplicationFactorException

import scala.collection._

/**
 * Plans a topic's partitions over a set of brokers.
 */
class TopicAssignmentGenerator {

  /**
   * A full assignment of the topic's partitions over the given brokers, at the topic's replication
   * factor. Throws KafkaException when the brokers are fewer than the replicas.
   */
  def generateAssignment(topic: String, partitionAssignment: mutable.Map[Int, Seq[Int]], brokers: Seq[Int],
                         brokerRacks: mutable.Map[String, String]): mutable.Map[Int, Seq[Int]] = {
    val replicationFactor = partitionAssignment.head._2.size
    val brokerMetadatas = brokers.map(id => BrokerMetadata(id, brokerRacks.get(id.toString)))
    try {
      mutable.Map(AdminUtils.assignReplicasToBrokers(brokerMetadatas, partitionAssignment.size, replicationFactor).toSeq: _*)
    } catch {
      case e: InvalidReplicationFactorException =>
        throw new KafkaException("Can not assign topic %s: %s".format(topic, e.getMessage), e)
    }
  }
}
