/*
 * Rolls back partition reassignments listed in a changed ZooKeeper node. It parses the data, keeps
 * only partitions not already in partitionsReassignedBeingRollback, and first asks the controller
 * to remove every partition in partitionsBeingReassignedNoCommit. Each kept partition is then
 * either dropped from the rollback set because its topic is being deleted, or passed to the
 * controller with a ReassignedPartitionsRollbackContext.
 */
package kafka.controller

import org.I0Itec.zkclient.IZkDataListener
import kafka.common._
import kafka.utils.{ZkUtils, CoreUtils, Logging}

class PartitionsReassignmentRollbackListener(controller: KafkaController) extends IZkDataListener with Logging {
  this.logIdent = "[PartitionsReassignmentRollbackListener on " + controller.config.brokerId + "]: "
  val zkUtils: ZkUtils = controller.controllerContext.zkUtils
  val controllerContext: ControllerContext = controller.controllerContext

  /**
   * Invoked when some partitions need to reassignment rollback
   * @throws Exception On any error.
   */
  @throws(classOf[Exception])
  def handleDataChange(dataPath: String, data: Object) {
    info("Partitions reassignment rollback fired for path %s. Record partitions been reassigned %s"
      .format(dataPath, data))

    val partitionsReassignmentData = zkUtils.parsePartitionReassignmentData(data.toString)
    val partitionsReassigned = CoreUtils.inLock(controllerContext.controllerLock) {
      // The rollback filter is computed before the no-commit entries are cleared below.
      partitionsReassignmentData.filterNot(p => controllerContext.partitionsReassignedBeingRollback.contains(p._1))
    }

    CoreUtils.inLock(controllerContext.controllerLock) {
      // No-commit reassignments are all cleared before any rollback starts, whether or not they
      // appear in this node's data.
      controllerContext.partitionsBeingReassignedNoCommit.foreach(p => controller.removePartitionFromReassignedPartitionsNoCommit(p._1))
    }

    partitionsReassigned.foreach { reassignedPartitionToBeRollback =>
      CoreUtils.inLock(controllerContext.controllerLock) {
        if(controller.deleteTopicManager.isTopicQueuedUpForDeletion(reassignedPartitionToBeRollback._1.topic)) {
          error("Skipping reassignment commit of partition %s for topic %s since it is currently being deleted"
            .format(reassignedPartitionToBeRollback._1, reassignedPartitionToBeRollback._1.topic))
          // A partition whose topic is being deleted is taken out of the rollback set and not
          // rolled back.
          controller.removePartitionFromReassignedPartitionsOnRollback(reassignedPartitionToBeRollback._1)
        } else {
          // Here newReplicas holds the replica list read from the node for this partition.
          val context = ReassignedPartitionsRollbackContext(reassignedPartitionToBeRollback._2)
          controller.initiateReassignReplicasRollbackForTopicPartition(reassignedPartitionToBeRollback._1, context)
        }
      }
    }
  }

  /**
   * @throws Exception
   *             On any error.
   */
  @throws(classOf[Exception])
  def handleDataDeleted(dataPath: String) {
  }
}
