/*
 * Reports a missing discovery with status 100902 and a message worded as for a data source.
 */
package protocol

/**
 * DiscoveryNotFoundException
 * errorCode: 100902
 */
class DiscoveryNotFoundException extends DataSourceException {
  override val status: Int = 100902
  override val message: String = s"DataSource not found."
}
