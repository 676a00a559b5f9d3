import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A deferred action. Step 1 asks for an address after delay tenths of a second and opens it; in
 * proxy mode the address is also added to the list in Extras.sel.
 */
final class ActionTask extends Thread implements CommandListener {
	static byte step = 0;

	int delay = 0;

	private TextBox box;
	private Command ok;

	public void run() {
		try {
			// delay is in tenths of a second, e.g. 5 sleeps 500 ms. An interrupt only ends the
			// wait early; the step still runs.
			sleep(delay * 100L);
		} catch (InterruptedException e) {
		}
		if (step == 1) {
			box = new TextBox(Texts.text(59), "", 256, TextField.URL);
			ok = new Command(Texts.text(48), Command.OK, 1);
			box.addCommand(ok);
			box.addCommand(new Command(Texts.text(20), Command.BACK, 2));
			box.setCommandListener(this);
			Monitor.show(box);
		}
	}

	public void commandAction(Command c, Displayable d) {
		// The canvas comes back before the command is checked, so Back and an empty address also
		// close the box.
		Monitor.show(THJava.instance.getCanvas());
		String url = box.getString().trim();
		if (c != ok || url.length() == 0) {
			return;
		}
		if (Extras.sel != null) {
			Record entry = new Record();
			entry.title = url;
			entry.url = url;
			Extras.sel.list().addElement(entry);
			// Cleared after one use, so later addresses are added only if sel is set again.
			Extras.sel = null;
		}
		THJava.sendMarkup(RequestTask.buildQuery(url));
		THJava.instance.getCanvas().resetIdle();
	}
}
