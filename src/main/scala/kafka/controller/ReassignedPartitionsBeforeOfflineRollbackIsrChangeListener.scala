package kafka.controller

import org.I0Itec.zkclient.IZkDataListener
import kafka.common._
import kafka.utils.{ZkUtils, CoreUtils, Logging}

/**
 * Watches one partition's leader and ISR during a reassignment rollback, and calls
 * onPartitionReassignRollback only once every replica in originalReplicas is back in the ISR.
 */
class ReassignedPartitionsBeforeOfflineRollbackIsrChangeListener(controller: KafkaController, topic: String, partition: Int,
                                            originalReplicas: scala.collection.Set[Int])
  extends IZkDataListener with Logging {
  this.logIdent = "[ReassignedPartitionsRollbackIsrChangeListener on controller " + controller.config.brokerId + "]: "
  val zkUtils: ZkUtils = controller.controllerContext.zkUtils
  val controllerContext: ControllerContext = controller.controllerContext

  /**
   * Invoked when the isr of a partition being rolled back changes
   * @throws Exception On any error.
   */
  @throws(classOf[Exception])
  def handleDataChange(dataPath: String, data: Object) {
    // The controller lock is held for the whole check, so the rollback map cannot change between
    // the lookup and the rollback call.
    CoreUtils.inLock(controllerContext.controllerLock) {
      debug("Reassigned partitions rollback isr change listener fired for path %s with children %s".format(dataPath, data))
      val topicAndPartition = TopicAndPartition(topic, partition)
      try {
        // check if this partition is still being reassigned or not
        controllerContext.partitionsReassignedBeingRollback.get(topicAndPartition) match {
          case Some(reassignedPartitionContext) =>
            // need to re-read leader and isr from zookeeper since the zkclient callback doesn't return the Stat object
            zkUtils.getLeaderAndIsrForPartition(topic, partition) match {
              case Some(leaderAndIsr) =>
                // Example: originalReplicas {1,2} with ISR {2,5} gives {2}, so the rollback waits
                // for replica 1. An empty originalReplicas set always matches, so the rollback
                // proceeds at once.
                val caughtUpReplicas = originalReplicas & leaderAndIsr.isr.toSet
                if(caughtUpReplicas == originalReplicas) {
                  info("%d/%d replicas have caught up with the leader for partition %s being reassigned."
                       .format(caughtUpReplicas.size, originalReplicas.size, topicAndPartition) +
                       "Resuming partition reassignment")
                  controller.onPartitionReassignRollback(topicAndPartition, reassignedPartitionContext)
                }
                else {
                  info("%d/%d replicas have caught up with the leader for partition %s before reassigned.".
                       format(caughtUpReplicas.size, originalReplicas.size, topicAndPartition) +
                       "Replica(s) %s still need to catch up".format((originalReplicas -- leaderAndIsr.isr.toSet).mkString(",")))
                }
              // Without leader and ISR data the rollback is not attempted. The error is only
              // logged.
              case None => error("Error handling reassignment of partition %s to replicas %s as it was never created"
                                 .format(topicAndPartition, originalReplicas.mkString(",")))
            }
          case None => // ignore since the partition is not in the list of partitions being reassigned
        }
      } catch {
        // Any failure is logged here instead of propagating to the zkclient callback thread.
        case e: Throwable => error("Error while handling partition reassignment rollback", e)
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
