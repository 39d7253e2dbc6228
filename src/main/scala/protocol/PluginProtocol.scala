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
import protocol.ExpressionProtocol._

import scala.collection.immutable

/**
 * Groups the trait, the plugin case classes and the mock rule type, so callers refer to them as
 * PluginProtocol.X.
 *
 * Holds the catalogue value, which is computed once when the object is first accessed and
 * shared from then on.
 */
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
      fromJsonStringMap(jsonMap.map(it => it._1 -> write(it._2.asInstanceOf[AnyRef])))
    }

    def fromJsonStringMap(jsonMap: Map[String, String])(implicit formats: Formats): Seq[Plugin] = {
      // collect silently drops every entry the partial function does not accept, and the result
      // follows the map's iteration order, not the order of the input text.
      jsonMap.collect(pluginFromJson(formats)).toSeq
    }

    /**
     * Works like the single-argument overload, but also hands the disabled argument to the mapper
     * along with formats.
     */
    def fromJsonStringMap(jsonMap: Map[String, String], disabled: Boolean)(implicit formats: Formats): Seq[Plugin] = {
      jsonMap.collect(pluginFromJsonWithDisabled(formats, disabled)).toSeq
    }

    /**
     * Maps a plugin name and its JSON config to the plugin case class of that name; a name with no
     * case class here is not accepted, so fromJsonStringMap drops it.
     */
    def pluginFromJson(implicit formats: Formats): PartialFunction[(String, String), Plugin] = {
      case (Plugin.Site, json) => fromJson[Site](json)
      case (Plugin.Cors, json) => fromJson[Cors](json)
      case (Plugin.Csp, json) => fromJson[Csp](json)
      case (Plugin.HSTS, json) => fromJson[HSTS](json)
      case (Plugin.RequestId, json) => fromJson[RequestId](json)
      case (Plugin.RequestLog, json) => fromJson[RequestLog](json)
      case (Plugin.RequestMock, json) => fromJson[RequestMock](json)
      case (Plugin.RequestForward, json) => fromJson[RequestForward](json)
      case (Plugin.RequestRewrite, json) => fromJson[RequestRewrite](json)
      case (Plugin.RequestRedirect, json) => fromJson[RequestRedirect](json)
      case (Plugin.ResponseRewrite, json) => fromJson[ResponseRewrite](json)
      case (Plugin.ResponseRedirect, json) => fromJson[ResponseRedirect](json)
      case (Plugin.ResponseTime, json) => fromJson[ResponseTime](json)
      case (Plugin.IpBlocker, json) => fromJson[IpBlocker](json)
      case (Plugin.UABlocker, json) => fromJson[UABlocker](json)
      case (Plugin.UriBlocker, json) => fromJson[UriBlocker](json)
      case (Plugin.RefererBlocker, json) => fromJson[RefererBlocker](json)
      case (Plugin.RequestBlocker, json) => fromJson[RequestBlocker](json)
      case (Plugin.LuaBlocker, json) => fromJson[LuaBlocker](json)
      case (Plugin.BasicAuth, json) => fromJson[BasicAuth](json)
      case (Plugin.HmacAuth, json) => fromJson[HmacAuth](json)
      case (Plugin.JwtAuth, json) => fromJson[JwtAuth](json)
      case (Plugin.RequestAuth, json) => fromJson[RequestAuth](json)
      case (Plugin.FaultInjection, json) => fromJson[FaultInjection](json)
      case (Plugin.BlueGreenRelease, json) => fromJson[BlueGreenRelease](json)
      case (Plugin.GrayscaleRelease, json) => fromJson[GrayscaleRelease](json)
      case (Plugin.LimitConn, json) => fromJson[LimitConn](json)
      case (Plugin.LimitCount, json) => fromJson[LimitCount](json)
      case (Plugin.LimitRate, json) => fromJson[LimitRate](json)
      case (Plugin.LimitReq, json) => fromJson[LimitReq](json)
      case (Plugin.TrafficMirror, json) => fromJson[TrafficMirror](json)
      case (Plugin.TrafficSplit, json) => fromJson[TrafficSplit](json)
      case (Plugin.TrafficLua, json) => fromJson[TrafficLua](json)
      case (Plugin.TrafficTag, json) => fromJson[TrafficTag](json)
    }

    /**
     * Same mapping as pluginFromJson, but the disabled field of the config is set to the
     * given value before it is read, whatever the JSON says.
     */
    def pluginFromJsonWithDisabled(formats: Formats, disabled: Boolean): PartialFunction[(String, String), Plugin] = {
      case (name, json) if pluginFromJson(formats).isDefinedAt(name -> json) =>
        implicit val f: Formats = formats
        pluginFromJson(formats)(name -> write(read[Map[String, Any]](json) + ("disabled" -> disabled)))
    }

  }

  /**
   * Gives callers a common view of any plugin through its name and enabled state, without matching
   * on the concrete case class.
   */
  trait Plugin {
    /**
     * Each case class fills this with its own constant from PluginProtocol.Plugin, so the name
     * identifies the plugin type unless it is overridden.
     */
    def name: String

    /**
     * Defaults to true in every case class here, so a default-constructed plugin stays inactive
     * until disabled = false is passed.
     */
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


  /**
    * UriBlocker plugin is used to block disallowed request by URI
    */
  final case class UriBlocker(rejectCode: Int = 403, rejectHeaders: Seq[commons.KeyValue] = Seq.empty, rejectBody: String = "", base64: Boolean = false,
                              allowList: Seq[String] = Seq.empty, blockList: Seq[String] = Seq.empty,
                              name: String = PluginProtocol.Plugin.UriBlocker, disabled: Boolean = true) extends PluginProtocol.Plugin

  /**
    * IpBlocker plugin is used to block disallowed request by remoteAddr of request
    */
  final case class IpBlocker(rejectCode: Int = 403, rejectHeaders: Seq[commons.KeyValue] = Seq.empty, rejectBody: String = "", base64: Boolean = false,
                             allowList: Seq[String] = Seq.empty, blockList: Seq[String] = Seq.empty,
                             name: String = PluginProtocol.Plugin.IpBlocker, disabled: Boolean = true) extends PluginProtocol.Plugin

  /**
    * RefererBlocker plugin is used to block disallowed request by referer of request
    */
  final case class RefererBlocker(rejectCode: Int = 403, rejectHeaders: Seq[commons.KeyValue] = Seq.empty, rejectBody: String = "", base64: Boolean = false,
                                  allowMissing: Boolean = false, allowList: Seq[String] = Seq.empty, blockList: Seq[String] = Seq.empty,
                                  name: String = PluginProtocol.Plugin.RefererBlocker, disabled: Boolean = true) extends PluginProtocol.Plugin

  /**
    * RequestBlocker plugin blocks request with 'match' condition
    */
  final case class RequestBlocker(rejectCode: Int = 403, rejectHeaders: Seq[commons.KeyValue] = Seq.empty, rejectBody: String = "", base64: Boolean = false,
                                  matches: Seq[ExpressionProtocol.ConditionStatement] = Seq.empty,
                                  name: String = PluginProtocol.Plugin.RequestBlocker, disabled: Boolean = true) extends PluginProtocol.Plugin

  /**
    * LuaBlocker blocks request by calling a lua script
    */
  final case class LuaBlocker(keys: Seq[ExpressionProtocol.Variable] = Seq.empty, redis: Option[Any] = None, script: Option[String] = None,
                              rejectCode: Int = 403, rejectHeaders: Seq[commons.KeyValue] = Seq.empty, rejectBody: String = "", base64: Boolean = false,
                              name: String = PluginProtocol.Plugin.LuaBlocker, disabled: Boolean = true) extends PluginProtocol.Plugin

  /**
    * RequestId plugin is used to inject request id header to http request and response
    */
  final case class RequestId(headerName: String = PluginHeaders.RequestIdHeader, includeInResponse: Boolean = true,
                             name: String = PluginProtocol.Plugin.RequestId, disabled: Boolean = true) extends PluginProtocol.Plugin

  /**
    * RequestLog plugin is used to log request/response body by optionally matching conditions
    */
  final case class RequestLog(name: String = PluginProtocol.Plugin.RequestLog,
                              redis: Option[Any] = None, maxItemLen: Int = 10000, maxContentLen: Int = 4096,
                              matches: immutable.Seq[ExpressionProtocol.ConditionStatement] = Seq.empty,
                              disabled: Boolean = true) extends PluginProtocol.Plugin

  /**
    * RequestMock plugin is used to mock request body from pre-configured response body,
    * which can be defined by optional condition statements
    */
  final case class RequestMock(rules: Seq[RequestMockRule] = Seq.empty,
                               name: String = PluginProtocol.Plugin.RequestMock, disabled: Boolean = true) extends PluginProtocol.Plugin

  /**
   * A single mock response, listed in RequestMock.rules rather than being a plugin itself. It has
   * no name or disabled flag, and body must always be given because it has no default.
   */
  final case class RequestMockRule(statusCode: Int = 200, body: String, base64: Boolean = false, headers: Seq[commons.KeyValue] = Seq.empty,
                                   matches: Seq[ExpressionProtocol.ConditionStatement] = Seq.empty)

  case class RequestForward(
    name: String = Plugin.RequestForward,
    forwardTrusted: Boolean = false,
    forwardProto: Boolean = true,
    forwardPort: Boolean = false,
    disabled: Boolean = true) extends Plugin

  /**
   * Not a Plugin: RequestRedirect keeps these in rules, and each field left out is an empty string
   * or empty sequence.
   */
  case class RequestRedirectRule(
    uri: String = "",
    uris: Seq[KeyValue] = Seq.empty,
    matches: Seq[ConditionStatement] = Seq.empty,
    permanently: Boolean = false)

  case class RequestRedirect(
    rules: Seq[RequestRedirectRule] = Seq.empty,
    name: String = Plugin.RequestRedirect,
    disabled: Boolean = true) extends Plugin

  case class RequestRewriteRule(
    path: String = "",
    paths: Seq[KeyValue] = Seq.empty,
    host: String = "",
    hosts: Seq[KeyValue] = Seq.empty,
    headers: Seq[KeyValue] = Seq.empty,
    matches: Seq[ConditionStatement] = Seq.empty)

  case class RequestRewrite(
    rules: Seq[RequestRewriteRule] = Seq.empty,
    name: String = Plugin.RequestRewrite,
    disabled: Boolean = true) extends Plugin

  case class ResponseRedirect(
    replacements: Seq[KeyValue] = Seq.empty,
    name: String = Plugin.ResponseRedirect,
    disabled: Boolean = true) extends Plugin

  case class ResponseRewriteRule(
    headers: Seq[KeyValue] = Seq.empty,
    replacements: Seq[KeyValue] = Seq.empty,
    matches: Seq[ConditionStatement] = Seq.empty,
    matchCodes: String = "")

  case class ResponseRewrite(
    rules: Seq[ResponseRewriteRule] = Seq.empty,
    name: String = Plugin.ResponseRewrite,
    disabled: Boolean = true) extends Plugin

  case class ResponseTime(
    headerName: String = PluginHeaders.ResponseTimeHeader,
    headersEnd: Boolean = true,
    name: String = Plugin.ResponseTime,
    disabled: Boolean = true) extends Plugin

  /**
   * Username and password have no default, so a BasicAuth cannot be built without them.
   */
  case class BasicAuth(
    username: String,
    password: String,
    realm: String = ".",
    keepHeaders: Boolean = false,
    name: String = Plugin.BasicAuth,
    disabled: Boolean = true) extends Plugin

  /**
   * Only the key and secret are required; the header-name fields default to PluginHeaders
   * constants.
   */
  case class HmacAuth(
    accessKey: String,
    accessSecret: String,
    algorithm: String = "HmacSHA1",
    clockSkew: Int = 0,
    signedHeaders: Seq[String] = Seq.empty,
    keepHeaders: Boolean = false,
    encodeUriParams: Boolean = true,
    signatureHeader: String = PluginHeaders.HmacAuthSignatureHeader,
    signatureAlgorithm: String = PluginHeaders.HmacAuthSignatureAlgorithmHeader,
    signatureAccessKey: String = PluginHeaders.HmacAuthSignatureAlgorithmKeyHeader,
    signatureSignedHeaders: String = PluginHeaders.HmacAuthSignatureSignedHeader,
    name: String = Plugin.HmacAuth,
    disabled: Boolean = true) extends Plugin


  /**
   * name defaults to a constant defined on Plugin, so serialized records carry a fixed identifier
   * unless the caller overrides it; every record below follows the same pattern.
   */
  final case class JwtAuth(key: String,
                           secret: String,
                           publicKey: String,
                           privateKey: String,
                           algorithm: String = "HS256",
                           exp: Long = 300L,
                           paramName: String = "jwt",
                           cookieName: String = "jwt",
                           name: String = Plugin.JwtAuth,
                           disabled: Boolean = true) extends Plugin

  final case class RequestAuth(upstream: String,
                               requestMethod: String,
                               requestUri: String,
                               requestHeaders: Seq[String] = Seq.empty,
                               clientHeaders: Seq[String] = Seq.empty,
                               keepHeaders: Seq[String] = Seq.empty,
                               allowDegradation: Boolean = false,
                               name: String = Plugin.RequestAuth,
                               disabled: Boolean = true) extends Plugin

  /**
   * With the default empty matches, the record carries no condition statements unless the caller
   * supplies them.
   */
  final case class BlueGreenRelease(upstream: String,
                                    matches: Seq[ConditionStatement] = Seq.empty,
                                    name: String = Plugin.BlueGreenRelease,
                                    disabled: Boolean = true) extends Plugin

  final case class GrayscaleRelease(upstream: String,
                                    percentage: Int,
                                    name: String = Plugin.GrayscaleRelease,
                                    disabled: Boolean = true) extends Plugin

  /**
   * All three limiter records share the default key Variable(Environ.ServiceId, Scope.Environ) and
   * the reject defaults (code 503, no headers, no body, base64 off). Unless overridden, they are
   * therefore keyed on the same variable, and a rejection looks the same whichever limiter
   * produces it.
   */
  final case class LimitConn(conn: Int,
                             burst: Int = 0,
                             delay: Double = 1,
                             key: Variable = Variable(Environ.ServiceId, Scope.Environ),
                             rejectCode: Int = 503,
                             rejectHeaders: Seq[KeyValue] = Seq.empty,
                             rejectBody: Option[String] = None,
                             base64: Boolean = false,
                             limitHeader: String = PluginHeaders.LimitConnLimitHeader,
                             delayHeader: String = PluginHeaders.LimitConnDelayHeader,
                             remainingHeader:String = PluginHeaders.LimitConnRemainingHeader,
                             name: String = Plugin.LimitConn,
                             disabled: Boolean = true) extends Plugin

  /**
   * Unlike LimitConn, this record and LimitRate carry rejectOnMissing, which defaults to true, and
   * an optional redis value of type Any that stays out of the JSON while it is None.
   */
  final case class LimitCount(count: Int,
                              window: Int,
                              rejectOnMissing: Boolean = true,
                              rejectCode: Int = 503,
                              rejectHeaders: Seq[KeyValue] = Seq.empty,
                              rejectBody: Option[String] = None,
                              base64: Boolean = false,
                              key: Variable = Variable(Environ.ServiceId, Scope.Environ),
                              redis: Option[Any] = None,
                              name: String = Plugin.LimitCount,
                              disabled: Boolean = true) extends Plugin

  /**
   * Every field here has a default, so LimitRate() alone is a valid record with rate 100, cost 1
   * and capacity 100, whereas LimitCount must be given both count and window.
   */
  final case class LimitRate(rate: Long = 100,
                             cost: Long = 1,
                             capacity: Long = 100,
                             rejectOnMissing: Boolean = true,
                             rejectCode: Int = 503,
                             rejectHeaders: Seq[KeyValue] = Seq.empty,
                             rejectBody: Option[String] = None,
                             base64: Boolean = false,
                             key: Variable = Variable(Environ.ServiceId, Scope.Environ),
                             redis: Option[Any] = None,
                             name: String = Plugin.LimitRate,
                             disabled: Boolean = true) extends Plugin


  /**
   *  traffic control plugins
   * */
  case class LimitReq(rate: Long = 100, cost: Long = 1, capacity: Long = 100, key: Variable = Variable(Environ.ServiceId, Scope.Environ), rejectOnMissing: Boolean = true, rejectCode: Int = 503, rejectHeaders: Seq[KeyValue] = Seq.empty, rejectBody: Option[String] = None, base64: Boolean = false, delayHeader: String = PluginHeaders.LimitReqDelayHeader, name: String = Plugin.LimitReq, disabled: Boolean = true) extends Plugin

  case class TrafficMirror(rules: Seq[TrafficMirrorRule] = Seq.empty, name: String = Plugin.TrafficMirror, disabled: Boolean = true) extends Plugin

  /**
   * Each rule defaults to weight 1 and has no match conditions.
   */
  case class TrafficMirrorRule(upstream: String, weight: Double = 1, matches: Seq[ConditionStatement] = Seq.empty)

  case class TrafficSplit(rules: Seq[TrafficSplitRule] = Seq.empty, name: String = Plugin.TrafficSplit, disabled: Boolean = true) extends Plugin

  case class TrafficSplitRule(upstream: String, weight: Double = 1, matches: Seq[ConditionStatement] = Seq.empty)

  case class TrafficLua(upstream: String, keys: Seq[Variable] = Seq.empty, redis: Option[Int] = None, script: Option[String] = None, name: String = Plugin.TrafficLua, disabled: Boolean = true) extends Plugin

  case class TrafficTag(rules: Seq[TrafficTagRule] = Seq.empty, name: String = Plugin.TrafficTag, disabled: Boolean = true) extends Plugin

  case class TrafficTagRule(matches: Seq[ConditionStatement] = Seq.empty, requestTags: Seq[KeyValue] = Seq.empty, responseTags: Seq[KeyValue] = Seq.empty)

  /**
   * backendOptions is typed Any, so its JSON form is chosen at runtime by the Formats passed to
   * toJson. It defaults to an empty Map.
   */
  case class Site(backend: String, backendOptions: Any = Map.empty, rules: Seq[SiteRule] = Seq.empty, name: String = Plugin.Site, disabled: Boolean = true) extends Plugin

  case class SiteRule(replacements: Seq[KeyValue] = Seq.empty, matches: Seq[ConditionStatement] = Seq.empty)



  /**
   * Order is kept both across groups and within each group, so anything iterating this list sees
   * entries exactly as written here. Each entry passes the same Plugin constant three times,
   * followed by a default instance whose fields are empty strings, -1, or no-argument defaults;
   * FaultInjection is the only one with nested values, wrapping both FaultAbort and FaultDelay in
   * Some. The two flags follow the group layout: both true for the blockers and for every traffic
   * plugin except FaultInjection; true then false for the authentication plugins except
   * RequestAuth; both false everywhere else.
   */
  val Plugins: Seq[PluginGroup] = List(
    PluginGroup("security", "安全防护", "Security", Seq(
      PluginDef(Plugin.Cors, Plugin.Cors, Plugin.Cors, Cors(-1, false), false, false),
      PluginDef(Plugin.Csp, Plugin.Csp, Plugin.Csp, Csp(), false, false),
      PluginDef(Plugin.HSTS, Plugin.HSTS, Plugin.HSTS, HSTS(-1L), false, false),
      PluginDef(Plugin.IpBlocker, Plugin.IpBlocker, Plugin.IpBlocker, IpBlocker(), true, true),
      PluginDef(Plugin.UriBlocker, Plugin.UriBlocker, Plugin.UriBlocker, UriBlocker(), true, true),
      PluginDef(Plugin.UABlocker, Plugin.UABlocker, Plugin.UABlocker, UABlocker(), true, true),
      PluginDef(Plugin.RefererBlocker, Plugin.RefererBlocker, Plugin.RefererBlocker, RefererBlocker(), true, true),
      PluginDef(Plugin.RequestBlocker, Plugin.RequestBlocker, Plugin.RequestBlocker, RequestBlocker(), true, true),
      PluginDef(Plugin.LuaBlocker, Plugin.LuaBlocker, Plugin.LuaBlocker, LuaBlocker(), true, true)
    )),
    PluginGroup("traffic", "流量控制", "Traffic", Seq(
      PluginDef(Plugin.BlueGreenRelease, Plugin.BlueGreenRelease, Plugin.BlueGreenRelease, BlueGreenRelease(""), true, true),
      PluginDef(Plugin.GrayscaleRelease, Plugin.GrayscaleRelease, Plugin.GrayscaleRelease, GrayscaleRelease("", -1), true, true),
      PluginDef(Plugin.TrafficSplit, Plugin.TrafficSplit, Plugin.TrafficSplit, TrafficSplit(), true, true),
      PluginDef(Plugin.TrafficLua, Plugin.TrafficLua, Plugin.TrafficLua, TrafficLua(""), true, true),
      PluginDef(Plugin.TrafficMirror, Plugin.TrafficMirror, Plugin.TrafficMirror, TrafficMirror(), true, true),
      PluginDef(Plugin.LimitReq, Plugin.LimitReq, Plugin.LimitReq, LimitReq(), true, true),
      PluginDef(Plugin.LimitRate, Plugin.LimitRate, Plugin.LimitRate, LimitRate(), true, true),
      PluginDef(Plugin.LimitCount, Plugin.LimitCount, Plugin.LimitCount, LimitCount(-1, -1), true, true),
      PluginDef(Plugin.FaultInjection, Plugin.FaultInjection, Plugin.FaultInjection, FaultInjection(Some(FaultAbort()), Some(FaultDelay())), false, false)
    )),
    PluginGroup("authentication", "身份验证", "Authentication", Seq(
      PluginDef(Plugin.BasicAuth, Plugin.BasicAuth, Plugin.BasicAuth, BasicAuth("", ""), true, false),
      PluginDef(Plugin.HmacAuth, Plugin.HmacAuth, Plugin.HmacAuth, HmacAuth("", ""), true, false),
      PluginDef(Plugin.JwtAuth, Plugin.JwtAuth, Plugin.JwtAuth, JwtAuth("", "", "", ""), true, false),
      PluginDef(Plugin.RequestAuth, Plugin.RequestAuth, Plugin.RequestAuth, RequestAuth("", "", ""), false, false)
    )),
    PluginGroup("other", "其它", "Others", Seq(
      PluginDef(Plugin.RequestMock, Plugin.RequestMock, Plugin.RequestMock, RequestMock(), false, false),
      PluginDef(Plugin.RequestForward, Plugin.RequestForward, Plugin.RequestForward, RequestForward(), false, false),
      PluginDef(Plugin.RequestRewrite, Plugin.RequestRewrite, Plugin.RequestRewrite, RequestRewrite(), false, false),
      PluginDef(Plugin.RequestRedirect, Plugin.RequestRedirect, Plugin.RequestRedirect, RequestRedirect(), false, false),
      PluginDef(Plugin.ResponseTime, Plugin.ResponseTime, Plugin.ResponseTime, ResponseTime(), false, false),
      PluginDef(Plugin.ResponseRewrite, Plugin.ResponseRewrite, Plugin.ResponseRewrite, ResponseRewrite(), false, false),
      PluginDef(Plugin.ResponseRedirect, Plugin.ResponseRedirect, Plugin.ResponseRedirect, ResponseRedirect(), false, false),
      PluginDef(Plugin.Site, Plugin.Site, Plugin.Site, Site(""), false, false)
    ))
  )

}
