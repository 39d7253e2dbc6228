/*
 * Models data sources and their published snapshots, each carrying connection options whose
 * concrete type is chosen by a string type tag. SourceOptions.fromJson maps a tag to the case
 * class that json4s deserializes into, and falls back to NopSource for unknown tags. fromJsonMap
 * first writes an untyped value back to JSON so it takes the same path. toJson writes any options
 * object out with the caller's Formats.
 */
package protocol

import commons.KeyValue
import commons.util.Strings
import org.json4s.Formats
import org.json4s.jackson.Serialization

object DataSourceProtocol {
  /**
   * The string tags that fromJson matches on; the sourceType fields are expected to hold one of
   * these.
   */
  object DataSourceType {
    val Mock     = "mock"
    val Http     = "http"
    val Mysql    = "mysql"
    val Mssql    = "mssql"
    val Postgres = "postgres"
  }

  final case class DataSource(
    id: String,
    namespace: String,
    name: String,
    desc: Option[String] = None,
    group: Option[String] = None,
    groupName: Option[String] = None,
    labels: Seq[KeyValue] = Seq.empty[KeyValue],
    sourceType: String,
    sourceOptions: SourceOptions,
    published: Boolean = false,
    publishTime: Option[Long] = None,
    lastPublishTime: Option[Long] = None,
    createTime: Long = System.currentTimeMillis,
    modifyTime: Long = System.currentTimeMillis,
    deleted: Boolean = false,
    operator: String
  ) {
    /**
     * Only an HttpSource yields an upstream id, and only when Strings.nonEmpty accepts its
     * upstreamId; every other options type gives None.
     */
    def upstreamId: Option[String] = {
      sourceOptions match {
        case source: HttpSource if Strings.nonEmpty(source.upstreamId) => source.upstreamId
        case _                                                         => None
      }
    }
    def shouldPublish: Boolean = true
  }

  /**
   * A published copy of a DataSource, linked back to it by dataSourceId, recording the publisher
   * and the publish action.
   */
  final case class DataSourcePublication(
    id: String,
    dataSourceId: String,
    namespace: String,
    name: String,
    desc: Option[String] = None,
    labels: Seq[KeyValue] = Seq.empty[KeyValue],
    metadata: Map[String, String] = Map.empty,
    sourceType: String,
    sourceOptions: SourceOptions,
    publishTime: Long = System.currentTimeMillis,
    publisher: String,
    publishAction: String
  )

  /**
   * The companion inherits the trait's methods, so callers can write SourceOptions.fromJson
   * without an options instance.
   */
  object SourceOptions extends SourceOptions
  trait SourceOptions {
    def toJson(implicit formats: Formats): String = Serialization.write(this)

    def fromJsonMap(sourceType: String, any: Any)(implicit formats: Formats): SourceOptions = {
      fromJson(sourceType, Serialization.write(any.asInstanceOf[AnyRef]))
    }

    /**
     * For example, fromJson("mysql", json) returns a MySqlSource, while an unmatched tag such as
     * "redis" returns NopSource without reading the json at all; errors from read reach the
     * caller.
     */
    def fromJson(sourceType: String, json: String)(implicit formats: Formats): SourceOptions = {
      import DataSourceType._

      sourceType match {
        case Mock     => Serialization.read[MockSource](json)
        case Http     => Serialization.read[HttpSource](json)
        case Mysql    => Serialization.read[MySqlSource](json)
        case Mssql    => Serialization.read[MsSqlSource](json)
        case Postgres => Serialization.read[PostgresSqlSource](json)
        case _        => NopSource()
      }
    }
  }

  /**
   * Empty options returned for unrecognised source types.
   */
  final case class NopSource() extends SourceOptions
  final case class MockSource() extends SourceOptions
  /**
   * Unlike the SQL option types, retries and timeout have no defaults and must always be given.
   */
  final case class HttpSource(
    uri: Option[String],
    upstreamId: Option[String],
    retries: Int,
    timeout: Int
  ) extends SourceOptions

  final case class MySqlSource(
    uri: Option[String] = None,
    host: Option[String] = None,
    port: Option[Int] = None,
    username: Option[String] = None,
    password: Option[String] = None,
    database: Option[String] = None,
    charset: Option[String] = None,
    collation: Option[String] = None,
    characterEncoding: Option[String] = None
  ) extends SourceOptions

  final case class MsSqlSource(
    uri: Option[String] = None,
    host: Option[String] = None,
    port: Option[Int] = None,
    username: Option[String] = None,
    password: Option[String] = None,
    database: Option[String] = None
  ) extends SourceOptions

  final case class PostgresSqlSource(
    uri: Option[String] = None,
    host: Option[String] = None,
    port: Option[Int] = None,
    username: Option[String] = None,
    password: Option[String] = None,
    database: Option[String] = None
  ) extends SourceOptions
}
