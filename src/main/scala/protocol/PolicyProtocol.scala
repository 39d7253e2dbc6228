/*
 * Defines immutable records for a policy, which is a namespaced, named set of plugins keyed by
 * string with labels, publish flags and timestamps, and for a publication snapshot of such a
 * policy. Policy can render its plugin map as JSON using caller-supplied json4s Formats, while
 * PolicyPublication holds its own plugins, labels and metadata plus publisher and action.
 */
package protocol

import commons.KeyValue
import org.json4s.Formats
import org.json4s.jackson.Serialization.write
import protocol.PluginProtocol.Plugin

object PolicyProtocol {

  /**
   * createTime and modifyTime each default to System.currentTimeMillis() separately, so they can
   * differ by a millisecond; operator has no default and must always be given.
   */
  final case class Policy(id: String,
                          namespace: String,
                          name: String,
                          desc: Option[String] = None,
                          group: Option[String] = None,
                          groupName: Option[String] = None,
                          labels: Seq[KeyValue] = Seq.empty,
                          plugins: Map[String, Plugin] = Map.empty,
                          published: Boolean = false,
                          publishTime: Option[Long] = None,
                          lastPublishTime: Option[Long] = None,
                          createTime: Long = System.currentTimeMillis(),
                          modifyTime: Long = System.currentTimeMillis(),
                          deleted: Boolean = false,
                          operator: String) {
    /**
     * Only the plugins map is written, not the other fields; the map call rebuilds the same
     * key-value pairs, and the implicit Formats must be able to serialize Plugin.
     */
    def serialize(implicit formats: Formats): String = write(plugins.map(it => it._1 -> it._2))

    /**
     * Returns true for every policy; no field such as published or deleted is read.
     */
    def shouldPublish: Boolean = {
      true
    }
  }

  /**
   * publishTime defaults to epoch milliseconds at construction, while publisher and publishAction
   * have no defaults and must be supplied.
   */
  final case class PolicyPublication(id: String,
                                     policyId: String,
                                     namespace: String,
                                     name: String,
                                     plugins: Map[String, Plugin] = Map.empty,
                                     desc: Option[String] = None,
                                     labels: Seq[KeyValue] = Seq.empty,
                                     metadata: Map[String, String] = Map.empty,
                                     publishTime: Long = System.currentTimeMillis(),
                                     publisher: String,
                                     publishAction: String)
}
