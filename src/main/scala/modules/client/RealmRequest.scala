/*
 * Wraps a Play request together with the authenticated subject, exposing its identity, role and
 * client details and enforcing node access for admin subjects. newWrapper carries the subject over
 * whenever Play rebuilds the request with a new body.
 */
package modules.client

import commons.util.{AntPathMatcher, IPs}
import inet.ipaddr.HostName
import play.api.mvc.{Request, WrappedRequest}
import protocol.NodeException

final case class RealmRequest[A](subject: Subject, request: Request[A])
  extends WrappedRequest[A](request) {

  val matcher: AntPathMatcher = new AntPathMatcher

  def subjectId: String = this.subject.id

  def subjectRole: SubjectRole.Type = this.subject.role

  def isAdmin: Boolean = this.subjectRole == SubjectRole.Admin

  def isGlobalAdmin: Boolean = this.subjectRole == SubjectRole.Global

  def clientId: String = this.subject.clientId

  def clientName: String = this.subject.clientName

  def client: String = s"${this.subject.clientId}:${this.subject.clientName}@${this.subjectRole.toString}"

  def metadata: Map[String, String] = Map(
    "ip" -> this.request.remoteAddress
  )

  def allowNodes: Seq[String] = this.subject.allowNodes

  def blockNodes: Seq[String] = this.subject.blockNodes

  /**
   * Only subjects with the Admin role are restricted; all other roles return without checks. A
   * node passes if any allow entry matches it as a path pattern or its host as an IP, or if the
   * block list is non-empty and no block entry matches. With both lists empty, every node throws
   * NodeException.
   */
  def checkNodes(node: String): Unit = {
    if (this.subjectRole == SubjectRole.Admin) {
      val host = new HostName(node).getHost
      if (
        this.allowNodes.exists(it => this.matcher.apply(it, node)) ||
        this.allowNodes.exists(it => IPs.matches(host, it)) ||
        (this.blockNodes.nonEmpty &&
          !this.blockNodes.exists(it => this.matcher.apply(it, node) || IPs.matches(host, it)))
      ) {
        // accept
      } else
        throw new NodeException(node)
    }
  }

  def check(nodes: Seq[String]): Unit = {
    nodes.foreach(this.checkNodes)
  }

  override protected def newWrapper[B](newRequest: Request[B]): RealmRequest[B] =
    RealmRequest(this.subject, newRequest)

}
