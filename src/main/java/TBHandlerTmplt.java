/**
 * The type of THJava.textBoxHandlerTemplate.
 */
abstract class TBHandlerTmplt {
	/**
	 * Every concrete subclass must supply this method.
	 */
	abstract void SaveRms();
}
