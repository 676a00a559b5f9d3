/**
 * The type of THJava.TBHT.
 */
abstract class TBHandlerTmplt {
	abstract void SaveRms();
}
