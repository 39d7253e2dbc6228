/*
 * Immutable data model for upstream definitions and their publications, with shared endpoint and
 * probe configuration types. Upstream holds the editable record with publish bookkeeping and a
 * soft-delete flag. UpstreamPublication repeats most of its fields but drops group, discoveryName
 * and that bookkeeping, adding upstreamId, metadata, publisher and publishAction. Both hold their
 * nodes as Endpoint values and may carry the same LivenessProbe and ActivenessProbe settings.
 */
package protocol

import commons.KeyValue
import commons.util.UUIDs

object UpstreamProtocol {

  /**
   * Default arguments are evaluated on each construction, so createTime and modifyTime come from
   * two separate clock reads and can differ by a millisecond. copy() keeps the existing modifyTime
   * unless one is passed in.
   */
  final case class Upstream(id: String,
                            namespace: String,
                            name: String,
                            `type`: String,
                            desc: Option[String] = None,
                            group: Option[String] = None,
                            groupName: Option[String] = None,
                            labels: Seq[KeyValue] = Seq.empty[KeyValue],
                            protocol: String,
                            nodes: Seq[Endpoint],
                            discoveryId: Option[String],
                            discoveryName: Option[String],
                            discoveryService: Option[String],
                            retries: Int = 0,
                            timeout: Int = 1000,
                            idleTimeout: Int = -1,
                            connectTimeout: Int = -1,
                            livenessProbe: Option[LivenessProbe] = None,
                            activenessProbe: Option[ActivenessProbe] = None,
                            published: Boolean = false,
                            publishTime: Option[Long] = None,
                            lastPublishTime: Option[Long] = None,
                            createTime: Long = System.currentTimeMillis(),
                            modifyTime: Long = System.currentTimeMillis(),
                            deleted: Boolean = false,
                            operator: String) {

    def shouldPublish: Boolean = true

  }

  /**
   * Unlike Upstream, publishTime is a required Long that defaults to the clock at construction, so
   * every publication carries a time even when none is supplied.
   */
  final case class UpstreamPublication(id: String,
                                       upstreamId: String,
                                       namespace: String,
                                       name: String,
                                       `type`: String,
                                       desc: Option[String] = None,
                                       labels: Seq[KeyValue] = Seq.empty[KeyValue],
                                       metadata: Map[String, String] = Map.empty[String, String],
                                       protocol: String,
                                       nodes: Seq[Endpoint],
                                       discoveryId: Option[String],
                                       discoveryService: Option[String],
                                       retries: Int = 0,
                                       timeout: Int = 1000,
                                       idleTimeout: Int = -1,
                                       connectTimeout: Int = -1,
                                       livenessProbe: Option[LivenessProbe] = None,
                                       activenessProbe: Option[ActivenessProbe] = None,
                                       publishTime: Long = System.currentTimeMillis(),
                                       publisher: String,
                                       publishAction: String)

  /**
   * Each construction without an explicit id gets a new UUIDs.uuid32() value, so two otherwise
   * identical endpoints differ in id; the equals and hashCode overrides below keep that from
   * mattering for comparison.
   */
  final case class Endpoint(host: String,
                            port: Int,
                            weight: Int = 100,
                            down: Boolean = false,
                            backup: Boolean = false,
                            warmup: Option[Int] = None,
                            startup: Option[Long] = None,
                            id: String = UUIDs.uuid32()) {

    def endpoint: String = s"$host:$port"

    def canEqual(other: Any): Boolean = other.isInstanceOf[Endpoint]

    /**
     * Only host and port feed the hash, matching equals. For host "a" (hash 97) and port 80:
     * 31*(31*0+97)+80 = 3087.
     */
    override def hashCode(): Int = {
      val state = Seq(host, port)
      state.map(_.hashCode()).foldLeft(0)((a, b) => 31 * a + b)
    }

    /**
     * Identity is host and port only; weight, down, backup, warmup, startup and id are ignored.
     * Endpoint("a", 80, weight = 1) equals Endpoint("a", 80, weight = 50), so sets and distinct
     * keep only one of them.
     */
    override def equals(other: Any): Boolean = other match {
      case that: Endpoint =>
        (that canEqual this) &&
          host == that.host &&
          port == that.port
      case _ => false
    }
  }

  /**
   * Both http and tcp are optional, and nothing here requires exactly one to be set.
   */
  final case class LivenessProbe(initialDelaySeconds: Int = 0,
                                 periodSeconds: Int = 10,
                                 jitterSeconds: Int = 0,
                                 timeoutSeconds: Int = 0,
                                 successThreshold: Int = 1,
                                 failureThreshold: Int = 3,
                                 http: Option[HttpProbe] = None,
                                 tcp: Option[TcpProbe] = None)

  /**
   * successStatus and failureStatus default to empty lists, so a default HttpProbe names no status
   * codes.
   */
  final case class HttpProbe(host: Option[String] = None,
                             port: Option[Int] = None,
                             schema: String = "http",
                             method: String = "GET",
                             path: String = "/",
                             headers: Map[String, String] = Map.empty[String, String],
                             successStatus: Seq[Int] = Seq.empty[Int],
                             failureStatus: Seq[Int] = Seq.empty[Int]) {
    def endpoint: String = s"${host.mkString}:${port.mkString}"
  }


  final case class TcpProbe(host: Option[String] = None, port: Option[Int] = None) {
    def endpoint: String = s"${host.mkString}:${port.mkString}"
  }

  /**
   * Every field has a default, so ActivenessProbe() is a complete value; timeUnit is a plain
   * string, not checked against any enumeration here.
   */
  final case class ActivenessProbe(timeUnit: String = "SECONDS", window: Long = 10, buckets: Int = 40, burst: Int = 5, k: Double = 1.5)

}
