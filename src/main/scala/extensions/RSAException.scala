/*
 * Unchecked RSA errors without message or cause, all extending RSAException so callers can catch
 * every RSA failure at once or one specific subclass.
 */
package extensions

class RSAException                  extends RuntimeException
class MalformedRSAKeyFormatException extends RSAException
class MalformedRSADataInFormatException extends RSAException
class MalformedRSADataOutFormatException extends RSAException
class MalformedSignatureFormatException extends RSAException
class RSAEncryptException extends RSAException
class RSADecryptException extends RSAException
class RSASignatureException extends RSAException
class RSASignatureMatchException extends RSAException
class MalformedRSAKeySizeException extends RSAException
