/*
 * Pilot error 100900 for a failed datasource operation, with fixed text.
 */
package protocol

class DataSourceException extends PilotException {

  override val status: Int = 100900

  override val message: String = "Datasource ops error."

}
