/*
 * Watches one partition's leader-and-ISR data during a reassignment that is not committed yet. On
 * each change it checks, under controllerLock, that the partition is still in
 * partitionsBeingReassignedNoCommit. It then re-reads the ISR from ZooKeeper and calls
 * onPartitionReassignmentNoCommit only once every replica in reassignedReplicas is in the ISR.
 * Errors are logged and not rethrown to the caller.
 */
package kafka.controller

import org.I0Itec.zkclient.IZkDataListener
import kafka.common._
import kafka.utils.{ZkUtils, CoreUtils, Logging}

/**
 * One instance is bound to a single topic, partition and set of target replicas fixed at
 * construction.
 */
class ReassignedPartitionsNoCommitIsrChangeListener(controller: KafkaController, topic: String, partition: Int,
                                            reassignedReplicas: scala.collection.Set[Int])
  extends IZkDataListener with Logging {
  this.logIdent = "[ReassignedPartitionsNoCommitIsrChangeListener on controller " + controller.config.brokerId + "]: "
  val zkUtils: ZkUtils = controller.controllerContext.zkUtils
  val controllerContext: ControllerContext = controller.controllerContext

  /**
   * Invoked when some partitions are reassigned no commit isr changes
   *
   * @throws Exception
   *   On any error.
   */
  @throws(classOf[Exception])
  def handleDataChange(dataPath: String, data: Object) {
    // The lock is held for the whole handler, so the lookup and the controller call see consistent
    // context.
    CoreUtils.inLock(controllerContext.controllerLock) {
      info("Reassigned partitions no commit isr change listener fired for path %s with children %s".format(dataPath, data))
      val topicAndPartition = TopicAndPartition(topic, partition)
      try {
        // check if this partition is still being reassigned or not
        controllerContext.partitionsBeingReassignedNoCommit.get(topicAndPartition) match {
          // If the partition is absent from the map, its reassignment has finished or been
          // removed, and a late notification falls to the empty case.
          case Some(reassignedPartitionContext) =>
            // need to re-read leader and isr from zookeeper since the zkclient callback doesn't return the Stat object
            zkUtils.getLeaderAndIsrForPartition(topic, partition) match {
              case Some(leaderAndIsr) =>
                // For example, with target replicas {1,2,3} and ISR [1,3,4], the caught-up set is
                // {1,3}, so 2/3 is logged and replica 2 is reported as still catching up.
                val caughtUpReplicas = reassignedReplicas & leaderAndIsr.isr.toSet
                // An empty target set always equals its empty intersection, so that case resumes
                // at once.
                if(caughtUpReplicas == reassignedReplicas) {
                  info("%d/%d replicas have caught up with the leader for partition %s being reassigned."
                    .format(caughtUpReplicas.size, reassignedReplicas.size, topicAndPartition) +
                    "Resuming partition reassignment")
                  // The context passed on is the one stored in the controller context, not a new
                  // copy.
                  controller.onPartitionReassignmentNoCommit(topicAndPartition, reassignedPartitionContext)
                }
                else {
                  info("%d/%d replicas have caught up with the leader for partition %s being reassigned."
                    .format(caughtUpReplicas.size, reassignedReplicas.size, topicAndPartition) +
                    "Replica(s) %s still need to catch up".format((reassignedReplicas -- leaderAndIsr.isr.toSet).mkString(",")))
                }
              // No leader-and-ISR data for the partition is treated as a partition that was never
              // created.
              case None => error("Error handling reassignment of partition %s to replicas %s as it was never created"
                .format(topicAndPartition, reassignedReplicas.mkString(",")))
            }
          case None =>
        }
      } catch {
        // The exception is caught for each notification, so a failure does not propagate out of
        // the data-change callback.
        case e: Throwable => error("Error while handling partition reassignment", e)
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
