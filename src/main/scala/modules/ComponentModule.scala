/*
 * Reads components from the database and publishes them to a namespace's Dapr server. Publishing
 * stamps the publish times and operator on the component row and appends a publication record in
 * one transaction, after calling ComponentClient to add or reset the component on the server. The
 * server call comes first, so a failed server call leaves the row as it was.
 * componentOf fetches one non-deleted component within a namespace, and ComponentModule binds the
 * directive.
 */
package modules

import modules.client._
import modules.server.ServerResultDirective
import org.apache.pekko.actor._
import play.api.inject.Module
import play.api.{Configuration, Environment}
import protocol.ComponentProtocol._
import protocol.NamespaceProtocol.DaprServer
import protocol.{ComponentNotFoundException, PublishAction}

import javax.inject._
import scala.concurrent.Future

/**
 * One instance per injector, so the table definitions and extension lookups below are set up once
 * and shared.
 */
@Singleton
//noinspection TypeAnnotation
class ComponentDirective @Inject()(implicit system: ActorSystem,
                                   namespaceDirective: NamespaceDirective,
                                   resultDirective: ServerResultDirective) {
  //---------------------------------------------------------------------------------------------------------------
  val jdbc = extensions.DBExtension(system)
  val db = jdbc.db
  /**
   * Importing profile.api supplies ===, += and transactionally for the queries below.
   */
  val profile = jdbc.profile

  import profile.api._
  import system.dispatcher
  import namespaceDirective.format

  /**
   * Built over the same db and profile, so the table queries use the configured database profile.
   */
  val componentTables = new ComponentTables(db, profile)
  val componentClient = ComponentClient(system)

  //---------------------------------------------------------------------------------------------------------------
  def publishComponent(namespace: String, id: String)
                      (implicit request: RealmRequest[_]): Future[Component] =
    for {
      // The namespace's Dapr server is resolved first, and a failed lookup fails the Future before
      // anything is written.
      server <- namespaceDirective.daprServerOf(namespace)
      result <- publishComponent(server, id)
    } yield result

  //---------------------------------------------------------------------------------------------------------------
  def publishComponent(server: DaprServer, id: String)
                      (implicit request: RealmRequest[_]): Future[Component] =
    for {
      result <- publishComponent(server, null, false)
    } yield result

  //---------------------------------------------------------------------------------------------------------------
  def publishComponent(server: DaprServer, component: Component, existInProxy: Boolean)
                      (implicit request: RealmRequest[_]): Future[Component] = {
    // lastPublishTime keeps the previous publish: with publishTime Some(100) and lastPublishTime
    // Some(50), the result has lastPublishTime Some(100) and publishTime set to the current time;
    // with publishTime None, the existing lastPublishTime is kept.
    val result = component.copy(
      published = true,
      publishTime = Some(System.currentTimeMillis()),
      lastPublishTime = component.publishTime.orElse(component.lastPublishTime),
      operator = request.client)

    for {
      // The same flag selects reset or add on the server, so the server call matches the action
      // stored in the publication record.
      _ <- if (existInProxy) componentClient.resetComponent(server, result)
      else componentClient.addComponent(server, result)

      // Only these four columns of the row with this id change, and the publication record is
      // inserted in the same transaction, so either both are saved or neither is. The record's
      // action is Reset when existInProxy is true and Add otherwise.
      _ <- db.run(componentTables.components.filter(_.id === component.id)
        .map(it => (it.publishTime, it.lastPublishTime, it.published, it.operator))
        .update((result.publishTime, result.lastPublishTime, result.published, result.operator))
        .flatMap(_ =>
          (componentTables.componentPublications +=
            ComponentTables.toComponentPublicationRecord(result,
              if (existInProxy) PublishAction.Reset else PublishAction.Add,
              request.metadata)(namespaceDirective.format, request)
            ).map(_ => ()))
        .transactionally
        )

    } yield result
  }

  //---------------------------------------------------------------------------------------------------------------
  def componentOf(namespace: String, id: String): Future[Component] =
    for {
      // take(1) with headOption yields None when no row matches the id, the namespace and deleted
      // = false.
      record <- db.run(componentTables.components.filter(_.id === id)
        .filter(_.namespace === namespace)
        .filter(_.deleted === false)
        .take(1)
        .result
        .headOption)

      // None becomes a failed Future with ComponentNotFoundException. The row is converted on the
      // system dispatcher using namespaceDirective.format.
      result <- if (record.isDefined) Future(ComponentTables.toComponent(record.get)(namespaceDirective.format))
      else Future.failed(new ComponentNotFoundException)

    } yield result
}

//noinspection TypeAnnotation
class ComponentModule extends Module {
  override def bindings(environment: Environment,
                        configuration: Configuration) =
    // eagerly() creates the directive at application start instead of on its first injection.
    Seq(
      bind[ComponentDirective].toSelf.eagerly())
}
