/*
 * Defines the configuration objects for request-handling plugins as immutable case classes that
 * share the Plugin trait, and can serialize any of them to JSON. Every field has a default except
 * the body of a mock rule, so callers can build a configuration from only the fields they need.
 * Every plugin shown defaults to disabled. The blocker types share the same reject fields (code,
 * headers, body, base64 flag) and differ only in what they match on.
 */
package protocol

import org.json4s.jackson.Serialization

import scala.collection.immutable

/**
 * Groups the trait, the plugin case classes and the mock rule type, so callers refer to them as
 * PluginProtocol.X.
 */
object PluginProtocol {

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
     * Writes `this`, so all fields of the concrete case class are output, including nested values.
     * The caller's Formats must be able to handle them, for example the Option[Any] redis fields.
     */
    def toJson(implicit formats: org.json4s.Formats): String = Serialization.write(this)
  }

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
}
