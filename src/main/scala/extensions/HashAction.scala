/*
 * Each action receives a Hasher and returns a typed result T.
 */
package extensions

trait HashAction[T] {
  def run(hasher: Hasher): T
}
