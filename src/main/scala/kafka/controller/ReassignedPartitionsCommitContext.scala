/*
 * Holds the state for a partition reassignment commit.
 */
package kafka.controller

/**
 * newReplicas is a var, so it can be replaced after construction.
 */
case class ReassignedPartitionsCommitContext(var newReplicas: Seq[Int] = Seq.empty)
