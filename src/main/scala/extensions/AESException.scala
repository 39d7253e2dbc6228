/*
 * Declares the unchecked exceptions for AES key, input, output, encryption and decryption
 * failures, all subclasses of AESException.
 */
package extensions

/** AES运算异常
 */
class AESException extends RuntimeException

class MalformedAESKeyFormatException extends AESException

class MalformedAESDataInFormatException extends AESException
class MalformedAESDataOutFormatException extends AESException

/** 加密失败异常
 */
class AESEncryptException extends AESException

/** 解密失败异常
 */
class AESDecryptException extends AESException
