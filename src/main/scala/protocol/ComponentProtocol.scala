/*
 * Defines the data model for managing components: a stored component with namespace, labels, a
 * type string and its options, a publication record that snapshots a component for one consumer
 * with extra metadata, and a catalogue of groups listing component definitions. Component options
 * share a trait that writes the concrete case class to JSON with json4s using caller-supplied
 * Formats. DistributedId is the one concrete option set, and Components is a fixed catalogue built
 * from its defaults.
 */
package protocol

import commons.KeyValue
import org.json4s._
import org.json4s.jackson.Serialization

/**
  * 组件管理协议
  */
object ComponentProtocol {

  /**
    * 组件实例
    *
    * @param id               组件ID
    * @param namespace        命名空间
    * @param name             组件名称
    * @param desc             组件描述
    * @param group            组件组
    * @param labels           组件标签
    * @param componentType    组件类型
    * @param componentOptions 组件选项
    * @param published        是否已发布
    * @param publishTime      首次发布时间
    * @param lastPublishTime  最后发布时间
    * @param createTime       创建时间
    * @param modifyTime       修改时间
    * @param deleted          是否已删除
    * @param operator         操作人
    */
  final case class Component(id: String,
                       namespace: String,
                       name: String,
                       desc: Option[String] = None,
                       group: Option[String] = None,
                       groupName: Option[String] = None,
                       labels: Seq[KeyValue] = Seq.empty,
                       componentType: String,
                       componentOptions: ComponentOptions,
                       published: Boolean = false,
                       publishTime: Option[Long] = None,
                       lastPublishTime: Option[Long] = None,
                       createTime: Long = System.currentTimeMillis(),
                       modifyTime: Long = System.currentTimeMillis(),
                       deleted: Boolean = false,
                       operator: String)

  /**
    * 组件发布记录
    *
    * @param id               发布ID
    * @param consumerId       消费服务ID
    * @param namespace        命名空间
    * @param name             组件名称
    * @param desc             组件描述
    * @param labels           组件标签
    * @param metadata         组件元数据
    * @param componentType    组件类型
    * @param componentOptions 组件选项
    * @param publishTime      发布时间
    * @param publisher        发布人
    * @param publishAction    发布动作
    */
  final case class ComponentPublication(id: String,
                                  consumerId: String,
                                  namespace: String,
                                  name: String,
                                  desc: Option[String] = None,
                                  labels: Seq[KeyValue] = Seq.empty,
                                  metadata: Map[String, String] = Map.empty,
                                  componentType: String,
                                  componentOptions: ComponentOptions,
                                  publishTime: Long = System.currentTimeMillis(),
                                  publisher: String,
                                  publishAction: String
                                 )

  /**
    * 组件分组
    *
    * @param key        标识
    * @param name       名称
    * @param components 组件定义列表
    */
  final case class ComponentGroup(key: String, name: String, enName: String, components: Seq[ComponentDef])

  /**
    * 组件定义
    *
    * @param key    标识
    * @param type   类型
    * @param config 配置
    */
  final case class ComponentDef(key: String, `type`: String, config: ComponentOptions)

  /**
   * String constants used as componentType values; in the Components catalogue the same constant
   * serves as both the definition key and its type.
   */
  object ComponentType {
    /**
      * 分布式ID
      */
    val DistributedId: String = "distributed.uuid"

  }

  /**
   * Companion that extends the trait, so the parsing helpers can be called as
   * ComponentOptions.fromJsonMap(...) without first having an options instance.
   */
  object ComponentOptions extends ComponentOptions

  trait ComponentOptions {
    /**
     * Serializes the runtime case class rather than the trait, so a default DistributedId yields
     * deltaBits 30, workerBits 20 and sequenceBits 13, while Option fields left as None are
     * omitted by json4s.
     */
    def toJson(implicit formats: Formats): String = {
      Serialization.write(this)
    }

    /**
     * Takes an already parsed value, such as a map from a request body, writes it back to a JSON
     * string and passes it with the same componentType to fromJson, so map and string input share
     * one parsing path; the cast is needed because Serialization.write requires an AnyRef.
     */
    def fromJsonMap(componentType: String, any: Any)(implicit formats: Formats): ComponentOptions = {
      fromJson(componentType, Serialization.write(any.asInstanceOf[AnyRef]))
    }

    def fromJson(componentType: String, json: String)(implicit formats: Formats): ComponentOptions = {
      // An unknown type is a bad parameter, as it is for the controllers' other inputs.
      componentType match {
        case ComponentType.DistributedId => Serialization.read[DistributedId](json)
        case _ => throw new BadParameterException("componentType")
      }
    }
  }

  /**
   * The default widths add up to 30 + 20 + 13 = 63 bits; they are plain Ints with no check on
   * their sum or sign here, and epoch is kept as an optional string.
   */
  final case class DistributedId(deltaBits: Int = 30, //时间戳占用位数
                           workerBits: Int = 20, //workerId占用位数
                           sequenceBits: Int = 13, //序列占用位数
                           epoch: Option[String] = None, //起始时间戳
                           driver: Option[String] = None, //数据库驱动
                           url: Option[String] = None, //数据库连接地址
                           username: Option[String] = None, //用户名
                           password: Option[String] = None //密码
                          ) extends ComponentOptions

  /**
   * Built once when the object is initialised: a single "distributed" group whose one definition
   * carries DistributedId defaults, so anything reading this catalogue sees widths 30/20/13 and no
   * database settings.
   */
  val Components = Seq(
    ComponentGroup("distributed", "分布式相关", "Distributed", Seq(
      ComponentDef(ComponentType.DistributedId, ComponentType.DistributedId, ComponentProtocol.DistributedId())
    )
    )
  )
}
