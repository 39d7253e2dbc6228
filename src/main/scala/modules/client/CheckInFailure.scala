package modules.client

/** Check in action failure result with cause of failure.
  *
  * @see See [[[CheckInResult]]] for more documentation
  * @param cause
  *   cause of the failure
  */
final case class CheckInFailure(cause: Throwable) extends CheckInResult
