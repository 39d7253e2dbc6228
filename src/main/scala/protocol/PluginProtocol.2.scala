/*
 * Models plugin settings as JSON-serializable values: header name constants, catalog entries that
 * group plugin definitions, string names for each plugin, and one case class per plugin
 * configuration. JSON objects keyed by plugin name pass through fromJsonMap, which turns each
 * value back into JSON text before the fromJsonStringMap overloads map the entries to Plugin
 * instances. toJson on the trait writes any instance back using the caller's implicit Formats.
 * Each concrete plugin has a name and a disabled flag with defaults, so an instance built without
 * them takes its constant's name and starts disabled.
 */
package protocol

import commons.KeyValue
import org.json4s.Formats
import org.json4s.jackson.Serialization.write
import org.json4s.jackson.Serialization.read
import protocol.ExpressionProtocol.ConditionStatement

object PluginProtocol {

  object PluginHeaders {
    val ResponseTimeHeader = "x-request-time"
    val RequestIdHeader = "x-request-id"

    val HmacAuthSignatureHeader = "x-hmac-signature"
    val HmacAuthSignatureAlgorithmHeader = "x-hmac-algorithm"
    val HmacAuthSignatureAlgorithmKeyHeader = "x-hmac-access-key"
    val HmacAuthSignatureSignedHeader = "x-hmac-signed-headers"

    val LimitConnLimitHeader = "x-limit-conn"
    val LimitConnDelayHeader = "x-limit-conn-delay"
    val LimitConnRemainingHeader = "x-limit-conn-remaining"
    val LimitReqDelayHeader = "x-limit-req-delay"
  }

  case class PluginGroup(key: String, name: String, enName: String, plugins: Seq[PluginDef])

  case class PluginDef(key: String, name: String, enName: String, config: Plugin, consumer: Boolean, consumerGroup: Boolean)

  object Plugin {

    /**
     * The case classes below use these strings as their default name, so changing one also changes
     * what toJson writes for instances built with defaults.
     */
    val Site = "site"

    val Cors = "cors"
    val Csp = "csp"
    val HSTS = "hsts"

    val RequestId = "request-id"
    val RequestLog = "request-log"
    val RequestMock = "request-mock"
    val RequestForward = "request-forward"
    val RequestRewrite = "request-rewrite"
    val RequestRedirect = "request-redirect"

    val ResponseRewrite = "response-rewrite"
    val ResponseRedirect = "response-redirect"
    val ResponseTime = "response-time"

    val IpBlocker = "ip-blocker"
    val UABlocker = "ua-blocker"
    val UriBlocker = "uri-blocker"
    val RefererBlocker = "referer-blocker"
    val RequestBlocker = "request-blocker"
    val LuaBlocker = "lua-blocker"

    val BasicAuth = "basic-auth"
    val HmacAuth = "hmac-auth"
    val JwtAuth = "jwt-auth"
    val RequestAuth = "request-auth"

    val FaultInjection = "fault-injection"

    val BlueGreenRelease = "blue-green-release"
    val GrayscaleRelease = "grayscale-release"

    val LimitConn = "limit-conn"
    val LimitCount = "limit-count"
    val LimitRate = "limit-rate"
    val LimitReq = "limit-req"

    val TrafficMirror = "traffic-mirror"
    val TrafficSplit = "traffic-split"
    val TrafficLua = "traffic-lua"
    val TrafficTag = "traffic-tag"

    /**
     * The Manifest bound gives json4s the runtime type of T. Malformed or mismatched JSON raises a
     * json4s exception instead of returning an empty result.
     */
    def fromJson[T: Manifest](json: String)(implicit formats: Formats): T = read[T](json)

    def fromJsonMap(json: String)(implicit formats: Formats): Seq[Plugin] = {
      // The input must be a top-level JSON object, because an array or a scalar cannot be read as
      // a Map.
      fromJsonMap(read[Map[String, Any]](json))
    }

    def fromJsonMap(jsonMap: Map[String, Any])(implicit formats: Formats): Seq[Plugin] = {
      // Only the values are rewritten and the keys stay as they are, so {"cors": {"maxAge": 60}}
      // becomes the entry "cors" -> "{\"maxAge\":60}".
      fromJsonStringMap(jsonMap.map(it => it._1 -> write(it._2)))
    }

    def fromJsonStringMap(jsonMap: Map[String, String])(implicit formats: Formats): Seq[Plugin] = {
      // collect silently drops every entry the partial function does not accept, and the result
      // follows the map's iteration order, not the order of the input text.
      jsonMap.collect(anonfunFromJsonStringMap1(formats)).toSeq
    }

    /**
     * Works like the single-argument overload, but also hands the disabled argument to the mapper
     * along with formats.
     */
    def fromJsonStringMap(jsonMap: Map[String, String], disabled: Boolean)(implicit formats: Formats): Seq[Plugin] = {
      jsonMap.collect(anonfunFromJsonStringMap2(formats, disabled)).toSeq
    }

  }

  trait Plugin {
    def name: String

    def disabled: Boolean

    /**
     * Serializes the runtime case class, so the name and disabled fields are included next to the
     * plugin's own settings.
     */
    def toJson(implicit formats: Formats): String = write(this)
  }

  /**
   * With the defaults, Cors(600, false) is a disabled plugin named "cors" with empty origin,
   * method and header sets.
   */
  case class Cors(maxAge: Int,
                  allowCredentials: Boolean,
                  allowedOrigins: Set[String] = Set.empty,
                  allowedMethods: Set[String] = Set.empty,
                  allowedHeaders: Set[String] = Set.empty,
                  exposedHeaders: Set[String] = Set.empty,
                  override val name: String = Plugin.Cors,
                  override val disabled: Boolean = true) extends Plugin

  case class Csp(directives: Seq[KeyValue] = Seq.empty,
                 reportOnly: Boolean = false,
                 override val name: String = Plugin.Csp,
                 override val disabled: Boolean = true) extends Plugin

  /**
   * Either part may be None, so a FaultInjection can carry an abort, a delay, both or neither.
   */
  case class FaultInjection(abort: Option[FaultAbort] = None,
                            delay: Option[FaultDelay] = None,
                            override val name: String = Plugin.FaultInjection,
                            override val disabled: Boolean = true) extends Plugin

  /**
   * The defaults give rejectCode 200, percentage 100 and no match conditions.
   */
  case class FaultAbort(rejectCode: Int = 200,
                        percentage: Int = 100,
                        matches: Seq[ConditionStatement] = Seq.empty)
  case class FaultDelay(matches: Seq[ConditionStatement] = Seq.empty,
                        delay: Int = 200,
                        percentage: Int = 100)

  case class HSTS(maxAge: Long,
                  includeSubDomains: Boolean = false,
                  override val name: String = Plugin.HSTS,
                  override val disabled: Boolean = true) extends Plugin

  /**
   * The defaults are rejectCode 403, an empty body, base64 false, allowMissing false and empty
   * allow and block lists.
   */
  case class UABlocker(rejectCode: Int = 403,
                       rejectHeaders: Seq[KeyValue] = Seq.empty,
                       rejectBody: String = "",
                       base64: Boolean = false,
                       allowMissing: Boolean = false,
                       allowList: Seq[String] = Seq.empty,
                       blockList: Seq[String] = Seq.empty,
                       override val name: String = Plugin.UABlocker,
                       override val disabled: Boolean = true) extends Plugin

}
