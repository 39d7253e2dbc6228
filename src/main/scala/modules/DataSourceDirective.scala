/*
 * Publishes stored data sources to a namespace's proxy server and looks them up in the database. A
 * publish resolves the namespace to its proxy, loads the data source and asks the proxy whether it
 * already holds it. It then publishes any referenced upstream, sends the proxy either a reset or
 * an add, and finally records the publication in one database transaction. Every step is
 * chained as a future, so a failure at any step stops the later ones.
 */
package modules

import commons.util.Strings
import extensions.DBExtension
import javax.inject.{Inject, Singleton}
import modules.DataSourceTables.{toDataSource, toDataSourcePublicationRecord}
import modules.client.RealmRequest
import modules.server.ServerResultDirective
import org.apache.pekko.actor.ActorSystem
import protocol.DataSourceNotFoundException
import protocol.DataSourceProtocol._
import protocol.NamespaceProtocol.ProxyServer
import protocol.PublishAction.{Add, Reset}

import scala.concurrent.Future

@Singleton
class DataSourceDirective @Inject()(implicit system: ActorSystem,
                                    upstreamDirective: UpstreamDirective,
                                    namespaceDirective: NamespaceDirective,
                                    resultDirective: ServerResultDirective) {
  val jdbc: DBExtension = DBExtension(system)
  val db = jdbc.db
  val profile = jdbc.profile

  import profile.api._

  val dataSourceTables: DataSourceTables = new DataSourceTables(db, profile)

  import dataSourceTables.{dataSourcePublications, dataSources}

  val dataSourceClient = DataSourceClient(system)

  import system.dispatcher

  def publishDataSource(namespace: String, id: String)
                       (implicit request: RealmRequest[_]): Future[DataSource] = {
    for {
      proxy <- namespaceDirective.proxyServerOf(namespace)
      result <- publishDataSource(proxy, id)
    } yield result
  }

  def publishDataSource(server: ProxyServer, id: String)
                       (implicit request: RealmRequest[_]): Future[DataSource] = {
    for {
      (dataSource, existInProxy) <- checkDataSource(server, id)
      result <- publishDataSource(server, dataSource, existInProxy)
    } yield result
  }

  def publishDataSource(server: ProxyServer, dataSource: DataSource, existInProxy: Boolean)
                       (implicit request: RealmRequest[_]): Future[DataSource] = {
    // The old publishTime moves into lastPublishTime, falling back to the earlier lastPublishTime:
    // publishTime Some(100) gives lastPublishTime Some(100), while None keeps the previous value.
    val result = dataSource.copy(
      published = true,
      publishTime = Some(System.currentTimeMillis),
      lastPublishTime = dataSource.publishTime.orElse(dataSource.lastPublishTime),
      operator = request.client
    )
    // The row update and the publication record are only described here and run together when
    // db.run executes them; the record is marked Reset when the proxy already holds the data
    // source, else Add.
    val actions = for {
      _ <- dataSources.filter(_.id === dataSource.id)
        .map(it => (it.publishTime, it.lastPublishTime, it.published, it.operator))
        .update(result.publishTime, result.lastPublishTime, result.published, result.operator)
      _ <- dataSourcePublications += toDataSourcePublicationRecord(result,
        if (existInProxy) Reset else Add,
        request.metadata
      )(namespaceDirective.format, request)
    } yield {}
    for {
      // the referenced upstream is published before the data source itself
      _ <- result.sourceOptions match {
        // Only an HTTP source with a non-empty upstream id publishes an upstream, which guards the
        // .get; every other source goes straight to the database step.
        case HttpSource(_, upstreamId, _, _) if Strings.nonEmpty(upstreamId) =>
          upstreamDirective.publishUpstream(server, upstreamId.get)
        case _ => Future.unit
      }
      // The proxy receives the data source before the transaction runs, so the publication is
      // stored only once the proxy holds it.
      _ <- if (existInProxy) {
        dataSourceClient.resetDataSource(server, result)(system.dispatcher, namespaceDirective.format)
      } else {
        dataSourceClient.addDataSource(server, result)(system.dispatcher, namespaceDirective.format)
      }
      _ <- db.run(actions.transactionally)
    } yield result
  }

  def checkDataSource(server: ProxyServer, id: String): Future[(DataSource, Boolean)] = {
    for {
      dataSource <- dataSourceOf(server.namespace, id)
      existInProxy <- dataSourceClient.existDataSource(server, dataSource.id)
    } yield (dataSource, existInProxy)
  }

  /**
   * For an already loaded data source, this skips the database lookup and only asks the proxy.
   */
  def checkDataSource(server: ProxyServer, dataSource: DataSource): Future[(DataSource, Boolean)] = {
    for {
      existInProxy <- dataSourceClient.existDataSource(server, dataSource.id)
    } yield (dataSource, existInProxy)
  }

  /**
   * Only non-deleted rows matching both id and namespace count; no match yields a failed future
   * with DataSourceNotFoundException rather than an empty result.
   */
  def dataSourceOf(namespace: String, id: String): Future[DataSource] = {
    for {
      record <- db.run(
        dataSources
          .filter(it => it.id === id)
          .filter(it => it.namespace === namespace)
          .filter(it => it.deleted === false)
          .take(1).result.headOption
      )
      result <- {
        if (record.isDefined) {
          Future(toDataSource(record.get)(namespaceDirective.format))
        } else {
          Future.failed(new DataSourceNotFoundException())
        }
      }
    } yield result
  }

}
