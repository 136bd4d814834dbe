package kafka.om

import kafka.Kafka
import kafka.server.{KafkaConfig, KafkaServer}

/**
 * Starts a broker from the arguments of Kafka's own main, with the MetricReplicationInfo gauges.
 */
object KafkaOmServer {

  def start(args: Array[String]): KafkaServer = {
    val server = new KafkaServer(KafkaConfig.fromProps(Kafka.getPropsFromArgs(args)))
    server.startup()
    new MetricReplicationInfo(server.zkClient, server.logManager)
    server
  }

  def main(args: Array[String]): Unit = {
    val server = start(args)
    Runtime.getRuntime.addShutdownHook(new Thread(() => server.shutdown()))
    server.awaitShutdown()
  }
}
