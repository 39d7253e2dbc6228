/*
 * Immutable records for stored users, issued captchas, and login input, with or without a captcha
 * answer and nonce.
 */
package modules.security

import commons.util.UUIDs

/**
 * Defaults run at each construction: each user gets a fresh uuid32 id, and two separate clock
 * reads mean createTime and modifyTime may differ by a millisecond.
 */
final case class SecurityUser(id: String = UUIDs.uuid32(),
                              name: String,
                              username: String,
                              password: String,
                              createTime: Long = System.currentTimeMillis,
                              modifyTime: Long = System.currentTimeMillis,
                              deleted: Boolean = false)

/**
 * Unlike the timestamps in SecurityUser, expireTime has no default, so callers must supply it.
 */
final case class SecurityCaptcha(captcha: String,
                                 owner: String,
                                 nonce: String,
                                 expireTime: Long,
                                 id: String = UUIDs.uuid32())

final case class Credentials(username: String, password: String)

final case class Challenge(username: String,
                           password: String,
                           captcha: String,
                           nonce: String)
