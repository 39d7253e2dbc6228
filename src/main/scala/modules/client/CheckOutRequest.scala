package modules.client

/** Check out action request to check out a subject (by its id)
  * @param subjectId
  *   an id of the subject to check out
  */
final case class CheckOutRequest(subjectId: String)
