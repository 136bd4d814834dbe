/*
 * Takes Kafka brokers out of service through ZooKeeper, and also undoes that, cleans up after it
 * and reports progress, all from one command line. main picks one of four commands by name. For
 * decommission, the first listed host creates a shared flag node that holds the host list. It then
 * flags the brokers in their registration data, plans a reassignment for the partitions they hold,
 * backs the plan up, submits it and polls until it finishes, and finally creates a success node.
 * The other hosts wait on the flag node, and each removes itself from its list; the last one
 * deletes it. A broker child listener writes dead brokers into shared atomic references, which the
 * polling loop reads.
 */
package kafka.om.decommission

import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

import com.google.common.net.InetAddresses
import kafka.admin.{ReassignPartitionsCommand, ReassignmentCompleted, ReassignmentFailed, ReassignmentInProgress}
import kafka.common.{AdminCommandFailedException, KafkaException, TopicAndPartition}
import kafka.utils.{Json, Logging, ZkUtils}
import kafka.zk.KafkaZkClient
import org.I0Itec.zkclient.{IZkChildListener, IZkDataListener}
import org.I0Itec.zkclient.exception.{ZkNoNodeException, ZkNodeExistsException}
import org.apache.kafka.common.security.JaasUtils
import org.apache.kafka.common.utils.Time

import scala.collection._
import scala.util.Try
import scala.util.parsing.json.JSON

/**
 * Holds the exit codes and the mutable state that the ZooKeeper listener callbacks share with the
 * main thread.
 */
object BrokerDecommission extends Logging {

  /**
   * Negative codes are passed to System.exit through logErrorAndExit; the empty-plan case exits
   * with 0 instead.
   */
  val ERROR_ARGUMENT_INVALID = -1
  val ERROR_BROKERID_INVALID= -2
  val ERROR_NO_AVAILABLE_BROKERS = -3
  val ERROR_GENERATION_FAILED = -4
  val ASSIGNMENT_FAILED = -5
  val ASSIGNMENT_ALREADY_IN_PROGRESS = -6
  val DECOMMISSION_FAILED = -7
  var brokerFailedDuringDecommission = false
  /**
   * Snapshot of the reassignment target brokers. It is set in decommission before the broker
   * listener is subscribed and is read on the ZooKeeper event thread, which is why it is an
   * AtomicReference.
   */
  var originalAvailableBrokers = new AtomicReference[Seq[Int]](Seq.empty)
  /**
   * Written by BrokerChangeListener and read by verifyAssignment; any entry aborts the run as a
   * failed assignment.
   */
  var deadOriginalBrokers = new AtomicReference[Seq[Int]](Seq.empty)
  /**
   * Set in doDecommission before decommission subscribes the listener, so the listener compares
   * against the resolved broker ids.
   */
  var toDecommissionBrokers = new  AtomicReference[Seq[Int]](Seq.empty)
  /**
   * Only checked while reassignment is still in progress, so a to-be-removed broker dying after
   * completion does not fail the run.
   */
  var deadToDecommissionBrokers = new AtomicReference[Seq[Int]](Seq.empty)
  /**
   * updateDecommissionPath filters the flag node's list on this value, not on its host parameter,
   * so main must set it before any command runs.
   */
  var thisHost: String = ""

  def main(args: Array[String]): Unit = {
    // 0. validation (host available etc), valid json
    //
    // 1. mark broker as decommissioned
    // 2. startup thread to listen on the broker list update
    // 3. generate partition assignment plan, writing to backup znode
    // 4. call ReassignPartitionsCommand.executeAssignment. Check the status
    // 5. mark as success
    // 6. Logging to log kafka, stdout and stderr

    if (args.length != 4) {
      logErrorAndExit("Must specify zkConnect ,command type and  brokers ip list", ERROR_ARGUMENT_INVALID)
    }

    // Indexing is safe here because a wrong argument count has already exited the process.
    val zkConnect = args(0)
    val command = args(1)
    val brokerListArgs = args(2)
    val host = args(3)

    info(("%s recieve request %s %s").format(host, command, brokerListArgs))
    if(zkConnect.isEmpty || brokerListArgs.isEmpty) {
      logErrorAndExit("zkConnect or brokerList is empty", ERROR_ARGUMENT_INVALID)
    }
    // Must happen before dispatch, since every command path may reach updateDecommissionPath or an
    // error exit that reads thisHost.
    thisHost = host

    // Any other word exits with ERROR_ARGUMENT_INVALID.
    command match {
      case "decommission" =>
        doDecommission(zkConnect, brokerListArgs, host)
      case "recommission" =>
        doRecommission(zkConnect, brokerListArgs)
      case "clean" =>
        doClean(zkConnect, brokerListArgs, host)
      case "query" =>
        doQuery(zkConnect, brokerListArgs)
      case _ =>
        logErrorAndExit(("Invalid command type %s .Valid command must be one of " +
          "decommission, recommission, clean ,query").format(command), ERROR_ARGUMENT_INVALID)
    }

  }

  /**
   * Ignores the broker list argument and removes the decommissioned key from every broker
   * currently registered in the cluster.
   */
  def doRecommission(zkConnect: String, brokerListArgs: String): Unit = {
    this.logIdent = " doRecommission | "
    val zkUtils = ZkUtils(zkConnect, 30000, 30000, JaasUtils.isZkSecurityEnabled())
    try {
      markBrokerAsDecommissionedOrOnline(zkUtils.getAllBrokersInCluster.map(b => b.id), zkUtils, true)
    }finally {
      zkUtils.close()
    }
  }

  /**
   * Polls once a second until the flag node is gone, meaning every listed host has removed itself.
   * Only then does it delete both backups and the success node. The returned Boolean is the result
   * of deleting the success node.
   */
  def cleanupFinalPaths(zkUtils: ZkUtils): Boolean = {
    while (zkUtils.pathExists(ZkUtils.DecommissionPath)) {
      info("Waiting for watchers being notified.")
      Thread.sleep(1000)
    }
    info("clean up decommission flags in Zookeeper.")
    zkUtils.deletePath(ZkUtils.partitionsOrigAssignmentInfoBackupPath)
    zkUtils.deletePath(ZkUtils.partitionsReassignedInfoBackupPath)
    zkUtils.deletePath(ZkUtils.DecommissionSuccessPath)
  }

  /**
   * Every host first removes itself from the flag node; only the first listed host goes on.
   * Without a success node the run is treated as aborted: listed brokers lose their flag and the
   * pending reassignment node is deleted. In both cases the first host then waits in
   * cleanupFinalPaths for all the others to run clean.
   */
  def doClean(zkConnect: String, brokerListArgs: String, host: String): Unit = {
    this.logIdent = " doClean | "
    val zkUtils = ZkUtils(zkConnect, 30000, 30000, JaasUtils.isZkSecurityEnabled())
    try {
      updateDecommissionPath(zkUtils, host)
      if (!isFirst(brokerListArgs, host)) {
        return
      }
      if (zkUtils.pathExists(ZkUtils.DecommissionSuccessPath)) {
        //TODO  abort recommission on these broker(s)
      } else {
        //TODO  abort recommission on these broker(s)
        info("clean up after decommission abort.")
        // A listed broker that died is no longer registered; it is skipped rather than failing the clean.
        val toDecommissionBrokerList = findToDecommissionBrokerListByIP(zkUtils, false, brokerListArgs, false)
        markBrokerAsDecommissionedOrOnline(toDecommissionBrokerList, zkUtils, true)
        zkUtils.deletePath(ZkUtils.ReassignPartitionsPath)
      }

      cleanupFinalPaths(zkUtils)
    }finally {
      zkUtils.close()
    }

  }

  def isFirst(brokerListArgs: String, host: String): Boolean = {
    val toDecommissionBrokerIpList = brokerListArgs.split(",")
    toDecommissionBrokerIpList(0).equals(host)
  }

  /**
   * Output is a percentage, or -1 when the run ended without a success node; the process exits 0
   * if a value was found and -1 otherwise.
   */
  def doQuery(zkConnect: String, brokerListArgs: String): Unit = {
    this.logIdent = " doQuery | "
    val zkUtils = ZkUtils(zkConnect, 30000, 30000, JaasUtils.isZkSecurityEnabled())
    // -2 is the sentinel for not yet determined, and it is the only value that leads to exit code
    // -1.
    var progress = -2d
    var retryTimes = 6
    var needRetry = true
    try {
      while(needRetry && retryTimes > 0) {
        needRetry = false
        val nodes = zkUtils.getChildren(ZkUtils.AdminPath)
        info("ZK nodes under admin path %s: %s".format(ZkUtils.AdminPath, nodes.mkString(",")))
        // A pending reassignment node gives a partial percentage. For example, 10 of 40 partitions
        // still moving gives a rate of 0.25 and progress 75.
        if(nodes contains("reassign_partitions")) {
          progress = 100 * (1 - computeInProgressRate(zkUtils, ZkUtils.ReassignPartitionsPath)) //TODO compute progress
        } else if (nodes contains("in_decommission")) {
          needRetry = true
          retryTimes -= 1
          Thread.sleep(10000)
        } else {
          progress = 100
          // With neither node present, only a success node distinguishes finished (100) from
          // abandoned (-1).
          if (!(nodes contains("decommission_success"))) {
            progress = -1
          }
        }
      }
    } finally {
      zkUtils.close()
    }
    info("current progress: %s".format(progress))
    if(progress!= -2d) {
      println(progress)
      System.exit(0)
    } else {
      error("fail to compute progress")
      System.exit(-1)
    }
  }

  /**
   * Multiplying by 1.0 forces floating division. A zero total yields NaN or Infinity rather than
   * an exception.
   */
  def computeInProgressRate(zkUtils: ZkUtils, path: String): Double = {
    val inProgressAssignment = zkUtils.getPartitionsBeingReassigned()
    val totalAssignment = zkUtils.getTotalPartitionsReassigned()
    info("Total Assignment partitions: %s".format(totalAssignment.size))
    info("In Assignment Progress partitions: %s".format(inProgressAssignment.size))
    inProgressAssignment.size / (totalAssignment.size * 1.0)
  }

  /**
   * The first listed host drives the work. Creating the flag node acts as a lock, so
   * ZkNodeExistsException means another run holds it. Every other host polls every second until
   * the node appears and then blocks in waitComplete.
   */
  def doDecommission(zkConnect: String, brokerListArgs: String, host: String): Unit = {
    // register watcher to listener the decommission request.
    this.logIdent = " doDecommission | "
    val zkUtils = ZkUtils(zkConnect, 30000, 30000, JaasUtils.isZkSecurityEnabled())
    val zkClient = KafkaZkClient(zkConnect, JaasUtils.isZkSecurityEnabled(), 30000, 30000, 10, Time.SYSTEM)
    if (isFirst(brokerListArgs, host)) {
      var creator = false
      try {
        info("Start to decommission broker %s".format(brokerListArgs))
        // create a persistent path to indicate this is the node reassignment in decommission mode.
        zkUtils.createPersistentPath(ZkUtils.DecommissionPath, brokerListArgs)
        // creator becomes true only after this process created the flag node, so error exits edit
        // the node only when it is ours.
        creator = true
        // Leftover backup nodes mean an earlier run was never cleaned, so a new plan is refused
        // until clean deletes them.
        if (zkUtils.pathExists(ZkUtils.partitionsReassignedInfoBackupPath) ||
          zkUtils.pathExists(ZkUtils.partitionsOrigAssignmentInfoBackupPath)) {
          logErrorAndExit("decommission already in progress ", ASSIGNMENT_ALREADY_IN_PROGRESS, zkUtils, creator, host)
        }

        val toDecommissionBrokerList = findToDecommissionBrokerListByIP(zkUtils, creator, brokerListArgs)
        // Published before decommission subscribes BrokerChangeListener, which reads it.
        toDecommissionBrokers.set(toDecommissionBrokerList)
        info("To decommission BrokerList: %s ".format(toDecommissionBrokerList.mkString(",")))
        // back up partition assignment info and mark brokers as decommissioned.
        markBrokerAsDecommissionedOrOnline(toDecommissionBrokerList, zkUtils)
        // generate partition assignment and then submit partition reassignment.
        // wait until partition reassignemnt done.
        //TODO if this path exist, fetch the toDecommission brokerlist before deletion.
        decommission(zkUtils, zkClient, creator, toDecommissionBrokerList, host)
      }catch {
        // If the existing node holds the same list, this is treated as a rerun and the host waits
        // for completion. A different list, or a node that vanished before it could be read, exits
        // instead.
        case e: ZkNodeExistsException =>
          var storedData: String = null
          try {
            storedData = zkUtils.readData(ZkUtils.DecommissionPath)._1
          }catch {
            // The node was deleted between the create attempt and the read; storedData stays null
            // and the exit branch is taken.
            case e:ZkNoNodeException =>
            case e2: Throwable => throw e2
          }
          if(storedData == null || storedData != brokerListArgs) {
            logErrorAndExit(("Can not submit new decommission request while old one in progress. " +
              "in progress %s, to submit: %s").format(storedData, brokerListArgs), ASSIGNMENT_ALREADY_IN_PROGRESS, zkUtils, creator)
          } else {
            waitComplete(zkUtils, host, brokerListArgs)
          }
        case ex2: Throwable =>
          error("unexepcted error", ex2)
          throw ex2
      }finally {
        // On a normal return or a thrown exception, this host is removed from the flag node before
        // the clients close.
        updateDecommissionPath(zkUtils, host)
        zkUtils.close()
        zkClient.close()
      }
    }else {
      // wait until first node finished
      while(true) {
        if (zkUtils.pathExists(ZkUtils.DecommissionPath)) {
          waitComplete(zkUtils, host, brokerListArgs)
          zkUtils.close()
          zkClient.close()
          return
        } else {
          info("waiting for the first host to work.")
          Thread.sleep(1000)
        }
      }
    }

  }

  // update decommission path data. to remove the current host from the brokerlist.
  // if current host is last one, delete decommission path.
  def updateDecommissionPath(zkUtils: ZkUtils = null, host: String = null) {
    // Optimistic update loop. It reads the data together with its version and writes the trimmed
    // list, or deletes the node when the list is empty, only if the version is unchanged. A
    // concurrent edit makes the conditional call return false, and the loop re-reads. For example,
    // "h1,h2" with thisHost h1 becomes "h2", and a later run on h2 deletes the node.
    var updated = false
    while (!updated) {
      val (data, stat) = zkUtils.readDataMaybeNull(ZkUtils.DecommissionPath)
      data match {
        case Some(hosts) =>
          val toDecommissionBrokerIpList = hosts.split(",").filterNot(p => p.equals(thisHost))
          if (toDecommissionBrokerIpList.isEmpty) {
            info("deleting decommission flag node.")
            updated = zkUtils.conditionalDeletePath(ZkUtils.DecommissionPath, stat.getVersion)
          } else {
            val updatedData = toDecommissionBrokerIpList.mkString(",")
            info("updating decommission flag node for host %s to %s".format(thisHost, updatedData))
            updated = zkUtils.conditionalUpdatePersistentPathIfExists(ZkUtils.DecommissionPath, updatedData, stat.getVersion)._1

          }

        // A missing node means there is nothing left to remove.
        case None =>
          updated = true
      }
    }
  }

  /**
   * Blocks until the first listed host has left the flag node, then removes this host. It exits
   * with DECOMMISSION_FAILED if no success node exists.
   */
  def waitComplete(zkUtils: ZkUtils= null, host: String, brokerListArgs: String) {
    // wait until the success flag path created.
    val countDown: CountDownLatch = new CountDownLatch(1)
    // Subscribing before the read means a change that lands between the read and the await still
    // releases the latch.
    zkUtils.zkClient.subscribeDataChanges(ZkUtils.DecommissionPath, new DecommissionStateListener(countDown))
    // A host that starts after the first host removed itself, or after the node is gone, sees no
    // further change, so it does not wait.
    if (!zkUtils.readDataMaybeNull(ZkUtils.DecommissionPath)._1.exists(_.split(",").exists(isFirst(brokerListArgs, _)))) {
      countDown.countDown()
    }
    countDown.await()
    // Removing this host changes the node's data, which in turn wakes any other host still waiting
    // in this method.
    updateDecommissionPath(zkUtils, host)
    // The first host creates the success node only after reassignment completes, so its absence
    // means the run failed or was aborted.
    if(!zkUtils.pathExists(ZkUtils.DecommissionSuccessPath)) {
      logErrorAndExit("fail to find any success flag at path %s".format(ZkUtils.DecommissionSuccessPath), DECOMMISSION_FAILED, zkUtils)
    }
    //TODO if watched node deleted or fail ,rollback
  }

  /**
   * Never returns normally: the finally block calls System.exit even if closing throws. When the
   * caller created the flag node and passes a host, this host is first removed from it, which
   * fires the data listeners of waiting hosts.
   */
  def logErrorAndExit(msg: String, code: Int, zkUtils: ZkUtils = null, creator: Boolean = false, host: String = null): Unit = {
    // Add rollback logic if needed
    error(msg)
    try {
      if(zkUtils!= null) {
        if (creator && host != null) {
          updateDecommissionPath(zkUtils, host)
        }
        zkUtils.close()
      }
    }finally {
      System.exit(code)
    }
  }

  /**
   * Builds a full assignment per topic over the available brokers, then keeps only partitions
   * whose current replicas include a broker marked decommissioned anywhere in the cluster. For
   * example, current [1,4] with {4} decommissioned leaves {1}, and since 1 < 2 the partition is
   * kept. A KafkaException from the generator exits with ERROR_GENERATION_FAILED.
   */
  def partitionAssignmentPlan(zkUtils: ZkUtils, creator: Boolean, availableBrokers: Seq[Int], decommissionedBrokerIds: Seq[Int]): mutable.Map[TopicAndPartition, Seq[Int]] = {
    val topics = zkUtils.getAllTopics
    val partitionAssignment = zkUtils.getPartitionAssignmentForTopics(topics)
    val currentAssignment = zkUtils.getReplicaAssignmentForTopics(topics)
    val partitionsToBeReassigned: mutable.Map[TopicAndPartition, Seq[Int]] = new mutable.HashMap[TopicAndPartition, Seq[Int]]()
    val topicAssigner =  new TopicAssignmentGenerator()
    topics.foreach(topic => {
      // reassign those partition in decommissionedBrokerIds only.
      try {
        val assignedReplicas: mutable.Map[Int, Seq[Int]] = topicAssigner.generateAssignment(
          topic, mutable.Map(partitionAssignment(topic).toSeq : _*), availableBrokers, mutable.Map.empty[String, String])
        // only for those partition current assignment replicas include decommissioned broker
        val reAssignedReplicas = assignedReplicas.filter(p => {
          val currentPartitionAssignment = currentAssignment(new TopicAndPartition(topic, p._1))
          (currentPartitionAssignment.toSet -- decommissionedBrokerIds.toSet).size <  currentPartitionAssignment.size
        })

        partitionsToBeReassigned ++= reAssignedReplicas.map(tp => (TopicAndPartition(topic, tp._1) -> tp._2))
      }catch {
        case ae: KafkaException =>  logErrorAndExit(ae.getMessage, ERROR_GENERATION_FAILED, zkUtils, creator, thisHost)
        case e2: Throwable => throw e2
      }
    })
    partitionsToBeReassigned
  }

  def isValidIP(hostOrIP: String): Boolean = InetAddresses.isInetAddress(hostOrIP)

  /**
   * An IP literal is returned unchanged; any other name is looked up by DNS, and an unknown name
   * throws UnknownHostException.
   */
  def convertToIP(hostOrIP: String): String = {
    if(isValidIP(hostOrIP)) {
      hostOrIP
    }else{
      info("converting host %s to ip %s".format(hostOrIP, InetAddress.getByName(hostOrIP).getHostAddress))
      InetAddress.getByName(hostOrIP).getHostAddress
    }
  }

  // convert keys to ip.
  def convertFromHostName(brokerIdHostMap: immutable.HashMap[String,String]): Map[String, String] = {
    // Re-keys the map by resolved IP. Two hosts that resolve to the same IP collapse into one
    // entry, and the last one written wins. A null or empty map is returned as is.
    if (brokerIdHostMap != null && brokerIdHostMap.nonEmpty) {
      val brokerIdIpMap = mutable.HashMap.empty[String, String]
      brokerIdHostMap foreach( p => {
         brokerIdIpMap.put(convertToIP(p._1), p._2)
      })
      brokerIdIpMap.toMap
    }else {
      brokerIdHostMap
    }
  }

  // convert all to IP, and find broker id base on the IP.
  def findToDecommissionBrokerListByIP(zkUtils: ZkUtils, creator: Boolean, brokerListArgs: String, validate: Boolean = true): Seq[Int] = {
    // An unresolvable name is kept as given and reported invalid.
    val toDecommissionBrokerIpList = brokerListArgs.split(",").map(p => Try(convertToIP(p)).getOrElse(p))
    // Keys are hosts or IPs and values are broker ids as strings; the last step converts those
    // values to Int.
    val brokerIdIpMap = zkUtils.getBrokersIdIpMap()
    val brokerIdIpMapFinal = convertFromHostName(brokerIdIpMap)

    val invalidToDecommissionBrokerIpList =
      // An entry is invalid when its resolved form matches no registered broker.
      toDecommissionBrokerIpList.filterNot(p => brokerIdIpMapFinal.contains(p)) // ip or host
    // With validate true, any invalid entry exits with ERROR_BROKERID_INVALID; the result keeps
    // the order of the input list.
    if (invalidToDecommissionBrokerIpList.length > 0 && validate) {
      logErrorAndExit("Invalid1 input brokers  :%s"
        .format(invalidToDecommissionBrokerIpList.mkString(",")), ERROR_BROKERID_INVALID, zkUtils, creator, thisHost)
    }

    // With validate false, unknown entries are skipped instead of stopping the run.
    toDecommissionBrokerIpList.flatMap(p => brokerIdIpMapFinal.get(p)).map(_.toInt).toSeq
  }

  /**
   * waitComplete, doClean and doQuery all test this node to decide whether the run succeeded.
   */
  def markSuccess(zkUtils: ZkUtils ): Unit = zkUtils.createPersistentPath(ZkUtils.DecommissionSuccessPath)

  /**
   * Rechecks that the ids are registered and picks target brokers. The plan is backed up,
   * submitted, and polled every 10 seconds until done, and only then is the success node created.
   * Any Throwable in the submit and poll phase, including dead-broker aborts from
   * verifyAssignment, exits with ASSIGNMENT_FAILED.
   */
  def decommission(zkUtils: ZkUtils, zkClient: KafkaZkClient, creator: Boolean, toDecommissionBrokerList: Seq[Int], host: String): Unit = {
    val allBrokersInfo = zkUtils.getAllBrokersInCluster()
    val allBrokers = allBrokersInfo.map(p => p.id)
    val invalidBrokers = toDecommissionBrokerList.filterNot(b => allBrokers.contains(b))
    if (invalidBrokers.length != 0) {
      logErrorAndExit("Broker %s is not valid broker".format(invalidBrokers.mkString(",")), ERROR_BROKERID_INVALID, zkUtils, creator, host)
    }

    val decommissionedBrokerIds: Seq[Int] = zkUtils.getAllDecommissionedBrokersInCluster()
    info("In decommissioned state brokers: %s ".format(decommissionedBrokerIds.mkString(",")))

    // doDecommission has already flagged the listed brokers, so they are excluded here as targets,
    // along with any broker flagged earlier.
    val availableBrokers = allBrokers.filterNot(p => decommissionedBrokerIds.contains(p))

    if (availableBrokers.size == 0) {
      logErrorAndExit("No available Brokers to reassign partitions", ERROR_NO_AVAILABLE_BROKERS, zkUtils, creator, host)
    }

    // Must be set before the broker listener is subscribed, or the listener would compare against
    // an empty list.
    originalAvailableBrokers.set(availableBrokers)
    val partitionsToBeReassigned:  mutable.Map[TopicAndPartition, Seq[Int]] = partitionAssignmentPlan(zkUtils, creator, availableBrokers,decommissionedBrokerIds)
    info("new assignment: %s".format(partitionsToBeReassigned.mkString))

    // very rare but possible to get an empty partition assignment. if that happens, mark decommission as successful
    if (partitionsToBeReassigned.isEmpty) {
      // An empty plan still counts as success; logErrorAndExit then ends the process with code 0.
      markSuccess(zkUtils)
      logErrorAndExit("No partition need to reassign", 0, zkUtils, creator, host)
    }else {
      val topics = zkUtils.getAllTopics
      val currentAssignment = zkUtils.getReplicaAssignmentForTopics(topics)

      //backup path
      val partitionsToBeReassignedJson = ZkUtils.formatAsReassignmentJson(partitionsToBeReassigned)
      val partitionOrigAssignmentJson = ZkUtils.formatAsReassignmentJson(currentAssignment)
      info("Back up assignment info.")
      // The plan and the pre-move assignment stay in ZooKeeper until clean deletes them, and their
      // presence blocks new decommission runs.
      zkUtils.updatePersistentPath(ZkUtils.partitionsReassignedInfoBackupPath, partitionsToBeReassignedJson)
      zkUtils.updatePersistentPath(ZkUtils.partitionsOrigAssignmentInfoBackupPath, partitionOrigAssignmentJson)

      var submitted = false
      var committed = false

      try {
        // 10,000 ms between status checks.
        val checkInterval = 1 * 10 * 1000
        val brokerChangeListener: BrokerChangeListener = new BrokerChangeListener()
        // before reassignment, re-check all original brokers online, and toDecommissio brokers online.
        zkUtils.zkClient.subscribeChildChanges(ZkUtils.BrokerIdsPath, brokerChangeListener)
        // Refuses to start while any other reassignment is pending, so the plan never overlaps
        // foreign moves.
        if( !zkUtils.getPartitionsBeingReassigned().isEmpty) {
          throw new AdminCommandFailedException("There is reassignment partition working.")
        }
        executeAssignment(zkClient, partitionsToBeReassignedJson)
        submitted = true
        // verifyAssignment returns false once every planned partition has completed, and throws on
        // failure or dead brokers.
        while (verifyAssignment(zkClient, partitionsToBeReassignedJson)) {
          Thread.sleep(checkInterval)
        }
        info("assignment finished.creating success path: %s".format(ZkUtils.DecommissionSuccessPath))
        markSuccess(zkUtils)
        //TODO clean uo rollback info. if container failed during these code, rollback.
      } catch {
        case fe: Throwable =>
          error("Error completing offline node", fe)
          logErrorAndExit("ASSIGNMENT_FAILED", ASSIGNMENT_FAILED, zkUtils, creator, host)
      }
    }
  }

  /**
   * Rewrites each broker's ephemeral registration JSON, either adding "decommissioned": true or
   * removing that key. A broker whose node is gone, or whose data does not parse, is skipped. Any
   * other error is wrapped in a KafkaException.
   */
  def markBrokerAsDecommissionedOrOnline( brokerList: Seq[Int], zkUtils: ZkUtils, onLine: Boolean = false): Unit = {
    // The parser is process-wide; parsing numbers as Int keeps integer fields integral when the
    // map is re-encoded.
    JSON.globalNumberParser = input => input.toInt
    brokerList.foreach( broker => {
      try {
        val brokerData = zkUtils.readData(ZkUtils.BrokerIdsPath + "/" + broker)._1;
        val jsonMapData = JSON.parseFull(brokerData)
        jsonMapData match {
          case Some(m) => {
            val jsonDataMap = m.asInstanceOf[Map[String, Any]]
            val decommissionedData = onLine match {
              case false => jsonDataMap ++ Map("decommissioned" -> true)
              case true => jsonDataMap - "decommissioned"
            }

            zkUtils.updateEphemeralPath(ZkUtils.BrokerIdsPath + "/" + broker, Json.legacyEncodeAsString(decommissionedData))

          }
          case None =>
        }
      }catch {
        case e: ZkNoNodeException => {
        }
        case e2: Throwable => throw new KafkaException("Can't parse json string: %s", e2)
      }
    })
  }

  // Throttle disabled
  def executeAssignment(zkClient: KafkaZkClient, reassignmentJsonString: String) {
    // Passes no admin client, so the command works only through the given ZooKeeper client.
    ReassignPartitionsCommand.executeAssignment(zkClient, None, reassignmentJsonString, new ReassignPartitionsCommand.Throttle(-1, -1))
  }
  // return true if partition assignment in progress.
  // notify if target broker failure
  // notify if toDecommissionBroker failure.
  // does not validate that original and toDecommission brokers are disjoint.
  def verifyAssignment(zkClient: KafkaZkClient, reassignmentJsonString: String): Boolean = {
    // Dead target brokers abort the run before the status is even read.
    var inProgress: Boolean = false
    // first check if client's target broker are all alive.
    if (deadOriginalBrokers.get().size > 0) {
      throw new AdminCommandFailedException(("TargetBroker(s) failure during decommission : %s")
        .format(deadOriginalBrokers.get.sorted.mkString(",")))
    }

    val planned = ReassignPartitionsCommand.parsePartitionReassignmentData(reassignmentJsonString)._1.toMap
    val beingReassigned = zkClient.getPartitionReassignment
    val statuses = planned.keySet.map(ReassignPartitionsCommand.checkIfPartitionReassignmentSucceeded(zkClient, _, planned, beingReassigned))
    // Precedence is failed, then in progress, then completed. For example, statuses {Completed,
    // InProgress} give InProgress.
    val result = Seq(ReassignmentFailed, ReassignmentInProgress).find(statuses.contains).getOrElse(ReassignmentCompleted)
    if (result == ReassignmentFailed) {
      throw new AdminCommandFailedException("Node offline failed due to partition reassignment failure")
    }
    if (result == ReassignmentInProgress) {
      // A removed broker dying only matters while its partitions are still moving off it.
      if(deadToDecommissionBrokers.get.size > 0) {
        throw new AdminCommandFailedException(("ToDecommission Broker(s) failure during decommission : %s")
          .format(deadToDecommissionBrokers.get.sorted.mkString(",")))
      }
      info("Partition reassignment in progress. ")
      inProgress = true
    }
    inProgress
  }

  /**
   * Releases the latch on any change to, or deletion of, the watched node. Later calls are
   * harmless, since the count stays at zero.
   */
  class DecommissionStateListener(countDown: CountDownLatch) extends IZkDataListener with Logging {
    @throws(classOf[Exception])
    def handleDataChange(dataPath: String, data: Object) {
      info("path data changed %s".format(dataPath))
      countDown.countDown()
    }

    @throws(classOf[Exception])
    def handleDataDeleted(dataPath: String) {
      info("path deleted: %s".format(dataPath))
      countDown.countDown()
    }
  }

  /**
   * Fires on the ZooKeeper event thread whenever the set of registered broker ids changes. It
   * records original targets and to-be-removed brokers that are missing. A value is replaced only
   * when some broker is missing, so once set it stays non-empty for the run.
   */
  class BrokerChangeListener() extends IZkChildListener with Logging {
    def handleChildChange(parentPath: String, currentBrokerList: java.util.List[String]): Unit = {
      import scala.collection.JavaConversions._
      warn("Broker change listener fired for path %s with children %s".format(parentPath, currentBrokerList.sorted.mkString(",")))
      // Child names are parsed as Int, so a non-numeric child name would throw here.
      val curBrokers = currentBrokerList.map(_.toInt)
      val badBrokers = originalAvailableBrokers.get().filterNot(curBrokers.contains)
      if (badBrokers.size > 0) {
        error("Orginial broker(s) dead during node decommission :%s".format(badBrokers.mkString(",")))
        deadOriginalBrokers.set(badBrokers)
      }

      val badToDecommissionBrokers = toDecommissionBrokers.get().filterNot(curBrokers.contains)
      if (badToDecommissionBrokers.size > 0) {
        warn("To decommissioned broker(s) dead during node decommission :%s".format(badToDecommissionBrokers.mkString(",")))
        deadToDecommissionBrokers.set(badToDecommissionBrokers)
      }
    }
  }

}

/**
 * Stage outcome with a numeric code: 1 completed, 0 in progress, -1 failed.
 */
sealed trait DecommissionStageStatus {
  def status: Int
}

case object DecommissionStageCompleted extends DecommissionStageStatus { val status = 1 }
case object DecommissionStageInProgress extends DecommissionStageStatus { val status = 0 }
case object DecommissionStageFailed extends DecommissionStageStatus { val status = -1 }
