/*
 * Builds actions that first ask the server cache whether the server is initialized, then resolve
 * the session id to a Subject and wrap it in a RealmRequest. They then authorize that request by
 * path and namespace, and only after that run the block. Every failure along this chain, including
 * one thrown by the block itself, is turned into a serverResults failure result rather than a
 * failed future.
 */
package modules.client

import javax.inject._
import org.apache.pekko.actor.ActorSystem
import play.api.mvc._
import scala.concurrent._
import commons.util.Strings._
import modules.NamespaceDirective
import modules.server.{ServerCacheDirective, ServerResultDirective, ServerSettings}
import protocol.{AuthenticationException, AuthorizationException, IllegalNamespaceException, PilotUnInitializationException, SubjectNotFoundException}

/**
  * 用户认证、鉴权Action
  */
@Singleton
class RealmAction @Inject()(
      realmSettings: RealmSettings,
      realmService: RealmService,
      serverSettings: ServerSettings,
      serverResults: ServerResultDirective,
      serverCache: ServerCacheDirective,
      namespaceDirective: NamespaceDirective,
      defaultParser: BodyParsers.Default,
      system: ActorSystem)
      (implicit ec: ExecutionContext) extends ActionBuilder[RealmRequest, AnyContent] {

  override lazy val parser: BodyParsers.Default = defaultParser

  override protected def executionContext: ExecutionContext = ec

  private def isAdminPath(implicit request: RealmRequest[_]): Boolean = {
    request.path.startsWith(serverSettings.adminBasePath)
  }

  private def isGlobalPath(implicit request: RealmRequest[_]): Boolean = {
    request.path.startsWith(serverSettings.globalBasePath)
  }

  /**
   * A missing or empty session id fails at once with AuthenticationException, without consulting
   * realmService.
   */
  def authenticate[A](request: Request[A]): Future[Subject] = {
    request.session.get(realmSettings.sessionId) match {
      case Some(id) if nonEmpty(id) => realmService.checkSubject(id)
      case _ => Future.failed(new AuthenticationException())
    }
  }

  /**
   * Global admins are refused on admin paths and everyone else on global paths; a global admin
   * anywhere else passes. Other users pass unless they give a namespace query parameter that
   * namespaceOf cannot resolve, which fails as IllegalNamespaceException.
   */
  def authorize[A](implicit request: RealmRequest[A]): Future[RealmRequest[A]] = {
    if (isAdminPath && request.isGlobalAdmin) Future.failed(new AuthorizationException())
    else if (isGlobalPath && !request.isGlobalAdmin) Future.failed(new AuthorizationException())
    else if (request.isGlobalAdmin) Future.successful(request)
    else {
      val namespace = request.getQueryString("namespace")
      if (nonEmpty(namespace)) {
        namespaceDirective.namespaceOf(namespace.get, Some(false))(namespaceDirective.format, request)
          .map(_ => request) recoverWith {
          case _ => Future.failed(new IllegalNamespaceException(namespace.get))
        }
      } else Future.successful(request)
    }
  }

  override def invokeBlock[A](request: Request[A], block: (RealmRequest[A]) => Future[Result]): Future[Result] = {
    def unauthenticatedAction(e: Throwable) = Future.successful(serverResults.failure(e)) //内部调用功能相关的异常定义
    def unauthorizedAction(e: Throwable, req: RealmRequest[A]) = Future.successful(serverResults.failure(e)) // 内部调用功能相关的异常定义
    def authorizedAction(subject: Subject, request: Request[A]) = {
      val req: RealmRequest[A] = new RealmRequest[A](subject, request)
      (for {
        _ <- authorize(req)
        result <- block(req)
      } yield result) recoverWith {
        // 找不到用户主题, 按未认证处理
        case _: SubjectNotFoundException => unauthenticatedAction(new AuthenticationException())
        case e: Throwable => unauthorizedAction(e, req)
      }
    }
    // 检查Server是否已经成功初始化
    serverCache.isServerInitialized flatMap { inited =>
      if (inited) {
        (for {
          subject <- authenticate(request)
          result <- authorizedAction(subject, request)
        } yield result) recoverWith {
          // This is reached mainly by authenticate failures, since authorizedAction already
          // recovers its own; e.g. a session without an id yields the AuthenticationException
          // failure.
          case _: SubjectNotFoundException => unauthenticatedAction(new AuthenticationException())
          case e: Throwable => unauthenticatedAction(e)
        }
      } else {
        // Until initialization completes, every request gets this failure before any session check
        // is made.
        unauthenticatedAction(new PilotUnInitializationException())
      }
    }
  }

}
