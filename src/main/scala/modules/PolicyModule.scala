/*
 * Looks up policies in the database by namespace and id, checks whether a namespace's proxy server
 * already holds them, and publishes them. Publishing pushes the policy to the proxy as an add or a
 * reset, then runs a transaction that marks the row published and appends a publication record. The publishPolicy overloads chain from namespace to proxy to policy, each step waiting on
 * the one before it. Deletion is guarded by a check that no live service still refers to the
 * policy.
 */
package modules

import extensions.DBExtension
import modules.client.RealmRequest
import modules.server.ServerResultDirective
import org.apache.pekko.actor.ActorSystem
import protocol.NamespaceProtocol.ProxyServer
import protocol.PolicyProtocol.Policy
import protocol.{PolicyInUsedByServiceException, PolicyNotFoundException, PublishAction}
import play.api.{Configuration, Environment}
import play.api.inject.{Binding, Module}
import slick.jdbc.JdbcProfile

import javax.inject.{Inject, Singleton}
import scala.concurrent.Future

@Singleton
class PolicyDirective @Inject()(
  implicit system: ActorSystem,
  namespaceDirective: NamespaceDirective,
  resultDirective: ServerResultDirective) {

  import system.dispatcher
  import namespaceDirective.format

  val jdbc: DBExtension = DBExtension(system)
  val db: JdbcProfile#Backend#Database = jdbc.db
  val profile: JdbcProfile = jdbc.profile
  import profile.api._

  val policyClient: PolicyClient = PolicyClient(system)
  val policyTables: PolicyTables = new PolicyTables(db, profile)
  val serviceTables: ServiceTables = new ServiceTables(db, profile)
  import serviceTables.services
  import policyTables.{policies, policyPublications}

  import resultDirective._

  /**
   * Resolves the namespace's proxy server first, so a failed lookup fails the result before any
   * policy is read.
   */
  def publishPolicy(namespace: String, id: String)
    (implicit request: RealmRequest[_]): Future[Policy] = {
    for {
      proxy <- namespaceDirective.proxyServerOf(namespace)
      result <- publishPolicy(proxy, id)
    } yield result
  }

  def publishPolicy(proxy: ProxyServer, id: String)
    (implicit request: RealmRequest[_]): Future[Policy] = {
    for {
      (policy, existInProxy) <- checkPolicy(proxy, id)
      result <- publishPolicy(proxy, policy, existInProxy)
    } yield result
  }

  def publishPolicy(
    proxy: ProxyServer,
    policy: Policy,
    existInProxy: Boolean)
    (implicit request: RealmRequest[_]): Future[Policy] = {
    // Example: a policy with publishTime Some(100) gets lastPublishTime Some(100) and publishTime
    // now; with publishTime None, its old lastPublishTime is kept.
    val result = policy.copy(
      published = true,
      publishTime = Some(System.currentTimeMillis),
      lastPublishTime = policy.publishTime.orElse(policy.lastPublishTime),
      operator = request.client
    )
    val actions = for {
      _ <- policies
        .filter(_.id === result.id)
        .map(it => (it.publishTime, it.lastPublishTime, it.published, it.operator))
        .update(result.publishTime, result.lastPublishTime, result.published, result.operator)
      // The action is Reset when the proxy already holds the policy and Add otherwise, matching
      // the client call made below.
      _ <- policyPublications += PolicyTables.toPolicyPublicationRecord(
        result,
        if (existInProxy) PublishAction.Reset else PublishAction.Add,
        request.metadata
      )
    } yield ()
    // The proxy is called before the transaction, so a failed proxy call leaves the row as it was
    // and writes no publication record.
    for {
      _ <- if (existInProxy) policyClient.resetPolicy(proxy, result)
      else policyClient.addPolicy(proxy, result)
      _ <- db.run(actions.transactionally)
    } yield result
  }

  def checkPolicy(proxy: ProxyServer, id: String): Future[(Policy, Boolean)] = {
    for {
      policy <- policyOf(proxy.namespace, id)
      existInProxy <- policyClient.existPolicy(proxy, policy.id)
    } yield (policy, existInProxy)
  }

  def checkPolicy(proxy: ProxyServer, policy: Policy): Future[(Policy, Boolean)] = {
    for {
      existInProxy <- policyClient.existPolicy(proxy, policy.id)
    } yield (policy, existInProxy)
  }

  /**
   * Matches only non-deleted rows and takes the first one, failing with PolicyNotFoundException
   * when none match, where policyOpt yields None instead.
   */
  def policyOf(namespace: String, id: String): Future[Policy] = {
    val query = policies
      .filter(_.id === id)
      .filter(_.namespace === namespace)
      .filter(_.deleted === false)

    for {
      record <- db.run(query.take(1).result.headOption)
      result <- if (record.isDefined) Future(PolicyTables.toPolicy(record.get))
      else Future.failed(new PolicyNotFoundException)
    } yield result
  }

  def policyOpt(namespace: String, id: String): Future[Option[Policy]] = {
    val query = policies
      .filter(_.id === id)
      .filter(_.namespace === namespace)
      .filter(_.deleted === false)

    for {
      record <- db.run(query.take(1).result.headOption)
    } yield record.map(PolicyTables.toPolicy)
  }

  /**
   * Fails with PolicyInUsedByServiceException carrying the policy name when any non-deleted
   * service in the same namespace has this policy's id as its policyId, and succeeds otherwise.
   */
  def preDeletePolicy(policy: Policy): Future[Unit] = {
    for {
      usedByService <- db.run(
        services
          .filter(_.namespace === policy.namespace)
          .filter(_.policyId === policy.id)
          .filter(_.deleted === false).exists.result
      )
      _ <- if (usedByService) Future.failed(new PolicyInUsedByServiceException(policy.name))
      else Future.unit
    } yield ()
  }
}

class PolicyModule extends Module {
  override def bindings(environment: Environment,
    configuration: Configuration): Seq[Binding[PolicyDirective]] = {
    // Eager binding builds the directive, with its tables and client, when the application starts.
    Seq(
      bind[PolicyDirective].toSelf.eagerly()
    )
  }
}
