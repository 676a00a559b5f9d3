import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Problem reports. Kind 2 shows the failures, kind 1 the page and the failures, kind 0 takes
 * information the user adds to the report.
 */
final class Recovery implements CommandListener {
	/**
	 * 1 after a failure to free memory, 2 after a failed request.
	 */
	static int errorKind = 0;

	/**
	 * The query of the failed request, sent again by retry.
	 */
	static String failedQuery = null;

	private int kind;
	private TextBox box;
	private Command ok = new Command(Texts.text(48), Command.OK, 1);

	Recovery(int kind, Object unusedA, Object unusedB) {
		this.kind = kind;
	}

	/**
	 * The hidden strings are returned as they stand.
	 */
	static String Handler1(byte[] data) {
		// The bytes are decoded with the platform's default character set.
		return new String(data);
	}

	static void clearErrors() {
		errorKind = 0;
		ErrorLog.buffer = null;
	}

	static void retry() {
		if (failedQuery != null) {
			new Thread(new RequestTask(failedQuery)).start();
			// The query is cleared once sent, so a second retry sends nothing until a new failure
			// sets it.
			failedQuery = null;
		}
	}

	Displayable build() {
		String text = "";
		if (kind == 1 && Monitor.pageUrl != null) {
			text = Monitor.pageUrl + "\n";
		}
		if (kind != 0 && ErrorLog.buffer != null) {
			text += ErrorLog.buffer.toString();
		}
		// Only the last 1000 characters are kept, the box's maximum size; longer text would make
		// TextBox throw.
		if (text.length() > 1000) {
			text = text.substring(text.length() - 1000);
		}
		box = new TextBox(Texts.text(kind == 0 ? 127 : (kind == 1 ? 125 : 126)), text, 1000, TextField.ANY);
		box.addCommand(ok);
		box.addCommand(new Command(Texts.text(26), Command.BACK, 2));
		box.setCommandListener(this);
		return box;
	}

	public void commandAction(Command c, Displayable d) {
		if (c == ok && kind == 0) {
			// Only a kind 0 report takes the text. Otherwise OK and Back both return to the page.
			ErrorLog.add(box.getString());
		}
		Monitor.show(THJava.instance.getCanvas());
	}
}
