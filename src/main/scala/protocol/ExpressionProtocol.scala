/*
 * Holds the fixed vocabulary for condition expressions: scope names, environment variable names
 * and operator tokens, plus uncompiled regex strings for username and password checks. Variable,
 * Condition and ConditionStatement carry these strings as plain values, and nothing here checks
 * that a field holds a known constant. environMap and opMap are immutable ListMaps, so iterating
 * them follows the order in which entries are written. All members are immutable vals, so there is
 * no shared mutable state and no required call order.
 */
package protocol

import scala.collection.immutable.ListMap

object ExpressionProtocol {

  /**
   * Stored as a plain string, so callers must compile it: a letter or digit, then letters, digits,
   * - or _, 2 to 20 characters in all; anchored at both ends.
   */
  val UsernameRegex = "^[A-Za-z0-9][A-Za-z0-9-_]{1,19}$"
  /**
   * Each pattern limits length to 6 to 20 characters; whether a password must match any or all of
   * them is decided by the caller.
   */
  val PasswordRegex = Seq(
    "^([a-zA-Z]){6,20}$|^(\\d){6,20}$|^((?=[\\x21-\\x7e]+)[^A-Za-z0-9]){6,20}$", //3选1
    "^(?![a-z]+$)(?![A-Z]+$)[A-Za-z]{6,20}$", //字母组合 大小写
    "^(?!\\d+$)(?![a-zA-Z]+$)[\\dA-Za-z]{6,20}$", //字母数字组合
    "^(?!((?=[\\x21-\\x7e]+)[^A-Za-z0-9])+$)(?![a-zA-Z]+$)[^\\u4e00-\\u9fa5\\d]{6,20}$", //字母符号组合
    "^(?!((?=[\\x21-\\x7e]+)[^A-Za-z0-9])+$)(?!\\d+$)[^\\u4e00-\\u9fa5a-zA-Z]{6,20}$", //符号数字组合
    "^(?=.*((?=[\\x21-\\x7e]+)[^a-zA-Z0-9]))(?=.*[a-zA-Z])(?=.*[0-9])[^\\u4e00-\\u9fa5]{6,20}$",
    "^(?=.*((?=[\\x21-\\x7e]+)[^a-zA-Z0-9]))(?=.*[a-zA-Z])(?=.*[0-9])[^\\u4e00-\\u9fa5]{6,20}$", //字母+数字+符号
    "^(?=.*((?=[\\x21-\\x7e]+)[^a-zA-Z0-9]))(?=.*[A-Z])(?=.*[a-z])[^\\u4e00-\\u9fa5]{6,20}$", //大小写+符号
    "^(?=.*((?=[a-z]+)[^A-Z]))(?=.*[A-Z])(?=.*[0-9])[^\\u4e00-\\u9fa5]{6,20}$" //大小写+数字
  )

  /**
   * scope is an unchecked String, normally one of the Scope values.
   */
  final case class Variable(name: String, scope: String)

  /**
   * op holds an operator token such as Op.EQ, and scope says where name is looked up, for example
   * Condition(Op.EQ, Environ.RequestMethod, "GET", Scope.Environ).
   */
  final case class Condition(op: String, name: String, value: String, scope: String)

  /**
   * Conditions stay in a Seq, so their order is kept.
   */
  final case class ConditionStatement(conditions: Seq[Condition])

  object Scope {
    val Global: String = "GLOBAL"
    val Environ: String = "ENVIRON"
    val Header: String = "HEADER"
    val Cookie: String = "COOKIE"
    val Param: String = "PARAM"
    val Path: String = "PATH"
  }

  /**
   * Lists every Scope constant except Global, in this order.
   */
  val scopes = Seq(Scope.Environ, Scope.Header, Scope.Cookie, Scope.Param, Scope.Path)

  /**
   * Every name starts with "$".
   */
  object Environ {
    val ServerAddr: String = "$server_addr"
    val ServerHost: String = "$server_host"
    val ServerPort: String = "$server_port"

    val RemoteAddr: String = "$remote_addr"
    val RemoteHost: String = "$remote_host"
    val RemotePort: String = "$remote_port"

    val ConsumerId: String = "$consumer_id"
    val ConsumerName: String = "$consumer_name"

    val UpstreamId: String = "$upstream_id"
    val UpstreamName: String = "$upstream_name"

    val EndpointId: String = "$endpoint_id"
    val EndpointAddr: String = "$endpoint_addr"
    val EndpointHost: String = "$endpoint_host"
    val EndpointPort: String = "$endpoint_port"

    val ServiceId: String = "$service_id"
    val ServiceName: String = "$service_name"
    val ServiceGroup: String = "$service_group"
    val ServicePolicy: String = "$service_policy"
    val ServiceNamespace: String = "$service_namespace"

    val RequestHost: String = "$request_host"
    val RequestSchema: String = "$request_schema"
    val RequestMethod: String = "$request_method"
    val RequestId: String = "$request_id"
    val RequestUri: String = "$request_uri"
    val RequestPath: String = "$request_path"
    val RequestQueryString: String = "$request_query_string"

    val RequestBytes: String = "$request_bytes"
  }

  /**
   * An identity map, so environMap(Environ.RequestId) returns "$request_id". It covers only the
   * names listed, not the endpoint names or ServiceNamespace, and apply on a missing key throws
   * NoSuchElementException.
   */
  val environMap: Map[String, String] = ListMap(
    Environ.ServerAddr -> Environ.ServerAddr,
    Environ.ServerHost -> Environ.ServerHost,
    Environ.ServerPort -> Environ.ServerPort,
    Environ.RemoteAddr -> Environ.RemoteAddr,
    Environ.RemoteHost -> Environ.RemoteHost,
    Environ.RemotePort -> Environ.RemotePort,
    Environ.RequestHost -> Environ.RequestHost,
    Environ.RequestSchema -> Environ.RequestSchema,
    Environ.RequestMethod -> Environ.RequestMethod,
    Environ.RequestId -> Environ.RequestId,
    Environ.RequestUri -> Environ.RequestUri,
    Environ.RequestPath -> Environ.RequestPath,
    Environ.RequestBytes -> Environ.RequestBytes,
    Environ.ConsumerId -> Environ.ConsumerId,
    Environ.ConsumerName -> Environ.ConsumerName,
    Environ.UpstreamId -> Environ.UpstreamId,
    Environ.UpstreamName -> Environ.UpstreamName,
    Environ.ServiceId -> Environ.ServiceId,
    Environ.ServiceName -> Environ.ServiceName,
    Environ.ServiceGroup -> Environ.ServiceGroup,
    Environ.ServicePolicy -> Environ.ServicePolicy,
  )

  /**
   * Each negated token is its positive token with a leading "!", e.g. "in" and "!in".
   */
  object Op {
    val EQ = "=="
    val NE = "!="
    val GT = ">"
    val GE = ">="
    val LT = "<"
    val LE = "<="

    val GLOB = "glob"
    val NOT_GLOB = "!glob"

    val MATCHES = "matches"
    val NOT_MATCHES = "!matches"

    val MATCHES_IP = "matches_ip"
    val NOT_MATCHES_IP = "!matches_ip"

    val CONTAINS = "contains"
    val NOT_CONTAINS = "!contains"

    val BETWEEN = "between"
    val NOT_BETWEEN = "!between"

    val BETWEEN_IP = "between_ip"
    val NOT_BETWEEN_IP = "!between_ip"

    val IN = "in"
    val NOT_IN = "!in"

    val IN_IP = "in_ip"
    val NOT_IN_IP = "!in_ip"

    val START_WITH = "start_with"
    val NOT_START_WITH = "!start_with"

    val END_WITH = "end_with"
    val NOT_END_WITH = "!end_with"
  }

  /**
   * Maps upper-case, case-sensitive names to Op tokens, so "!IN_IP" gives "!in_ip" and "eq" is not
   * found.
   */
  val opMap: Map[String, String] = ListMap(
    "EQ" -> Op.EQ,
    "NE" -> Op.NE,
    "GT" -> Op.GT,
    "GE" -> Op.GE,
    "LT" -> Op.LT,
    "LE" -> Op.LE,
    "GLOB" -> Op.GLOB,
    "!GLOB" -> Op.NOT_GLOB,
    "MATCHES" -> Op.MATCHES,
    "!MATCHES" -> Op.NOT_MATCHES,
    "MATCHES_IP" -> Op.MATCHES_IP,
    "!MATCHES_IP" -> Op.NOT_MATCHES_IP,
    "CONTAINS" -> Op.CONTAINS,
    "!CONTAINS" -> Op.NOT_CONTAINS,
    "BETWEEN" -> Op.BETWEEN,
    "!BETWEEN" -> Op.NOT_BETWEEN,
    "BETWEEN_IP" -> Op.BETWEEN_IP,
    "!BETWEEN_IP" -> Op.NOT_BETWEEN_IP,
    "IN" -> Op.IN,
    "!IN" -> Op.NOT_IN,
    "IN_IP" -> Op.IN_IP,
    "!IN_IP" -> Op.NOT_IN_IP,
    "START_WITH" -> Op.START_WITH,
    "!START_WITH" -> Op.NOT_START_WITH,
    "END_WITH" -> Op.END_WITH,
    "!END_WITH" -> Op.NOT_END_WITH
  )
}
