/*
 * Stand-in for a namespace's proxy server: the beldelin.proxy.v1.Proxy gRPC service, served
 * through the generated ProxyHandler. Get, List, Add, Reset and Delete of each resource kind work
 * on a MessageStore; ParseCertificate and ParsePrivateKey parse the PEM text they are sent, and
 * text that does not parse gets an empty result, which SslController reads as SslInvalidException.
 * The tap calls and ParsePublicKey, which the program never makes, answer UNIMPLEMENTED.
 * mvn -q -B compile exec:exec@proxy-stub -Dstub.port=50051
 */
package stubs

import beldelin.proxy.v1._
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import stubs.GrpcStub.{invalid, reply, unimplemented}

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.security.KeyFactory
import java.security.cert.{CertificateFactory, X509Certificate}
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import scala.concurrent.Future
import scala.jdk.CollectionConverters._
import scala.util.Try

object ProxyServerStub {
  def start(port: Int, stub: ProxyServerStub = new ProxyServerStub)(implicit system: ActorSystem): Future[Http.ServerBinding] =
    GrpcStub.bind(ProxyHandler(stub), port)

  def main(args: Array[String]): Unit = GrpcStub.main("proxy-stub", args, 50051)(implicit system => ProxyHandler(new ProxyServerStub))

  private val Pem = "-----BEGIN ([A-Z ]+)-----([^-]*)-----END \\1-----".r

  private def der(tag: Int, body: Array[Byte]): Array[Byte] = {
    val n = BigInt(body.length).toByteArray.dropWhile(_ == 0)
    (tag.toByte +: (if (body.length < 128) Array(body.length.toByte) else (0x80 | n.length).toByte +: n)) ++ body
  }

  // PKCS#1 RSAPrivateKey wrapped as PKCS#8: version 0, AlgorithmIdentifier rsaEncryption with NULL.
  private def pkcs8(pkcs1: Array[Byte]) = der(0x30, Array[Byte](2, 1, 0, 0x30, 13, 6, 9, 0x2a, 0x86.toByte, 0x48,
    0x86.toByte, 0xf7.toByte, 13, 1, 1, 1, 5, 0) ++ der(4, pkcs1))

  def parseKey(pem: String): java.security.PrivateKey = {
    val spec = Pem.findFirstMatchIn(pem).map(m => m.group(1) -> Base64.getMimeDecoder.decode(m.group(2).trim)) match {
      case Some(("PRIVATE KEY", key)) => new PKCS8EncodedKeySpec(key)
      case Some(("RSA PRIVATE KEY", key)) => new PKCS8EncodedKeySpec(pkcs8(key))
      case _ => throw invalid("private key")
    }
    Seq("RSA", "EC").view.flatMap(a => Try(KeyFactory.getInstance(a).generatePrivate(spec)).toOption).headOption
      .getOrElse(throw invalid("private key"))
  }
}

class ProxyServerStub(val store: MessageStore = new MessageStore) extends Proxy {
  import store._

  def getSsl(in: GetSslRequest) = reply(GetSslResponse(get(Ssl, in.id)))
  def listSsl(in: ListSslRequest) = reply(ListSslResponse(list(Ssl)))
  def addSsl(in: AddSslRequest) = reply { put(in.payload); AddSslResponse() }
  def resetSsl(in: ResetSslRequest) = reply { put(in.payload); ResetSslResponse() }
  def deleteSsl(in: DeleteSslRequest) = reply { remove(Ssl, in.id); DeleteSslResponse() }

  def getService(in: GetServiceRequest) = reply(GetServiceResponse(get(Service, in.id)))
  def listService(in: ListServiceRequest) = reply(ListServiceResponse(list(Service)))
  def addService(in: AddServiceRequest) = reply { put(in.payload); AddServiceResponse() }
  def resetService(in: ResetServiceRequest) = reply { put(in.payload); ResetServiceResponse() }
  def deleteService(in: DeleteServiceRequest) = reply { remove(Service, in.id); DeleteServiceResponse() }

  def getUpstream(in: GetUpstreamRequest) = reply(GetUpstreamResponse(get(Upstream, in.id)))
  def listUpstream(in: ListUpstreamRequest) = reply(ListUpstreamResponse(list(Upstream)))
  def addUpstream(in: AddUpstreamRequest) = reply { put(in.payload); AddUpstreamResponse() }
  def resetUpstream(in: ResetUpstreamRequest) = reply { put(in.payload); ResetUpstreamResponse() }
  def deleteUpstream(in: DeleteUpstreamRequest) = reply { remove(Upstream, in.id); DeleteUpstreamResponse() }

  def getPolicy(in: GetPolicyRequest) = reply(GetPolicyResponse(get(Policy, in.id)))
  def listPolicy(in: ListPolicyRequest) = reply(ListPolicyResponse(list(Policy)))
  def addPolicy(in: AddPolicyRequest) = reply { put(in.payload); AddPolicyResponse() }
  def resetPolicy(in: ResetPolicyRequest) = reply { put(in.payload); ResetPolicyResponse() }
  def deletePolicy(in: DeletePolicyRequest) = reply { remove(Policy, in.id); DeletePolicyResponse() }

  def getConsumer(in: GetConsumerRequest) = reply(GetConsumerResponse(get(Consumer, in.id)))
  def listConsumer(in: ListConsumerRequest) = reply(ListConsumerResponse(list(Consumer)))
  def addConsumer(in: AddConsumerRequest) = reply { put(in.payload); AddConsumerResponse() }
  def resetConsumer(in: ResetConsumerRequest) = reply { put(in.payload); ResetConsumerResponse() }
  def deleteConsumer(in: DeleteConsumerRequest) = reply { remove(Consumer, in.id); DeleteConsumerResponse() }

  def getConsumerGroup(in: GetConsumerGroupRequest) = reply(GetConsumerGroupResponse(get(ConsumerGroup, in.id)))
  def listConsumerGroup(in: ListConsumerGroupRequest) = reply(ListConsumerGroupResponse(list(ConsumerGroup)))
  def addConsumerGroup(in: AddConsumerGroupRequest) = reply { put(in.payload); AddConsumerGroupResponse() }
  def resetConsumerGroup(in: ResetConsumerGroupRequest) = reply { put(in.payload); ResetConsumerGroupResponse() }
  def deleteConsumerGroup(in: DeleteConsumerGroupRequest) = reply { remove(ConsumerGroup, in.id); DeleteConsumerGroupResponse() }

  def getDataSource(in: GetDataSourceRequest) = reply(GetDataSourceResponse(get(DataSource, in.id)))
  def listDataSource(in: ListDataSourceRequest) = reply(ListDataSourceResponse(list(DataSource)))
  def addDataSource(in: AddDataSourceRequest) = reply { put(in.payload); AddDataSourceResponse() }
  def resetDataSource(in: ResetDataSourceRequest) = reply { put(in.payload); ResetDataSourceResponse() }
  def deleteDataSource(in: DeleteDataSourceRequest) = reply { remove(DataSource, in.id); DeleteDataSourceResponse() }

  def getDiscovery(in: GetDiscoveryRequest) = reply(GetDiscoveryResponse(get(Discovery, in.id)))
  def listDiscovery(in: ListDiscoveryRequest) = reply(ListDiscoveryResponse(list(Discovery)))
  def addDiscovery(in: AddDiscoveryRequest) = reply { put(in.payload); AddDiscoveryResponse() }
  def resetDiscovery(in: ResetDiscoveryRequest) = reply { put(in.payload); ResetDiscoveryResponse() }
  def deleteDiscovery(in: DeleteDiscoveryRequest) = reply { remove(Discovery, in.id); DeleteDiscoveryResponse() }

  def getTap(in: GetTapRequest) = unimplemented
  def getTapInfo(in: GetTapInfoRequest) = unimplemented
  def listTap(in: ListTapRequest) = unimplemented
  def listTapEvent(in: ListTapEventRequest) = unimplemented
  def addTap(in: AddTapRequest) = unimplemented
  def resetTap(in: ResetTapRequest) = unimplemented
  def deleteTap(in: DeleteTapRequest) = unimplemented

  // One result per certificate of a chain, with notBefore and notAfter in milliseconds; none for text that does not parse.
  def parseCertificate(in: ParseCertificateRequest) = reply {
    val certs = Try(CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(in.certificate.getBytes(UTF_8))).asScala.toSeq)
    ParseCertificateResponse(certs.getOrElse(Seq.empty).collect { case c: X509Certificate => ParsedCertificate(c.getNotBefore.getTime, c.getNotAfter.getTime) })
  }

  def parsePrivateKey(in: ParsePrivateKeyRequest) = reply(ParsePrivateKeyResponse(Try(ProxyServerStub.parseKey(in.privateKey)).toOption.map(_ => ParsedKey())))

  def parsePublicKey(in: ParsePublicKeyRequest) = unimplemented
}
