/*
 * Shows a StringListBox's items as an implicit list in place of the canvas. show makes the list
 * the canvas's active dialog and sets Monitor.locked, and commandAction undoes both and returns to
 * the canvas. Any pick other than Back stores its index in the box and raises pendingCount.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The items of a list box, opened over the page; a pick becomes the box's selection.
 */
final class ItemMenu extends List implements CommandListener {
	private StringListBox box;
	private Command back = new Command(Texts.text(26), Command.BACK, 1);

	ItemMenu(StringListBox box) {
		super("", Choice.IMPLICIT);
		this.box = box;
		for (int i = 0; i < box.items.size(); i++) {
			append((String) box.items.elementAt(i), null);
		}
		// Preselects only when the stored index is among the items; with an empty box, nothing is
		// selected.
		if (box.selectedItem < size()) {
			setSelectedIndex(box.selectedItem, true);
		}
		addCommand(back);
		setCommandListener(this);
	}

	void show() {
		Monitor canvas = THJava.instance.getCanvas();
		canvas.activeDialog = this;
		Monitor.locked = true;
		Monitor.show(this);
	}

	public void commandAction(Command c, Displayable d) {
		Monitor canvas = THJava.instance.getCanvas();
		if (c != back && size() > 0) {
			box.selectedItem = (short) getSelectedIndex();
			canvas.pendingCount++;
		}
		canvas.activeDialog = null;
		Monitor.locked = false;
		Monitor.show(canvas);
	}
}
