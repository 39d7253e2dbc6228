package extensions

/** AES运算异常
 */
class AESException extends RuntimeException

class MalformedAESKeyFormatException extends AESException

class MalformedAESDateInFormatException extends AESException
class MalformedAESDateOutFormatException extends AESException

/** 加密失败异常
 */
class AESEncryptException extends AESException

/** 解密失败异常
 */
class AESDecryptException extends AESException
