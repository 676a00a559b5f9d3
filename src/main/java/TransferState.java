/**
 * The type of THJava.transferState.
 */
final class TransferState {
}
