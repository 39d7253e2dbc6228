/*
 * Unchecked request error with no message or cause.
 */
package extensions

class RequestException extends RuntimeException
