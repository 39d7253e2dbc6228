/*
 * Declares the DaprComponent operations in a form where each method also receives the request
 * Metadata with its message.
 */
package beldelin.dapr.v1

import scala.annotation.nowarn
import scala.concurrent.Future
import org.apache.pekko.grpc.PekkoGrpcGenerated
import org.apache.pekko.grpc.scaladsl.Metadata

@PekkoGrpcGenerated
@nowarn("msg=deprecated")
trait DaprComponentPowerApi {

  /**
   * Each method returns a Future of the response type that belongs to its request.
   */
  def get(in: GetComponentRequest, metadata: Metadata): Future[GetComponentResponse]
  def add(in: AddComponentRequest, metadata: Metadata): Future[AddComponentResponse]
  def reset(in: ResetComponentRequest, metadata: Metadata): Future[ResetComponentResponse]
  def delete(in: DeleteComponentRequest, metadata: Metadata): Future[DeleteComponentResponse]

}
