/*
 * PrometheusException subtype whose code becomes 102002; its message embeds the step and the
 * computed point count.
 */
package protocol

class PrometheusStepException(step: String, points: Long) extends PrometheusException {

  override val status: Int = 102002

  override val message: String = s"Query with step[$step] has $points points, exceeded maximum resolution of 11,000 points per timeseries. Try decreasing the query resolution (?step=XX)"

}
