package protocol

import commons.util.UUIDs.uuid32

// 命名空间协议
object NamespaceProtocol {

  /**
   * 命名空间管理员
   *
   * @param id         ID
   * @param name       姓名
   * @param username   登录用户
   * @param password   登录密码
   * @param allowNodes 被允许的服务节点
   * @param blockNodes 被阻止的服务节点
   * @param createTime 创建时间
   * @param modifyTime 修改时间
   * @param disabled   是否禁用
   * @param deleted    逻辑删除
   */
  final case class NamespaceAdmin(id: String = uuid32(),
                                  name: String,
                                  username: String,
                                  password: String,
                                  allowNodes: Seq[String] = List("*"),
                                  blockNodes: Seq[String],
                                  createTime: Long = System.currentTimeMillis(),
                                  modifyTime: Long = System.currentTimeMillis(),
                                  disabled: Boolean = false,
                                  deleted: Boolean = false)

  /**
   * 命名空间
   *
   * @param namespace  命名空间
   * @param name       姓名
   * @param desc       命名空间描述
   * @param createTime 创建时间
   * @param modifyTime 修改时间
   * @param disabled   是否禁用
   * @param deleted    逻辑删除
   * @param proxies    负载代理
   * @param daprs      dapr 代理
   * @param prometheus prometheus 服务代理
   * @param zipkin     zipkin 服务代理
   */
  final case class Namespace(namespace: String,
                             name: String,
                             desc: Option[String] = None,
                             createTime: Long = System.currentTimeMillis(),
                             modifyTime: Long = System.currentTimeMillis(),
                             disabled: Boolean = false,
                             deleted: Boolean = false,
                             proxies: Seq[ProxyServer] = Seq.empty[ProxyServer],
                             daprs: Seq[DaprServer] = Seq.empty[DaprServer],
                             prometheus: Option[PrometheusServer] = None,
                             zipkin: Option[ZipkinServer] = None)

  /**
   * http 负载网关
   *
   * @param namespace 命名空间
   * @param server    代理服务地址
   * @param http      http 端口
   * @param https     https 端口
   */
  final case class ProxyServer(namespace: String,
                               server: GrpcServer,
                               http: Endpoint = Endpoint("0.0.0.0", 80),
                               https: Endpoint = Endpoint("0.0.0.0", 443))

  // dapr 代理
  final case class DaprServer(namespace: String, server: GrpcServer)

  // prometheus 服务
  final case class PrometheusServer(uri: String)

  // zipkin 服务
  final case class ZipkinServer(uri: String)

  // grpc server 和 dapr server 都基于 grpc 通讯
  final case class GrpcServer(host: String,
                              port: Int,
                              deadline: Int = 30,
                              maxInboundMessageSize: Int = 1024 * 1024 * 4,
                              maxInboundMetadataSize: Int = 1024 * 8) {
    def endpoint: String = s"$host:$port"
  }

  // http/https endpoint
  final case class Endpoint(host: String, port: Int)
}
