package kafka

import kafka.common.TopicAndPartition

import scala.collection.{Map, Seq, immutable}

/**
 * Decommission members of ZkUtils and its companion that the Kafka jar lacks. Both implicit classes
 * are in the implicit scope of ZkUtils, so callers write them as if they were ZkUtils's own.
 */
package object utils {

  implicit class DecommissionPaths(val zkUtilsObject: ZkUtils.type) extends AnyVal {
    // Holds the host list of the running decommission; each host removes itself when done.
    def DecommissionPath: String = ZkUtils.AdminPath + "/in_decommission"
    def DecommissionSuccessPath: String = ZkUtils.AdminPath + "/decommission_success"
    // The saved plan, and the assignment it replaces.
    def partitionsReassignedInfoBackupPath: String = ZkUtils.AdminPath + "/decommission_reassigned_backup"
    def partitionsOrigAssignmentInfoBackupPath: String = ZkUtils.AdminPath + "/decommission_orig_assignment_backup"
  }

  implicit class DecommissionZkUtils(val zkUtils: ZkUtils) extends AnyVal {

    /** Each host a registered broker listens on, mapped to its broker id. */
    def getBrokersIdIpMap(): immutable.HashMap[String, String] =
      immutable.HashMap(zkUtils.getAllBrokersInCluster.flatMap(b => b.endPoints.map(_.host -> b.id.toString)): _*)

    /** Ids of the registered brokers whose registration holds "decommissioned": true. */
    def getAllDecommissionedBrokersInCluster(): Seq[Int] =
      zkUtils.getSortedBrokerList().filter { id =>
        zkUtils.readDataMaybeNull(ZkUtils.BrokerIdsPath + "/" + id)._1.flatMap(Json.parseFull).exists(
          _.asJsonObject.get("decommissioned").exists(_.to[Boolean]))
      }

    /** The partitions of the saved plan; empty when none is saved. */
    def getTotalPartitionsReassigned(): Map[TopicAndPartition, Seq[Int]] =
      zkUtils.readDataMaybeNull(ZkUtils.partitionsReassignedInfoBackupPath)._1
        .map(ZkUtils.parsePartitionReassignmentData).getOrElse(Map.empty)
  }
}
