/*
 * Reports a data source still in use, with status 100904 and no name in the message.
 */
package protocol

/**
 * DataSourceInUsedException
 * errorCode: 100904
 */
class DataSourceInUsedException extends DataSourceException {
  override val status: Int = 100904
  override val message: String = s"DataSource in userd."
}
