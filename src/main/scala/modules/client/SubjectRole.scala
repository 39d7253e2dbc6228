/*
 * Subject roles, stored in subject records by their names admin and global.
 */
package modules.client

object SubjectRole extends Enumeration {
  type Type = Value
  val Admin: SubjectRole.Value = Value("admin")
  val Global: SubjectRole.Value = Value("global")
}
