package commons

// This defines a key with its corresponding value.
final case class KeyValue(key: String, value: String)
