/*
 * Unchecked exception type with no message or cause of its own.
 */
package extensions

class HashException extends RuntimeException
