/*
 * Holds the immutable records for a pipeline: the editable definition, the steps it runs, and a
 * snapshot taken when it is published. Pipeline and PipelinePublication both carry a Seq[Pipe] and
 * a schema string, so a publication can copy the definition's steps and schema as they stand. Time
 * fields default to System.currentTimeMillis, in epoch milliseconds, taken when the record is
 * constructed. Scala evaluates each default separately, so createTime and modifyTime on one new
 * Pipeline can differ by a millisecond.
 */
package protocol

import commons.KeyValue

/**
 * The case classes give field-by-field equality and copy, so an edit means copying a record with
 * changed fields rather than changing it in place. Optional text uses Option, and lists default to
 * empty. An unset requestMapping or responseMapping on a Pipe is the empty string.
 */
object PipelineProtocol {

  /**
   * 元管道
   */
  final case class Pipeline(id: String,
                      namespace: String,
                      name: String,
                      desc: Option[String] = None,
                      group: Option[String] = None,
                      groupName: Option[String] = None,
                      labels: Seq[KeyValue] = Seq.empty,
                      schema: String, // schema definition, in Graphql DSL string
                      steps: Seq[Pipe] = Seq.empty,
                      debug: Boolean = false,
                      published: Boolean = false,
                      publishTime: Option[Long] = None,
                      lastPublishTime: Option[Long] = None,
                      createTime: Long = System.currentTimeMillis,
                      modifyTime: Long = System.currentTimeMillis,
                      deleted: Boolean = false,
                      operator: String) {
    // every pipeline may currently be published
    def shouldPublish: Boolean = {
      // The result is a constant and reads no field. A Pipeline with deleted = true or published =
      // true still yields true, so a check on this method never blocks a publish.
      true
    }
  }

  /**
   * 执行管道
   *
   * @param id              执行管道的ID
   * @param namespace       命名空间
   * @param `type`          步骤类型
   * @param field           field name, query/mutation field name
   * @param dataSource      数据源名称
   * @param dataSourceType  数据源类型
   * @param requestMapping  请求的Mapping,配置处理请求参数。
   * @param responseMapping 响应Mapping,配置处理响应值。
   * @param debug           是否开启调试
   */
  final case class Pipe(id: String,
                  namespace: String,
                  `type`: String,
                  field: String,
                  dataSource: String,
                  dataSourceType: String,
                  requestMapping: String = "",
                  responseMapping: String = "",
                  debug: Boolean = false)

  /**
   * Pipeline 的快照资源
   *
   * @param id            ID
   * @param pipelineId    Pipeline的ID
   * @param namespace     命名空间
   * @param name          名称
   * @param desc          描述
   * @param labels        标签
   * @param metadata      元数据
   * @param schema        schema定义，Graphql DSL 文本字符串
   * @param steps         执行步骤(DataSource Pipeline)
   * @param debug         是否开启调试模式
   * @param publishTime   发布时间
   * @param publisher     发布者
   * @param publishAction 发布行为
   */
  final case class PipelinePublication(id: String,
                                 pipelineId: String,
                                 namespace: String,
                                 name: String,
                                 desc: Option[String] = None,
                                 labels: Seq[KeyValue] = Seq.empty,
                                 metadata: Map[String, String] = Map.empty,
                                 schema: String, // schema definition, in Graphql SDL string
                                 steps: Seq[Pipe] = Seq.empty,
                                 debug: Boolean = false,
                                 publishTime: Long = System.currentTimeMillis, publisher: String,
                                 publishAction: String)

}
