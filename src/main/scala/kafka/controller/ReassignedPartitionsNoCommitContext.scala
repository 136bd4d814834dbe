/*
 * Holds the per-partition state for a reassignment that is not committed yet.
 */
package kafka.controller

/**
 * isrChangeListener defaults to null. Both fields are vars, so they can be set after construction.
 */
case class ReassignedPartitionsNoCommitContext(var newReplicas: Seq[Int] = Seq.empty,
                                        var isrChangeListener: ReassignedPartitionsNoCommitIsrChangeListener = null)
