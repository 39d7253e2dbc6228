/*
 * Holds the resource group record and a MaxSort constant of 99999.
 */
package protocol

import commons.util.UUIDs

object ResourceGroupProtocol {

  val MaxSort = 99999

  /**
   * Leaving out id or refreshTime gives a fresh uuid32 and the creation time in milliseconds.
   */
  final case class Group(
                        id:String = UUIDs.uuid32(),
                        namespace: String,
                        name: String,
                        sort: Int,
                        desc: Option[String] = None,
                        refreshTime: Long = System.currentTimeMillis())
}
