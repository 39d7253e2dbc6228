/*
 * Lists the label catalog names and defines a label record whose hashing and equality look only at
 * its identifying fields.
 */
package protocol

object ResourceLabelProtocol {

  object LabelCatalog {
    val general = "general"
    val service = "service"
    val upstream = "upstream"
    val pipeline = "pipeline"
    val datasource = "datasource"
    val policy = "policy"
    val consumer = "consumer"
    val ssl = "ssl"
    /**
     * Keeps all eight catalog names in declaration order.
     */
    val all = Seq(general,service,upstream,pipeline,datasource,policy,consumer,ssl)
  }
  // A label is identified by namespace, key and value; sort and refreshTime are ignored
  final case class Label(namespace:String,key:String,value:String,sort:Int,refreshTime: Long = System.currentTimeMillis()) {

    override def hashCode(): Int = {
      // Hashes fold as 31 * a + b from 0, so equal labels share a hash and collapse together as
      // set members or map keys.
      Seq(namespace,key,value).map(_.hashCode).foldLeft(0)((a,b) => 31 * a + b)
    }

    override def equals(other: Any): Boolean = other match {
      case that: Label =>
        (that canEqual this) &&
          namespace == that.namespace &&
          key == that.key &&
          value == that.value
      // A null or non-Label argument lands here and is never equal.
      case _ => false
    }
  }

}
