/*
 * Defines plugin configurations as case classes that share the Plugin trait and its JSON
 * serialization. Every plugin has disabled set to true by default, so a plugin built with only its
 * required fields is off until it is enabled explicitly.
 */
package protocol

import commons.KeyValue
import org.json4s.Formats
import org.json4s.jackson.Serialization
import protocol.ExpressionProtocol._

object PluginProtocol {

  trait Plugin {
    def name: String

    def disabled: Boolean

    /**
     * Serializes the whole case class, including name and disabled. The JSON shape of nested
     * values such as Variable or ConditionStatement depends on the Formats the caller supplies.
     */
    def toJson(implicit formats: Formats): String = Serialization.write(this)
  }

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

}
