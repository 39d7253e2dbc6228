/*
 * Refuses an action on an upstream that a data source uses, with status 100504.
 */
package protocol

class UpstreamInUsedByDatasourceException(name: String) extends UpstreamException {
  override val status: Int = 100504
  override val message: String = s"Upstream $name in used by datasource."
}
