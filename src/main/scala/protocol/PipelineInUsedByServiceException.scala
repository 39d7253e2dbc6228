/*
 * Refuses an action on a pipeline that a service uses, with status 101003.
 */
package protocol

class PipelineInUsedByServiceException(name: String) extends DataSourceException {
  override val status: Int = 101003
  override val message: String = s"Pipeline $name in used by service."
}
