/*
 * Converts configuration entities between the proxy's beldelin.proxy.v1 messages and this module's
 * protocol models, with one inbound and one outbound function per entity. The inbound functions
 * take the namespace and operator from the caller, always mark the result as published, and set
 * publishTime to the message's modifyTime. They also turn empty strings into None. The outbound
 * functions do the reverse: they write None as an empty string, drop disabled plugins, serialise
 * each remaining plugin with its own toJson, and flatten labels into a map. All functions are
 * stateless and can be called in any order, but a round trip is lossy, because labels, disabled
 * plugins and some node fields do not survive it.
 */
package modules

import commons.KeyValue
import commons.util.Strings
import org.json4s.Formats
import org.json4s.jackson.Serialization.read
import protocol.ComponentProtocol.Component
import protocol.ConsumerGroupProtocol.ConsumerGroup
import protocol.ConsumerProtocol.Consumer
import protocol.DataSourceProtocol.DataSource
import protocol.DiscoveryProtocol.Discovery
import protocol.PluginProtocol.Plugin
import protocol.PluginProtocol
import protocol.PolicyProtocol.Policy
import protocol.ServiceProtocol.ServiceRequest
import protocol.ServiceProtocol.{Service, ServiceRedirect, ServiceRewrite}
import protocol.SslProtocol.Ssl
import protocol.UpstreamProtocol.{Upstream, Endpoint => UpstreamEndpoint}
import protocol.UpstreamProtocol.{ActivenessProbe, LivenessProbe}

/**
 * Every function is a pure mapping; those that read or write plugin, option or probe JSON need an
 * implicit json4s Formats in scope.
 */
object ProxyUtils {
  /**
   * Labels are not read from the message, so the returned group keeps the model's default labels.
   * Plugins that share a name collapse to the last one in toPluginMap.
   */
  def toConsumerGroup(namespace: String, operator: String, consumerGroup: beldelin.proxy.v1.ConsumerGroup)(implicit formats:Formats):ConsumerGroup = {
    ConsumerGroup(
      id = consumerGroup.id,
      namespace = namespace,
      name = consumerGroup.name,
      plugins = toPluginMap(consumerGroup.plugins),
      createTime = consumerGroup.createTime,
      modifyTime = consumerGroup.modifyTime,
      published = true,
      publishTime = Some(consumerGroup.modifyTime),
      operator = operator
    )
  }

  /**
   * Only enabled plugins are sent, so a group converted out and back in has lost its disabled
   * plugins. Labels with a repeated key keep only the last value in the map.
   */
  def toProxyConsumerGroup(consumerGroup: ConsumerGroup)(implicit formats:Formats):beldelin.proxy.v1.ConsumerGroup = {
    beldelin.proxy.v1.ConsumerGroup(
      consumerGroup.id,
      consumerGroup.name,
      consumerGroup.plugins.values.filterNot(_.disabled).map(it => beldelin.proxy.v1.Plugin(it.name,it.toJson)).toSeq,
      consumerGroup.labels.map(it => it.key -> it.value).toMap,
      consumerGroup.createTime,
      consumerGroup.modifyTime
    )
  }

  /**
   * The consumer group comes back from the message's consumer_group, None when it is empty.
   */
  def toConsumer(namespace: String,operator: String, consumer: beldelin.proxy.v1.Consumer)(implicit formats:Formats):Consumer = {
    Consumer(
      id = consumer.id,
      namespace = namespace,
      name = consumer.name,
      consumerGroup = Option(consumer.consumerGroup).filter(Strings.nonEmpty),
      plugins = toPluginMap(consumer.plugins),
      createTime = consumer.createTime,
      modifyTime = consumer.modifyTime,
      published = true,
      publishTime = Some(consumer.modifyTime),
      operator = operator
    )
  }

  /**
   * A consumer without a group is sent with an empty string in the third positional field.
   */
  def toProxyConsumer(consumer: Consumer)(implicit formats:Formats):beldelin.proxy.v1.Consumer = {
    beldelin.proxy.v1.Consumer(
      consumer.id,
      consumer.name,
      consumer.consumerGroup.getOrElse(""),
      consumer.plugins.values.filterNot(_.disabled).map(it => beldelin.proxy.v1.Plugin(it.name,it.toJson)).toSeq,
      consumer.labels.map(it => it.key -> it.value).toMap,
      consumer.createTime,
      consumer.modifyTime
    )
  }

  /**
   * Same mapping as toConsumerGroup but for policies; namespace and operator come from the caller,
   * not the message.
   */
  def toPolicy(namespace: String, operator: String, policy: beldelin.proxy.v1.Policy)(implicit formats:Formats):Policy = {
    Policy(
      id = policy.id,
      namespace = namespace,
      name = policy.name,
      plugins = toPluginMap(policy.plugins),
      createTime = policy.createTime,
      modifyTime = policy.modifyTime,
      published = true,
      publishTime = Some(policy.modifyTime),
      operator = operator
    )
  }

  /**
   * Disabled plugins are filtered out before sending, so the proxy only ever sees the enabled
   * subset of the policy's plugin map.
   */
  def toProxyPolicy(policy: Policy)(implicit formats:Formats):beldelin.proxy.v1.Policy = {
    beldelin.proxy.v1.Policy(
      policy.id,
      policy.name,
      policy.plugins.values.filterNot(_.disabled).map(it => beldelin.proxy.v1.Plugin(it.name, it.toJson)).toSeq,
      policy.labels.map(it => it.key -> it.value).toMap,
      policy.createTime,
      policy.modifyTime
    )
  }

  /**
   * Each optional identifier (upstream, pipeline, policy, request-id header) is None when the
   * proxy sent an empty string. upstreamName is always None because only the id is copied, and
   * group and labels are not read.
   */
  def toService(namespace: String, operator: String, service: beldelin.proxy.v1.Service)(implicit formats:Formats):Service = {
    Service(
      id = service.id,
      namespace = namespace,
      name = service.name,
      sslPort = service.sslPort,
      sslPreferred = service.sslPreferred,
      priority = service.priority,
      protocols = service.protocols,
      hosts = service.hosts,
      paths = service.paths,
      methods = service.methods,
      upstreamId = Option(service.upstreamId).filter(Strings.nonEmpty),
      upstreamName = None,
      pipelineId = Option(service.pipelineId).filter(Strings.nonEmpty),
      policyId  = Option(service.policyId).filter(Strings.nonEmpty),
      enableWebSocket = service.enableWebSocket,
      enableTracing = service.enableTracing,
      enableMetrics = service.enableMetrics,
      enableLog = service.enableLog,
      requestIdTrusted = service.requestIdTrusted,
      requestIdRespond = service.requestIdRespond,
      requestIdHeader = Option(service.requestIdHeader).filter(Strings.nonEmpty),
      requestOptions = service.requestOptions.map { it =>
        // Fields are passed positionally, so their order must match ServiceRequest's constructor;
        // reordering either side would silently swap values of the same type.
        ServiceRequest(
          it.maxContentLength,
          it.ensureContentLength,
          it.expectTimeout,
          it.expectMultipart,
          it.forwardTrusted,
          it.forwardHeaders,
          it.retries,
          it.timeout
        )
      },
      redirectOptions = service.redirectOptions.map { it => ServiceRedirect(it.replacements)},
      rewriteOptions = service.rewriteOptions.map { it =>
        // Rewrite headers arrive as a map and become a KeyValue sequence whose order follows the
        // map's iteration order.
        ServiceRewrite(
          it.path,
          it.paths,
          it.host,
          it.hosts,
          it.headers.map(kv => KeyValue(kv._1,kv._2)).toSeq)
      },
      plugins = toPluginMap(service.plugins),
      published = true,
      publishTime = Some(service.modifyTime),
      operator = operator,
      createTime = service.createTime,
      modifyTime = service.modifyTime
    )
  }

  /**
   * Group and namespace are the third and fourth positional arguments, ahead of the named ones. A
   * missing or blank group, policy, upstream, pipeline or request-id header is sent as an empty
   * string.
   */
  def toProxyService(service: Service)(implicit formats:Formats):beldelin.proxy.v1.Service = {
    beldelin.proxy.v1.Service(
      service.id,
      service.name,
      service.group.filter(Strings.nonEmpty).getOrElse(""),
      service.namespace,
      priority = service.priority,
      sslPort = service.sslPort,
      sslPreferred = service.sslPreferred,
      enableWebSocket = service.enableWebSocket,
      enableTracing = service.enableTracing,
      enableMetrics = service.enableMetrics,
      enableLog = service.enableLog,
      requestIdTrusted = service.requestIdTrusted,
      requestIdRespond = service.requestIdRespond,
      requestIdHeader = service.requestIdHeader.filter(Strings.nonEmpty).getOrElse(""),
      protocols = service.protocols,
      hosts = service.hosts,
      paths = service.paths,
      methods = service.methods,
      policyId = service.policyId.filter(Strings.nonEmpty).getOrElse(""),
      upstreamId = service.upstreamId.filter(Strings.nonEmpty).getOrElse(""),
      pipelineId = service.pipelineId.filter(Strings.nonEmpty).getOrElse(""),
      requestOptions = service.requestOptions.map { it =>
        // Positional like ServiceRequest in toService, so both argument lists must keep the same
        // field order.
        beldelin.proxy.v1.Service.RequestOptions(
          it.maxContentLength,
          it.ensureContentLength,
          it.expectTimeout,
          it.expectMultipart,
          it.forwardTrusted,
          it.forwardHeaders,
          it.retries,
          it.timeout
        )
      },
      redirectOptions = service.redirectOptions.map { it => beldelin.proxy.v1.Service.RedirectOptions(it.replacements)},
      rewriteOptions = service.rewriteOptions.map { it =>
        // Turning the KeyValue sequence into a map keeps only the last value for a repeated header
        // name; for example, X-A=1 followed by X-A=2 is sent as X-A=2.
        beldelin.proxy.v1.Service.RewriteOptions(
          it.path,
          it.paths,
          it.host,
          it.hosts,
          it.headers.map(it => it.key -> it.value).toMap
        )
      },
      plugins = service.plugins.values.filterNot(_.disabled).map(it => beldelin.proxy.v1.Plugin(it.name, it.toJson)).toSeq,
      labels = service.labels.map(it => it.key -> it.value).toMap,
      createTime = service.createTime,
      modifyTime = service.modifyTime
    )
  }

  /**
   * notBefore and notAfter are always -1 here rather than read from the certificate. A blank CA
   * becomes None, while key and cert are copied as given.
   */
  def toSsl(namespace: String, operator: String, ssl: beldelin.proxy.v1.Ssl)(implicit formats:Formats):Ssl = {
    Ssl(
      id = ssl.id,
      namespace = namespace,
      name = ssl.name,
      ca = Option(ssl.ca).filter(Strings.nonEmpty),
      key = ssl.key,
      cert = ssl.cert,
      snis = ssl.snis,
      notBefore = -1L,
      notAfter = -1L,
      published = true,
      publishTime = Some(ssl.modifyTime),
      createTime = ssl.createTime,
      modifyTime = ssl.modifyTime,
      operator = operator
    )
  }

  /**
   * The only outbound converter without an implicit Formats, since no JSON is written; a missing
   * or blank CA is sent as an empty string.
   */
  def toProxySsl(ssl: Ssl):beldelin.proxy.v1.Ssl = {
    beldelin.proxy.v1.Ssl(
      ssl.id,
      ssl.name,
      ssl.ca.filter(Strings.nonEmpty).getOrElse(""),
      ssl.key,
      ssl.cert,
      ssl.snis,
      ssl.labels.map(it => it.key -> it.value).toMap,
      ssl.createTime,
      ssl.modifyTime
    )
  }

  /**
   * Probe fields are JSON strings parsed with json4s read, so a non-empty but malformed or
   * mismatched probe makes the whole conversion throw; blank probes become None. Node warmup and
   * startup are not copied here, unlike in refreshUpstreamEndpoints.
   */
  def toUpstream(namespace: String, operator: String, upstream: beldelin.proxy.v1.Upstream)(implicit formats:Formats):Upstream = {
    Upstream(
      id = upstream.id,
      namespace = namespace,
      name = upstream.name,
      `type` = upstream.`type`,
      protocol = toUpstreamProtocol(upstream.protocol),
      nodes = upstream.nodes.map(it => UpstreamEndpoint(
        host = it.host,
        port = it.port,
        weight = it.weight,
        down = it.down,
        backup = it.backup,
        id = it.id
      )),
      retries = upstream.retries,
      timeout = upstream.timeout,
      idleTimeout = upstream.idleTimeout,
      connectTimeout = upstream.connectTimeout,
      discoveryId = Option(upstream.discoveryId).filter(Strings.nonEmpty),
      discoveryName = None,
      discoveryService = Option(upstream.discoveryService).filter(Strings.nonEmpty),
      livenessProbe = Option(upstream.livenessProbe).filter(Strings.nonEmpty).map(it => read[LivenessProbe](it)),
      activenessProbe = Option(upstream.activenessProbe).filter(Strings.nonEmpty).map(it => read[ActivenessProbe](it)),
      createTime = upstream.createTime,
      modifyTime = upstream.modifyTime,
      published = true,
      publishTime = Some(upstream.modifyTime),
      operator = operator
    )
  }

  /**
   * Probes are serialised back to JSON, with None written as an empty string. discoveryId and
   * discoveryService are not filtered for blanks, so Some("") is sent unchanged, and warmup and
   * startup are left out of the outgoing endpoints.
   */
  def toProxyUpstream(upstream: Upstream)(implicit formats:Formats):beldelin.proxy.v1.Upstream = {
    beldelin.proxy.v1.Upstream(
      id = upstream.id,
      name = upstream.name,
      `type` = upstream.`type`,
      protocol = toProxyUpstreamProtocol(upstream.protocol),
      retries = upstream.retries,
      timeout = upstream.timeout,
      idleTimeout = upstream.idleTimeout,
      connectTimeout = upstream.connectTimeout,
      discoveryId = upstream.discoveryId.getOrElse(""),
      discoveryService = upstream.discoveryService.getOrElse(""),
      nodes = upstream.nodes.map(it => beldelin.proxy.v1.Upstream.Endpoint(
        id = it.id,
        host = it.host,
        port = it.port,
        weight = it.weight,
        down = it.down,
        backup = it.backup
      )),
      livenessProbe = upstream.livenessProbe.map(it => org.json4s.jackson.Serialization.write(it)).getOrElse(""),
      activenessProbe = upstream.activenessProbe.map(it => org.json4s.jackson.Serialization.write(it)).getOrElse(""),
      labels = upstream.labels.map(it => it.key -> it.value).toMap,
      createTime = upstream.createTime,
      modifyTime = upstream.modifyTime
    )
  }
  /**
   * Keeps every other field of the stored upstream and takes only the node list from the proxy
   * message. For example, a proxy warmup of 0 becomes None and 30 becomes Some(30).
   */
  def refreshUpstreamEndpoints(proxyUpstream: beldelin.proxy.v1.Upstream, upstream: Upstream):Upstream = {
    // Replaces the nodes with the proxy's; non-positive warmup/startup count as unset
    upstream.copy(
      nodes = proxyUpstream.nodes.map(it => UpstreamEndpoint(
        host = it.host,
        port = it.port,
        weight = it.weight,
        down = it.down,
        backup = it.backup,
        warmup = Some(it.warmup).filter(_ > 0),
        startup = Some(it.startup).filter(_ > 0),
        id = it.id
      ))
    )
  }

  /**
   * Only HTTPS, H2C and H2 get their own string; every other enum value, including HTTP and
   * unrecognised values, maps to "http".
   */
  private def toUpstreamProtocol(protocol: beldelin.proxy.v1.Upstream.Protocol):String = {
    protocol match {
      case beldelin.proxy.v1.Upstream.Protocol.HTTPS => "https"
      case beldelin.proxy.v1.Upstream.Protocol.H2C => "h2c"
      case beldelin.proxy.v1.Upstream.Protocol.H2 => "h2"
      case _ => "http"
    }
  }
  /**
   * Matching ignores case, so "H2C" and "h2c" both give H2C, while any other string such as "grpc"
   * falls through to HTTP. Together with toUpstreamProtocol, only the four known protocols
   * round-trip exactly.
   */
  private def toProxyUpstreamProtocol(protocol: String):beldelin.proxy.v1.Upstream.Protocol.Recognized = {
    if(protocol.equalsIgnoreCase("h2")){
      beldelin.proxy.v1.Upstream.Protocol.H2
    }else if(protocol.equalsIgnoreCase("h2c")){
      beldelin.proxy.v1.Upstream.Protocol.H2C
    }else if(protocol.equalsIgnoreCase("https")){
      beldelin.proxy.v1.Upstream.Protocol.HTTPS
    }else{
      beldelin.proxy.v1.Upstream.Protocol.HTTP
    }
  }

  /**
   * The options JSON is parsed by DiscoveryOptions.fromJson, which receives the driver type along
   * with it; labels are not read from the message.
   */
  def toDiscovery(namespace: String, operator: String, discovery: beldelin.proxy.v1.Discovery)(implicit formats:Formats):Discovery = {
    Discovery(
      id = discovery.id,
      namespace = namespace,
      name = discovery.name,
      services = discovery.services,
      driverType = discovery.driverType,
      driverOptions = protocol.DiscoveryProtocol.DiscoveryOptions.fromJson(discovery.driverType, discovery.driverOptions),
      createTime = discovery.createTime,
      modifyTime = discovery.modifyTime,
      published = true,
      publishTime = Some(discovery.modifyTime),
      operator = operator
    )
  }

  /**
   * Unlike the other outbound converters, no labels are sent for discoveries; driver options go
   * out through their own toJson.
   */
  def toProxyDiscovery(discovery: Discovery)(implicit formats:Formats):beldelin.proxy.v1.Discovery = {
    beldelin.proxy.v1.Discovery(
      id = discovery.id,
      name = discovery.name,
      driverType = discovery.driverType,
      driverOptions = discovery.driverOptions.toJson,
      services = discovery.services,
      createTime = discovery.createTime,
      modifyTime = discovery.modifyTime
    )
  }

  /**
   * Data sources only have an outbound conversion here, and their source options are serialised
   * with their own toJson.
   */
  def toProxyDataSource(datasource:DataSource)(implicit formats:Formats):beldelin.proxy.v1.DataSource = {
    beldelin.proxy.v1.DataSource(
      id = datasource.id,
      name = datasource.name,
      sourceType = datasource.sourceType,
      sourceOptions = datasource.sourceOptions.toJson,
      createTime = datasource.createTime,
      modifyTime = datasource.modifyTime
    )
  }

  /**
   * Components go to the Dapr sidecar rather than the proxy: the type string is sent as is, and
   * the options, written with their own toJson, are the metadata. Version, init timeout and
   * ignore errors have no field in the model and keep the message's defaults.
   */
  def toDaprComponent(component: Component)(implicit formats:Formats):beldelin.dapr.v1.Component = {
    beldelin.dapr.v1.Component(
      id = component.id,
      name = component.name,
      `type` = component.componentType,
      metadata = component.componentOptions.toJson,
      createTime = component.createTime,
      modifyTime = component.modifyTime
    )
  }

  // Parses the plugins' JSON configs and keys the results by plugin name
  private def toPluginMap(plugins:Seq[beldelin.proxy.v1.Plugin])(implicit formats:Formats):Map[String,Plugin] = {
    // Building a name-to-config map first means plugins with a duplicate name keep only the last
    // config; for example, two entries named a with configs X then Y leave a -> Y.
    val jsonMap = plugins.foldLeft(Map[String,String]())((a,it) => {
      a + (it.name -> it.config)
    })
    // The parsed plugins are keyed again by the name each parsed Plugin reports, so the result's
    // keys come from the parse rather than directly from jsonMap.
    PluginProtocol.Plugin.fromJsonStringMap(jsonMap, false).foldLeft(Map[String,Plugin]())((a,it) => {
      a + (it.name -> it)
    })
  }
}
