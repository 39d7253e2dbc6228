/*
 * Names the three publish action strings: add, reset and delete.
 */
package protocol

object PublishAction {
  val Add = "add"
  val Reset = "reset"
  val Delete = "delete"
}
