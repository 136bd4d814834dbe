/*
 * Handles a ZooKeeper data change that carries partitions whose reassignment should be committed.
 * It parses the node data into target replica lists, skips partitions already in
 * partitionsBeingReassignedCommit, and starts a commit for each remaining partition through the
 * controller. Topics queued for deletion are dropped from the offline commit set instead.
 */
package kafka.controller

import org.I0Itec.zkclient.IZkDataListener
import kafka.common._
import kafka.utils.{ZkUtils, CoreUtils, Logging}

class PartitionsReassignCommitListener(controller: KafkaController) extends IZkDataListener with Logging {
  this.logIdent = "[PartitionsReassignCommitListener on " + controller.config.brokerId + "]: "
  val zkUtils: ZkUtils = controller.controllerContext.zkUtils
  val controllerContext: ControllerContext = controller.controllerContext

  /**
   * Invoked when some partitions need to be commit
   * @throws Exception On any error.
   */
  @throws(classOf[Exception])
  def handleDataChange(dataPath: String, data: Object) {
    info("NodeOffLine Commit listener fired for path %s. Record partitions to be reassigned %s"
      .format(dataPath, data))

    // The result pairs each TopicAndPartition with its target replicas. For example, partition t-0
    // with replicas 1 and 2 becomes (t-0, Seq(1,2)).
    val partitionsReassignmentData = zkUtils.parsePartitionReassignmentData(data.toString)
    val reassignedPartitionsToBeCommit = CoreUtils.inLock(controllerContext.controllerLock) {
      // The filter runs once under the lock, so when the node fires again, a partition already
      // being committed is not started a second time.
      partitionsReassignmentData.filterNot(p => controllerContext.partitionsBeingReassignedCommit.contains(p._1))
    }
    reassignedPartitionsToBeCommit.foreach { reassignedPartitionToBeCommit =>
      // The lock is taken again for each partition and released between them, rather than being
      // held for the whole loop.
      CoreUtils.inLock(controllerContext.controllerLock) {
        if(controller.deleteTopicManager.isTopicQueuedUpForDeletion(reassignedPartitionToBeCommit._1.topic)) {
          error("Skipping commit of partition %s for topic %s since it is currently being deleted"
            .format(reassignedPartitionToBeCommit._1, reassignedPartitionToBeCommit._1.topic))
          controller.removePartitionFromReassignedPartitionsOfflineCommit(reassignedPartitionToBeCommit._1)
        } else {
          // The context carries only the target replica list taken from the parsed entry.
          val context = ReassignedPartitionsCommitContext(reassignedPartitionToBeCommit._2)
          controller.initiateReassignReplicasForTopicPartitionCommit(reassignedPartitionToBeCommit._1, context)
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
