package commons

// This defines a key with its corresponding value.
final case class KeyObject(key: String, value: Any)
