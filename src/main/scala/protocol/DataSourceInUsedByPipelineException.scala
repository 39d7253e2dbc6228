/*
 * Refuses an action on a data source that a pipeline uses, with status 100903.
 */
package protocol

class DataSourceInUsedByPipelineException(name: String) extends DataSourceException {
  override val status: Int = 100903
  override val message: String = s"DataSource $name is used by pipeline."
}
