package commons

// Defining a case class with a single line is equivalent to
// defining an immutable class along with a member variable.
// For example: public class KeyValue { private final String key, value; ... }
final case class KeyList(key: String, values: Seq[String])
