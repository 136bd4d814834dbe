/*
 * Holds the state for rolling back a partition reassignment.
 */
package kafka.controller

/**
 * newReplicas is a var that defaults to an empty sequence.
 */
case class ReassignedPartitionsRollbackContext(var newReplicas: Seq[Int] = Seq.empty)
