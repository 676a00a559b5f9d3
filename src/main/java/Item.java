/**
 * A keyed entry of the application lists: a language or a language pack.
 */
final class Item {
	int key;

	String label;

	Item(int key, String label) {
		// For a language, key is the value ChoiceList puts in Texts.languageId.
		this.key = key;
		this.label = label;
	}
}
