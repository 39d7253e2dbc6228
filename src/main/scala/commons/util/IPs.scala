/*
 * Tests whether an address string lies inside an IP, CIDR block or address range using the
 * IPAddress library, and turns any parse failure into false rather than an exception.
 */
package commons.util

import inet.ipaddr.IPAddressString

object IPs {
  def matches(address: String, ipOrCidr: String): Boolean = {
    // A lone asterisk matches every address, even an unparseable one.
    if (ipOrCidr == "*") return true

    try {
      val cidrAddr = new IPAddressString(ipOrCidr).toAddress
      val ipAddr = new IPAddressString(address).toAddress
      cidrAddr.contains(ipAddr)
    } catch {
      case _: Throwable => false
    }
  }

  def in(address: String, ipOrCidrList: Seq[String]): Boolean = {
    // An empty list yields false.
    ipOrCidrList.exists(matches(address, _))
  }

  def between(address: String, loCidr: String, hiCidr: String): Boolean = {
    try {
      val lower = new IPAddressString(loCidr).toAddress
      val upper = new IPAddressString(hiCidr).toAddress
      val addr = new IPAddressString(address).toAddress
      lower.toSequentialRange(upper).contains(addr)
    } catch {
      case _: Exception => false
    }
  }
}
