/*
 * Pilot error 102000, a general failure of a Prometheus operation, and a parent class for others.
 */
package protocol

class PrometheusException extends PilotException {

  override val status: Int = 102000

  override val message: String = "Prometheus ops error."

}
