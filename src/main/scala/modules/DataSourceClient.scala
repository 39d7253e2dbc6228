/*
 * Turns data source operations into requests on the proxy gRPC service, using the client that
 * ProxyGrpcClient gives for each proxy server, and returns the response futures unchanged or
 * reduced.
 */
package modules

import beldelin.proxy.v1._
import org.apache.pekko.actor.{ExtendedActorSystem, Extension, ExtensionId, ExtensionIdProvider}
import org.json4s.Formats
import protocol.DataSourceProtocol.DataSource
import protocol.NamespaceProtocol.ProxyServer

import scala.concurrent.{ExecutionContext, Future}

object DataSourceClient extends ExtensionId[DataSourceClient] with ExtensionIdProvider {
  override def lookup: ExtensionId[DataSourceClient] = DataSourceClient

  override def createExtension(system: ExtendedActorSystem): DataSourceClient = new DataSourceClient(system)
}

class DataSourceClient(system: ExtendedActorSystem) extends Extension {

  /**
   * Obtained once when this extension is created, so every call here goes through the same
   * instance.
   */
  val proxyClient: ProxyGrpcClient = ProxyGrpcClient(system)

  def addDataSource(proxy: ProxyServer, dataSource: DataSource)
                   (implicit ec: ExecutionContext, formats: Formats): Future[AddDataSourceResponse] = {
    // Add and reset send the same converted data source and differ only in the RPC they call.
    val request = AddDataSourceRequest(Some(ProxyUtils.toProxyDataSource(dataSource)))
    proxyClient.clientOf(proxy).addDataSource(request)
  }

  def resetDataSource(proxy: ProxyServer, dataSource: DataSource)
                     (implicit ec: ExecutionContext, formats: Formats): Future[ResetDataSourceResponse] = {
    val request = ResetDataSourceRequest(Some(ProxyUtils.toProxyDataSource(dataSource)))
    proxyClient.clientOf(proxy).resetDataSource(request)
  }

  def existDataSource(proxy: ProxyServer, id: String)
                     (implicit ec: ExecutionContext): Future[Boolean] = {
    // True when the response carries a result, false when it is empty; a failed call fails the
    // future instead of giving false.
    proxyClient.clientOf(proxy)
      .getDataSource(GetDataSourceRequest(id))
      .map(result => result.result.nonEmpty)
  }

  def deleteDataSource(proxy: ProxyServer, id: String)
                      (implicit ec: ExecutionContext): Future[Unit] = {
     // The response is discarded, so callers learn only whether the future succeeds or fails.
     proxyClient.clientOf(proxy)
      .deleteDataSource(DeleteDataSourceRequest(id))
      .map(_ => ())
  }

}
