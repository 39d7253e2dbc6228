/*
 * Reports an existing discovery by name, with status 100901 and a message worded as for a data
 * source.
 */
package protocol

/**
 * DiscoveryExistsException
 * errorCode: 100901
 * @param name: discovery name
 */
class DiscoveryExistsException(name: String) extends DataSourceException {
  override val status: Int = 100901
  override val message: String = s"DataSource $name exists."
}
