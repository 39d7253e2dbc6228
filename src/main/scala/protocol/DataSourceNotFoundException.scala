/*
 * Reports a missing data source with status 100902 and a fixed message taking no arguments.
 */
package protocol

/**
 * DataSourceNotFoundException
 * errorCode: 100902
 */
class DataSourceNotFoundException extends DataSourceException {
  override val status: Int = 100902
  override val message: String = s"DataSource not found."
}
