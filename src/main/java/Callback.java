import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A container of the page tree; the page root is one.
 */
class Callback extends Node {
	Vector children = new Vector();

	/**
	 * The height of the children.
	 */
	int heightSpan = 0;

	void add(Node node) {
		// The node keeps this container as its owner.
		node.owner = this;
		children.addElement(node);
	}

	int getX() {
		return x;
	}

	int getY() {
		return y;
	}

	/**
	 * What to subtract from page coordinates to get screen coordinates.
	 */
	int getOffsetX() {
		Monitor canvas = THJava.instance.getCanvas();
		// For example, originX 100 and padX 4 give 96.
		return canvas.originX - canvas.padX;
	}

	int getOffsetY() {
		Monitor canvas = THJava.instance.getCanvas();
		return canvas.originY - canvas.padY;
	}

	/**
	 * The state of every list box under this node, as sent with a followed link.
	 */
	String markup() {
		StringBuffer markup = new StringBuffer();
		for (int i = 0; i < children.size(); i++) {
			Object child = children.elementAt(i);
			if (child instanceof ListBase) {
				markup.append(((ListBase) child).serialize());
			} else if (child instanceof Callback) {
				// Recurses, so list boxes in nested containers are included in child order.
				markup.append(((Callback) child).markup());
			}
		}
		return markup.toString();
	}

	/**
	 * Gives back the height of a node already taken out of children.
	 */
	void removeChild(Node node) {
		// Only the height changes here; the caller removes the node from children itself.
		heightSpan -= node.size;
	}

	void paint(Graphics g) {
		for (int i = 0; i < children.size(); i++) {
			((Node) children.elementAt(i)).paint(g);
		}
	}
}
