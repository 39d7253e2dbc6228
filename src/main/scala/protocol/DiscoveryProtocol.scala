/*
 * Models service-discovery configurations, the records written when they are published, and the
 * per-driver option classes, all serialized with json4s. A Discovery holds its driver type string
 * plus a DiscoveryOptions value. The trait's JSON helpers choose the concrete options case class
 * from that type string. A DiscoveryPublication copies a Discovery's descriptive fields, driver
 * and services, and points back to it through discoveryId.
 */
package protocol

import commons.KeyValue
import org.json4s.Formats
import org.json4s.jackson.Serialization

object DiscoveryProtocol {

  /**
   * These strings are the only driver types that fromJson accepts, so a new driver needs a
   * constant here, a case in fromJson and its own options class.
   */
  object DiscoveryType {
    val Nacos = "nacos"
    val Consul = "consul"
    val Kubernetes = "kubernetes"
  }

  /**
   * Because the companion extends the trait, the JSON helpers can be called as
   * DiscoveryOptions.fromJson without first building an options instance.
   */
  object DiscoveryOptions extends DiscoveryOptions

  trait DiscoveryOptions {
    /**
     * Serializes the runtime case class, so a ConsulDiscovery writes its host, port, timeout,
     * aclToken and dc fields.
     */
    def toJson(implicit formats: Formats): String = Serialization.write(this)

    /**
     * Writes the value back to JSON first, so an already-parsed structure such as a map can go
     * through the same typed read as a raw string.
     */
    def fromJsonMap(discoveryType: String, any: Any)(implicit formats: Formats): DiscoveryOptions =
      fromJson(discoveryType, Serialization.write(any.asInstanceOf[AnyRef]))

    // the driver type decides which options class the json is read into
    def fromJson(discoveryType: String, json: String)(implicit formats: Formats): DiscoveryOptions =
      // A type string outside the three constants matches no case and throws a MatchError instead
      // of returning a default.
      discoveryType match {
        case DiscoveryType.Nacos => Serialization.read[NacosDiscovery](json)
        case DiscoveryType.Consul => Serialization.read[ConsulDiscovery](json)
        case DiscoveryType.Kubernetes => Serialization.read[KubernetesDiscovery](json)
      }
  }

  /**
   * createTime and modifyTime default to the clock when each instance is built, not once for the
   * class.
   */
  final case class Discovery(id: String,
                             namespace: String,
                             name: String,
                             desc: Option[String] = None,
                             group: Option[String] = None,
                             groupName: Option[String] = None,
                             labels: Seq[KeyValue] = Seq.empty,
                             driverType: String,
                             driverOptions: DiscoveryOptions,
                             services: Seq[String],
                             published: Boolean = false,
                             publishTime: Option[Long] = None,
                             lastPublishTime: Option[Long] = None,
                             createTime: Long = System.currentTimeMillis(),
                             modifyTime: Long = System.currentTimeMillis(),
                             deleted: Boolean = false,
                             operator: String)

  /**
   * publishTime is stamped when the record is constructed, separately from the timestamps on the
   * Discovery it refers to.
   */
  final case class DiscoveryPublication(id: String,
                                        discoveryId: String,
                                        namespace: String,
                                        name: String,
                                        desc: Option[String] = None,
                                        labels: Seq[KeyValue] = Seq.empty,
                                        metadata: Map[String, String] = Map.empty,
                                        driverType: String,
                                        driverOptions: DiscoveryOptions,
                                        services: Seq[String],
                                        publishTime: Long = System.currentTimeMillis(),
                                        publisher: String,
                                        publishAction: String)


  /**
   * Every field is optional, so an empty JSON object reads as all None.
   */
  final case class NacosDiscovery(servers: Option[String] = None,
                                  group: Option[String] = None,
                                  username: Option[String] = None,
                                  password: Option[String] = None) extends DiscoveryOptions

  final case class ConsulDiscovery(host: Option[String] = None,
                                   port: Option[Int] = None,
                                   timeout: Option[Int] = None,
                                   aclToken: Option[String] = None,
                                   dc: Option[String] = None) extends DiscoveryOptions

  /**
   * Only ssl is non-optional and reads as false when absent.
   */
  final case class KubernetesDiscovery(namespace: Option[String] = None,
                                       ssl: Boolean = false) extends DiscoveryOptions

}
