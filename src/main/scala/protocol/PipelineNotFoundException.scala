/*
 * Reports a missing pipeline with status 101002 and a fixed message.
 */
package protocol

/**
 * PipelineNotFoundException
 * errorCode: 101002
 */
class PipelineNotFoundException extends DataSourceException {
  override val status: Int = 101002
  override val message: String = s"Pipeline not found."
}
