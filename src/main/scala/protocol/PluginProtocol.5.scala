/*
 * Holds the configuration records for a family of plugins as immutable case classes under one
 * sealed trait, each able to render itself as JSON. Callers build a record, usually relying on the
 * defaults, then call toJson with json4s Formats in implicit scope. The shared trait gives every
 * record a name and a disabled flag, and every record defaults disabled to true, so a record built
 * without setting it stays switched off.
 */
package protocol

import commons.KeyValue
import org.json4s.jackson.Serialization
import org.json4s.Formats
import protocol.ExpressionProtocol._

object PluginProtocol {

  /**
   * Because the trait is sealed, every Plugin subtype is declared in this file, so the compiler
   * can check a match over Plugin for exhaustiveness.
   */
  sealed trait Plugin {
    def name: String
    def disabled: Boolean
    /**
     * Writes the runtime case class, not just name and disabled, because json4s reflects on this;
     * each constructor field becomes a JSON key, and fields holding None, such as rejectBody, are
     * left out.
     */
    def toJson(implicit formats: Formats): String = Serialization.write(this)
  }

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

}
