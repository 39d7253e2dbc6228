/*
 * Immutable records describing a routed service: Service is the editable definition, and
 * ServicePublication is a snapshot recorded when it is published. The three option records
 * (request, redirect, rewrite) are shared by both. Each id defaults to a fresh uuid32 value, and
 * the time fields default to the clock at construction, so copy() keeps the old values unless they
 * are passed again. Neither record exposes a conversion into the other, so values move between
 * them field by field.
 */
package protocol

import commons.KeyValue
import commons.util.UUIDs
import org.json4s.Formats
import org.json4s.jackson.Serialization.write

object ServiceProtocol {

  /**
   * Ordered Seq fields keep repeats and order as entered, unlike the Set fields of a publication.
   * The plugins map is keyed by plugin name. The publish flag and times live here alongside the
   * definition, and deleted marks removal without dropping the record.
   */
  final case class Service(id: String = UUIDs.uuid32(),
                           namespace: String,
                           name: String,
                           desc: Option[String] = None,
                           group: Option[String] = None,
                           groupName: Option[String] = None,
                           labels: Seq[KeyValue] = Seq.empty[KeyValue],
                           sslPort: Int,
                           sslPreferred: Boolean,
                           priority: Int,
                           protocols: Seq[String],
                           hosts: Seq[String],
                           paths: Seq[String],
                           methods: Seq[String],
                           upstreamId: Option[String] = None,
                           upstreamName: Option[String] = None,
                           pipelineId: Option[String] = None,
                           policyId: Option[String] = None,
                           enableWebSocket: Boolean = false,
                           enableTracing: Boolean = false,
                           enableMetrics: Boolean = false,
                           enableLog: Boolean = false,
                           requestIdTrusted: Boolean = false,
                           requestIdRespond: Boolean = false,
                           requestIdHeader: Option[String] = None,
                           requestOptions: Option[ServiceRequest] = None,
                           redirectOptions: Option[ServiceRedirect] = None,
                           rewriteOptions: Option[ServiceRewrite] = None,
                           plugins: Map[String, PluginProtocol.Plugin] = Map.empty[String, PluginProtocol.Plugin],
                           published: Boolean = false,
                           publishTime: Option[Long] = None,
                           lastPublishTime: Option[Long] = None,
                           createTime: Long = System.currentTimeMillis(),
                           modifyTime: Long = System.currentTimeMillis(),
                           deleted: Boolean = false,
                           operator: String) {
    /**
     * Serializes only the plugins map, ignoring every other field, through json4s with the
     * caller's implicit Formats. The map step pairs each key with its own value, so the map
     * written equals plugins. Two plugins keyed "auth" and "cors" give a JSON object with those
     * two keys, and an empty map gives "{}".
     */
    def serialize(implicit formats: Formats): String = write(plugins.map(it => it._1 -> it._2))
  }

  /**
   * All flags are false by default. maxContentLength, expectTimeout and timeout all default to -1,
   * while retries defaults to 0.
   */
  final case class ServiceRequest(maxContentLength: Int = -1,
                                  ensureContentLength: Boolean = false,
                                  expectTimeout: Int = -1,
                                  expectMultipart: Boolean = false,
                                  forwardTrusted: Boolean = false,
                                  forwardHeaders: Boolean = false,
                                  retries: Int = 0,
                                  timeout: Int = -1)

  /**
   * Holds only an ordered list of replacement strings, which is empty by default.
   */
  final case class ServiceRedirect(replacements: Seq[String] = Seq.empty[String])

  /**
   * Single path and host values sit beside the path and host lists. Header rewrites reuse KeyValue
   * pairs, in their given order.
   */
  final case class ServiceRewrite(path: String = "",
                                  paths: Seq[String] = Seq.empty[String],
                                  host: String = "",
                                  hosts: Seq[String] = Seq.empty[String],
                                  headers: Seq[KeyValue] = Seq.empty[KeyValue])

  /**
   * Protocols, hosts, paths and methods are Sets, so duplicates collapse and order is lost. Unlike
   * Service, it has metadata, publisher and publishAction but no groupName, upstreamName or
   * plugins. responseOptions is typed ServiceRedirect, matching Service.redirectOptions.
   * publishTime is a required-at-creation Long here, not an Option.
   */
  final case class ServicePublication(id: String = UUIDs.uuid32(),
                                      serviceId: String,
                                      namespace: String,
                                      name: String,
                                      desc: Option[String] = None,
                                      group: Option[String] = None,
                                      labels: Seq[KeyValue] = Seq.empty[KeyValue],
                                      metadata: Map[String, String] = Map.empty[String, String],
                                      sslPort: Int,
                                      sslPreferred: Boolean,
                                      priority: Int,
                                      protocols: Set[String],
                                      hosts: Set[String],
                                      paths: Set[String],
                                      methods: Set[String],
                                      upstreamId: Option[String] = None,
                                      pipelineId: Option[String] = None,
                                      policyId: Option[String] = None,
                                      enableWebSocket: Boolean = false,
                                      enableTracing: Boolean = false,
                                      enableMetrics: Boolean = false,
                                      enableLog: Boolean = false,
                                      requestIdTrusted: Boolean = false,
                                      requestIdRespond: Boolean = false,
                                      requestIdHeader: Option[String] = None,
                                      requestOptions: Option[ServiceRequest] = None,
                                      responseOptions: Option[ServiceRedirect] = None,
                                      rewriteOptions: Option[ServiceRewrite] = None,
                                      publishTime: Long = System.currentTimeMillis(),
                                      publisher: String,
                                      publishAction: String)

}
