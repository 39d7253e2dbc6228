/*
 * Defines two immutable records: a consumer group, with its labels, plugins keyed by name and
 * publish and delete flags, and a publication snapshot of one group. The group can render only its
 * plugins map as JSON through json4s.
 */
package protocol

import commons.KeyValue
import org.json4s.Formats
import org.json4s.jackson.Serialization.write
import protocol.PluginProtocol.Plugin

object ConsumerGroupProtocol {

  /**
   * Timestamp defaults are read from the system clock each time an instance is built. `operator`
   * has no default, so callers that skip earlier defaulted fields must pass it by name.
   */
  final case class ConsumerGroup( id: String,
                            namespace: String,
                            name: String,
                            desc: Option[String] = None,
                            group:Option[String] = None,
                            groupName:Option[String] = None,
                            labels: Seq[KeyValue] = Seq.empty,
                            plugins: Map[String, Plugin] = Map.empty,
                            published: Boolean = false,
                            publishTime: Option[Long] = None,
                            lastPublishTime: Option[Long] = None,
                            createTime: Long = System.currentTimeMillis(),
                            modifyTime: Long = System.currentTimeMillis(),
                            deleted: Boolean = false,
                            operator:String
                          ){
    /**
     * The map rebuilds the same key-to-plugin pairs, so only the plugins become JSON, written with
     * the caller's implicit Formats.
     */
    def serialize(implicit formats: Formats ): String = write(plugins.map(it => it._1 -> it._2))
  }

  /**
   * `consumerGroupId` links a publication to its group, and `publishTime` defaults to the time of
   * construction.
   */
  final case class ConsumerGroupPublication( id: String,
                                       consumerGroupId: String,
                                       namespace: String,
                                       name: String,
                                       desc: Option[String] = None,
                                       labels: Seq[KeyValue] = Seq.empty,
                                       metadata: Map[String, String] = Map.empty,
                                       plugins: Map[String, Plugin] = Map.empty,
                                       publishTime: Long = System.currentTimeMillis(),
                                       publisher: String,
                                       publishAction: String)
}
