/*
 * Shows a two-key box over the page and handles its keys. show records the texts and commands and
 * makes the alert the active one. It closes any open menu and sets the alert as the canvas
 * overlay, so Monitor paints it and Notifier routes the soft keys to it as 9001 and 9002.
 * handleKey may clear the overlay, restores a held Holder on OK and then runs the chosen command
 * unless it is 0.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box drawn over the page whose soft keys, 9001 and 9002 (see Notifier.command), run its two
 * commands.
 */
final class Alerts {
	static Alerts active = null;

	String title;
	String body;
	String okLabel;
	String cancelLabel;
	private int okCommand;
	private int cancelCommand;
	private Holder holder = null;

	/**
	 * A dismissable alert closes on either key; any other stays until Alerts.clear.
	 */
	boolean dismissable = true;

	/**
	 * Type 1 has the OK key only.
	 */
	static Alerts show(String title, String body, int type, int okCommand, int cancelCommand) {
		// Type 1 gets an empty cancel label, so the right key shows nothing, but pressing it still
		// runs cancelCommand.
		return show(title, body, Texts.text(48), okCommand, type == 1 ? "" : Texts.text(20), cancelCommand);
	}

	/**
	 * The held entry becomes Holder.current again when OK is pressed.
	 */
	static Alerts show(String title, String body, int type, int okCommand, int cancelCommand, Holder holder) {
		Alerts alert = show(title, body, type, okCommand, cancelCommand);
		alert.holder = holder;
		return alert;
	}

	static Alerts show(String title, String body, String okLabel, int okCommand, String cancelLabel, int cancelCommand) {
		Alerts alert = new Alerts();
		alert.title = title;
		alert.body = body;
		alert.okLabel = okLabel;
		alert.okCommand = okCommand;
		alert.cancelLabel = cancelLabel;
		alert.cancelCommand = cancelCommand;
		active = alert;
		// Closing every menu leaves topMenu null, which Notifier needs before it hands the soft
		// keys to this alert.
		Notifier.display(null);
		Monitor.overlay = alert;
		THJava.instance.getCanvas().repaint();
		return alert;
	}

	static void clear() {
		active = null;
		Monitor.overlay = null;
		THJava.updateSoftKeys();
		THJava.instance.getCanvas().repaint();
	}

	void handleKey(int command) {
		if (command != 9001 && command != 9002) {
			return;
		}
		if (dismissable) {
			clear();
		}
		// The Holder is restored before the command runs, so that command already sees it as
		// current.
		if (command == 9001 && holder != null) {
			Holder.current = holder;
		}
		int next = command == 9001 ? okCommand : cancelCommand;
		if (next != 0) {
			THJava.instance.handleCommand(next);
		}
	}

	void paint(Graphics g, int width) {
		Font font = Theme.font;
		String[] lines = Utils.wrap(body == null ? "" : body, width - 16, font);
		// One extra row holds the title and 10 pixels pad it: three body lines at font height 12
		// give (3+1)*12+10 = 58.
		int height = (lines.length + 1) * font.getHeight() + 10;
		// A box taller than the space above the soft-key bar is clamped to start at the top of the
		// screen.
		int y = Math.max(Theme.bottomY - height - 4, 0);
		g.setColor(0xFFFFE1);
		g.fillRect(4, y, width - 8, height);
		Notifier.drawFrame(g, 4, y, width - 8, height);
		g.setColor(0x000000);
		g.setFont(Theme.charFont);
		g.drawString(title == null ? "" : title, 8, y + 4, Graphics.TOP | Graphics.LEFT);
		g.setFont(font);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 8, y + 4 + (i + 1) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}
}
