/*
 * Reports that the named pipeline already exists, with status 101001 and the name in its message.
 */
package protocol

/**
 * PipelineExistsException
 * errorCode: 101001
 * @param name: pipeline name
 */
class PipelineExistsException(name: String) extends DataSourceException {
  override val status: Int = 101001
  override val message: String = s"Pipeline $name exists."
}
