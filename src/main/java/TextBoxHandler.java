/**
 * The type of THJava.TBH.
 */
final class TextBoxHandler {
}
