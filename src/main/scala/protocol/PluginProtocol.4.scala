/*
 * Holds the settings for the request and response plugins as case classes with defaults, so a
 * caller names only the fields it changes. Each plugin gets a name and a disabled flag from the
 * Plugin trait and writes itself to JSON with the json4s Formats the caller has in scope. Rule
 * classes have neither field and live in a plugin's rules sequence. A plugin stays disabled unless
 * it is built with disabled = false.
 */
package protocol

import org.json4s.jackson.Serialization
import org.json4s.Formats
import commons.{KeyValue}
import protocol.ExpressionProtocol.ConditionStatement

import scala.collection.immutable.Seq

object PluginProtocol {

  trait Plugin {
    val name: String
    val disabled: Boolean
    /**
     * Serialises this instance as its concrete case class, so the JSON keys are that class's
     * constructor fields; the caller's Formats decide how nested rules are encoded.
     */
    def toJson(implicit formats: Formats): String = Serialization.write(this)
  }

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

}
