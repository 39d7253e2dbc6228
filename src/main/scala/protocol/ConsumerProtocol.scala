/*
 * Consumer-management protocol records: a consumer's identity, grouping, labels, named plugins and
 * publish/delete state, plus a snapshot record for each publication. Time fields are epoch
 * milliseconds that default to the moment the value is constructed, so callers restoring stored
 * data must pass them explicitly. The only behaviour is Consumer.serialize, which turns just the
 * plugin map into JSON.
 */
package protocol

import commons.KeyValue
import org.json4s.jackson.Serialization
import org.json4s.Formats
import protocol.PluginProtocol.Plugin

/**
 * 消费端管理协议
 */
object ConsumerProtocol {
  /**
   * 消费端
   */
  final case class Consumer(id: String,                        //ID
                            namespace: String,                 //命名空间
                            name: String,                      //消费端名称
                            desc: Option[String] = None,       //简要描述
                            group: Option[String] = None,      //消费组ID
                            groupName: Option[String] = None,  //消费组名称
                            labels: Seq[KeyValue] = Seq.empty, //扩展属性
                            consumerGroup: Option[String] = None,        //所属消费组
                            consumerGroupName: Option[String] = None,    //所属消费组名称
                            plugins: Map[String, Plugin] = Map.empty,    //使用插件
                            published: Boolean = false,                  //是否发布
                            publishTime: Option[Long] = None,            //发布时间
                            lastPublishTime: Option[Long] = None,        //最后发布时间
                            createTime: Long = System.currentTimeMillis, //创建时间
                            modifyTime: Long = System.currentTimeMillis, //修改时间
                            deleted: Boolean = false,                    //是否删除
                            operator: String                             //操作人
                           ){
    // 只序列化插件
    def serialize(implicit formats: Formats): String = {
      // The map call rebuilds the same name-to-plugin pairs, so the output is a JSON object keyed
      // by plugin name, and an empty map gives an empty object. The caller's Formats decide how
      // each Plugin is written, and every other Consumer field is left out.
      Serialization.write(plugins.map(it => it._1 -> it._2))(formats)
    }
  }

  /**
   * A publication snapshot, linked to its Consumer by consumerId but with its own id. Unlike
   * Consumer it adds a string metadata map and has no serialize. The id, consumerId, namespace,
   * name, publisher and publishAction fields have no defaults and must be given.
   */
  final case class ConsumerPublication(id: String,                            //发布ID
                                       consumerId: String,                    //消费端ID
                                       namespace: String,                     //命名空间
                                       name: String,                          //消费端名称
                                       desc: Option[String] = None,           //简要描述
                                       labels: Seq[KeyValue] = Seq.empty,     //扩展属性
                                       metadata: Map[String, String] = Map.empty, //元数据
                                       consumerGroup: Option[String] = None,  //所属消费组
                                       plugins: Map[String, Plugin] = Map.empty,  //使用插件
                                       publishTime: Long = System.currentTimeMillis, //发布时间
                                       publisher: String,                     //发布人
                                       publishAction: String                  //发布动作
                                      ) {

  }

}
