package modules.client

/** Check out action failure result with cause of failure.
  *
  * @see See [[[CheckOutResult]]] for more documentation
  * @param cause
  *   cause of the failure
  */
final case class CheckOutFailure(cause: Throwable) extends CheckOutResult
