import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A list of choices opened over the page. The id names what a pick does; Back closes it.
 */
final class ChoiceList extends List implements CommandListener {
	/**
	 * Shown as the list's ticker when set before show.
	 */
	String message = null;

	private int id;
	private Command back = new Command(Texts.text(26), Command.BACK, 1);

	ChoiceList(String[] items, String title, int selected, int id) {
		super(title, Choice.IMPLICIT, items, null);
		this.id = id;
		// An out-of-range selected index leaves the platform's default selection.
		if (selected >= 0 && selected < items.length) {
			setSelectedIndex(selected, true);
		}
		addCommand(back);
		setCommandListener(this);
	}

	void show() {
		if (message != null) {
			setTicker(new javax.microedition.lcdui.Ticker(message));
		}
		Monitor.show(this);
	}

	public void commandAction(Command c, Displayable d) {
		Monitor.show(THJava.instance.getCanvas());
		// Every command closes the list first; Back or an empty list changes nothing.
		if (c == back || size() == 0) {
			return;
		}
		int index = getSelectedIndex();
		switch (id) {
		case 11:
			Settings.selectedIndex = index;
			break;
		case 16:
			THJava.instance.applyFontSize("", index);
			break;
		case 17:
			// The reverse of the preselection: indices 0 to 2 are modes 1 to 3, index 3 is mode 0.
			Settings.lpMode = index == 3 ? 0 : index + 1;
			break;
		case 26:
			// Index 0 is rotation 1.
			Settings.rotation = index + 1;
			break;
		case 27:
			// The next query asks for the picked language, because the stored-language bit is
			// cleared; the stored settings keep the language in use until its table arrives.
			Texts.languageId = ((Item) AppInfo.languages.elementAt(index)).key;
			Settings.flags &= ~4;
			return;
		default:
			return;
		}
		// Only the cases that break reach the save; 27 and unknown ids return without saving.
		Settings.save();
	}
}
