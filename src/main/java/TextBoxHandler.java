/**
 * The type of THJava.textBoxHandler.
 */
final class TextBoxHandler {
}
