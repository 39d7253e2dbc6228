package modules.client

/** Check out action success result with checked out subject.
  *
  * @see
  *   See [[[CheckOutResult]]] for more documentation
  * @param subject
  *   checked out subject
  */
final case class CheckOutSuccess(subject: Subject) extends CheckOutResult
