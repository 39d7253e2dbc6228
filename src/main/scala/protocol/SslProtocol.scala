/*
 * Defines immutable records for a certificate entry and for a publication of it. A publication
 * points back to its entry through sslId and holds its own copies of the key, cert, ca, snis and
 * labels, so later changes to the entry do not alter existing publications.
 */
package protocol

import commons.KeyValue
import commons.util.UUIDs

object SslProtocol {

  /**
   * Each default is evaluated on every construction: leaving out id draws a fresh UUIDs.uuid32(),
   * and createTime and modifyTime read the clock separately, so they can differ by a millisecond.
   * Deletion only sets a flag. copy() keeps the old modifyTime unless a new one is passed.
   */
  final case class Ssl(id: String = UUIDs.uuid32(),
                       namespace: String,
                       name: String,
                       desc: Option[String] = None,
                       group: Option[String] = None,
                       groupName: Option[String] = None,
                       labels: Seq[KeyValue] = Seq.empty,
                       ca: Option[String] = None,
                       key: String,
                       cert: String,
                       snis: Seq[String],
                       notBefore: Long,
                       notAfter: Long,
                       published: Boolean = false,
                       publishTime: Option[Long] = None,
                       lastPublishTime: Option[Long] = None,
                       createTime: Long = System.currentTimeMillis(),
                       modifyTime: Long = System.currentTimeMillis(),
                       deleted: Boolean = false,
                       operator: String)

  /**
   * Unlike Ssl, it carries no validity window, group or deleted flag. publishTime is a plain Long
   * that defaults to the time of construction, so every publication records when it was made.
   */
  final case class SslPublication(id: String = UUIDs.uuid32(),
                                  sslId: String,
                                  namespace: String,
                                  name: String,
                                  desc: Option[String] = None,
                                  labels: Seq[KeyValue] = Seq.empty,
                                  metadata: Map[String, String] = Map.empty,
                                  ca: Option[String] = None,
                                  key: String,
                                  cert: String,
                                  snis: Seq[String],
                                  publishTime: Long = System.currentTimeMillis(),
                                  publisher: String,
                                  publishAction: String)
}
