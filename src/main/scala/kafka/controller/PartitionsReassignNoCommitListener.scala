/*
 * Starts reassignments that are not committed yet, when their ZooKeeper node data changes. Under
 * controllerLock it drops partitions already in partitionsBeingReassignedNoCommit. Each remaining
 * partition then either gets a ReassignedPartitionsNoCommitContext, which is handed to the
 * controller, or is removed from the no-commit set if its topic is queued for deletion.
 */
package kafka.controller

import org.I0Itec.zkclient.IZkDataListener
import kafka.common._
import kafka.utils.{ZkUtils, CoreUtils, Logging}

class PartitionsReassignNoCommitListener(controller: KafkaController) extends IZkDataListener with Logging {
  this.logIdent = "[PartitionsReassignNoCommitListener on " + controller.config.brokerId + "]: "
  val zkUtils: ZkUtils = controller.controllerContext.zkUtils
  val controllerContext: ControllerContext = controller.controllerContext

  /**
   * Invoked when some partitions are reassigned by no commit
   * @throws Exception On any error.
   */
  @throws(classOf[Exception])
  def handleDataChange(dataPath: String, data: Object) {
    info("PartitionsReassignNoCommit listener fired for path %s. Record partitions to be reassigned %s"
      .format(dataPath, data))
    val partitionsReassignmentData = zkUtils.parsePartitionReassignmentData(data.toString)
    val partitionsToBeReassigned = CoreUtils.inLock(controllerContext.controllerLock) {
      // Because of this filter, a repeated notification for a partition already in progress is a
      // no-op for that partition.
      partitionsReassignmentData.filterNot(p => controllerContext.partitionsBeingReassignedNoCommit.contains(p._1))
    }

    partitionsToBeReassigned.foreach { partitionToBeReassigned =>
      // Each partition is checked and started under its own lock acquisition.
      CoreUtils.inLock(controllerContext.controllerLock) {
        if(controller.deleteTopicManager.isTopicQueuedUpForDeletion(partitionToBeReassigned._1.topic)) {
          error("Skipping no commit reassignment of partition %s for topic %s since it is currently being deleted"
            .format(partitionToBeReassigned._1, partitionToBeReassigned._1.topic))
          // A deleted topic cannot be reassigned, so the entry is discarded rather than left
          // pending.
          controller.removePartitionFromReassignedPartitionsNoCommit(partitionToBeReassigned._1)
        } else {
          // The target replicas from the parsed data become the context's newReplicas.
          val context = ReassignedPartitionsNoCommitContext(partitionToBeReassigned._2)
          controller.initiateReassignReplicasForTopicPartitionNoCommit(partitionToBeReassigned._1, context)
        }
      }
    }
  }

  /**
   * @throws Exception On any error.
   */
  @throws(classOf[Exception])
  def handleDataDeleted(dataPath: String) {
  }
}
