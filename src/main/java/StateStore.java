/**
 * The type of THJava.sessionStore.
 */
final class StateStore {
}
