/*
 * Implicits shared across the project; some files import it, and it holds none yet.
 */
package commons

object CommonImplicits
