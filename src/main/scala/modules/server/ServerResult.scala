/*
 * Response envelope with defaults of an empty map, status 0 and "Ok".
 */
package modules.server

final case class ServerResult(result: Any = Map.empty,
                              status: Int = 0,
                              message: String = "Ok")
