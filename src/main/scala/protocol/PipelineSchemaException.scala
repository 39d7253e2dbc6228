/*
 * Reports a pipeline schema error with status 101005, wrapping the cause text in square brackets.
 */
package protocol

/**
 * PipelineSchemaException
 * errorCode: 101005
 */
class PipelineSchemaException(cause: String) extends DataSourceException {
  override val status: Int = 101005
  override val message: String = s"Pipeline schema error, cause: [$cause]"
}
