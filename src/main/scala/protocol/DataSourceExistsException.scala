/*
 * Reports that the named data source already exists, with status 100901 and the name in its
 * message.
 */
package protocol

/**
 * DataSourceExistsException
 * errorCode: 100901
 * @param name: data source name
 */
class DataSourceExistsException(name: String) extends DataSourceException {
  override val status: Int = 100901
  override val message: String = s"DataSource $name exists."
}
