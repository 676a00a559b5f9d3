/**
 * Supplies built-in English text for the shared strings table inherited from Texts. Texts.init
 * calls it when no stored language pack of version 2 is found. loadDefaults writes straight into
 * the static array by id, so later lookups through Texts.text return these values.
 */
final class DefaultStrings extends Texts {

    /**
     * Fills only these ids and leaves every other entry unchanged. The table
     * needs at least 204 entries; the default has 261.
     */
    public static void loadDefaults() {
		// Ids are sparse and not in order. Entry 40 is set after 158, and any id left unset still
		// reads as an empty string through Texts.text.
		strings[6] = "Saved Pages..";
		strings[18] = "Exit";
		strings[19] = "Menu";
		strings[20] = "Cancel";
		strings[26] = "Back";
		strings[27] = "Stop";
		strings[29] = "Close";
		strings[30] = "Favorites";
		strings[45] = "Select";
		strings[46] = "Delete";
		strings[47] = "Delete All";
		strings[48] = "OK";
		strings[51] = "Save";
		strings[52] = "Error";
		strings[53] = "Internet not available. Check network services.";
		strings[54] = "Network access is disabled. Check security settings.";
		strings[55] = "BOLT is not connected. Select Ok to establish your BOLT session.";
		strings[56] = "Sorry, due to connectivity problems, the last command could not be completed. ";
		strings[58] = "BOLT";
		strings[59] = "Enter URL";
		strings[62] = "Edit ";
		strings[79] = "Clear All";
		strings[80] = "History";
		strings[99] = "Clear";
		// Entries 104 and 105 are not labels: they are client identification strings, one for a
		// desktop browser and one for a handset.
		strings[104] = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.0.5) Gecko/20060719";
		strings[105] = "Nokia3250/2.0 (3.21) SymbianOS/9.1 Series60/3.0 Profile/MIDP-2.0 Configuration/CLDC-1.1";
		strings[110] = "Feeds";
		strings[115] = "Search";
		strings[116] = "Tell a Friend";
		strings[127] = "Add Info";
		strings[128] = "Send";
		strings[136] = "Find in Page";
		strings[145] = "Yes";
		strings[146] = "No";
		strings[150] = "Loading...";
		strings[158] = "Accept";
		strings[40] = "";
		strings[202] = "Today";
		strings[203] = "Older";
	}
}
