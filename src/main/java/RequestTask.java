import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;

/**
 * One request: the query goes by HTTP POST to http://Settings.proxyHost/ and the answer is read
 * through a ResponseParser. An answer is a varint count of elements, each a varint kind and its
 * fields: 1 a page, 2 terms to accept, 3 a language table, 4 an info message, 5 a data payload,
 * 6 the node menu entries, 7 the language packs, 8 the languages, 9 the font size.
 */
final class RequestTask implements Runnable {
	static RequestTask current = null;
	static boolean busy = false;

	/**
	 * Set while a navigation request is out, so that no second one is sent.
	 */
	static boolean draining = false;
	static boolean secureLink = false;
	static boolean started = false;
	static boolean txComplete = false;

	/**
	 * Answers to requests begun before this time are dropped.
	 */
	private static long stopTime = 0L;

	PageStore pageCache = null;
	boolean keepAlive = true;
	boolean showProgress = true;
	boolean forceSend = false;
	boolean secure = false;

	private String query;

	RequestTask() {
		this(null);
	}

	RequestTask(String query) {
		this.query = query;
	}

	/**
	 * The request for an address; no address asks for the home page.
	 */
	static String buildQuery(String url) {
		return url == null ? "<HP>\r\n" : "<url " + url + ">\r\n";
	}

	static void appendPending(String tags) {
		Session.pendingMarkup.append(tags);
	}

	/**
	 * Removes the queued tags that begin with prefix.
	 */
	static void removePending(String prefix) {
		// The queue is emptied and rebuilt tag by tag, and a tail without CRLF counts as one tag.
		// From "<a>\r\n<b 1>\r\n", the prefix "<b" leaves "<a>\r\n".
		String queued = Session.pendingMarkup.toString();
		Session.clearPending();
		int start = 0;
		while (start < queued.length()) {
			int end = queued.indexOf("\r\n", start);
			end = end < 0 ? queued.length() : end + 2;
			if (!queued.startsWith(prefix, start)) {
				Session.pendingMarkup.append(queued.substring(start, end));
			}
			start = end;
		}
	}

	static void markTime() {
		stopTime = System.currentTimeMillis();
	}

	/**
	 * Shows that no request is going on any more.
	 */
	static void reportStatus() {
		busy = false;
		THJava.instance.getCanvas().setBusy(false);
	}

	/**
	 * Shows in proxy mode a list, 0 the history, 1 the feeds or 2 the bookmarks.
	 * The page shown before is saved, to be restored by command 113.
	 */
	static void showList(int list, boolean show) {
		if (!THJava.initialized) {
			THJava.startMainLoop();
		}
		Monitor canvas = THJava.instance.getCanvas();
		// The page is saved only on the way into proxy mode, so going from list to list keeps the
		// page seen before the first list.
		if (!THJava.proxyMode) {
			Session.savedPage = Session.page;
			Session.savedTitle = Monitor.pageTitle;
			Session.savedUrl = Monitor.pageUrl;
			Session.savedX = canvas.originX;
			Session.savedY = canvas.originY;
			// The cursor is saved without its padding.
			Session.offsetX = canvas.cursorX - canvas.padX;
			Session.offsetY = canvas.cursorY - canvas.padY;
			THJava.savedLinkLevel = THJava.linkLevel;
			THJava.savedLinkSubLevel = THJava.linkSubLevel;
			// The page left for the list is a visited page too.
			if (Session.page != null) {
				Session.page.save();
			}
			PageStore entry = PageStore.find(THJava.currentPage);
			if (entry != null) {
				entry.setOrigin(canvas.originX, canvas.originY);
				entry.setCursor(canvas.cursorX, canvas.cursorY);
			}
			// The list is no stored page, so leaving it must not save its view into one.
			THJava.currentPage = -1;
			THJava.proxyMode = true;
		}
		Session.shownList = list;
		// Lists and kinds run in opposite order: list 0, the history, is kind 2, and list 2, the
		// bookmarks, is kind 0.
		Options.current = new Options(2 - list);
		Options.pending = Options.current;
		Holder.current = null;
		Session.history.reload();
		Session.setFont();
		Vector entries = Options.current.list();
		Page page = new Page();
		page.state = 1;
		page.anchor = Session.savedUrl;
		page.title = Texts.text(list == 0 ? 80 : (list == 1 ? 110 : 30));
		for (int i = 0; i < entries.size(); i++) {
			Node node = new Node();
			// Ids are 1-based, and move and fire take entry link - 1.
			node.link = i + 1;
			node.text = ((Record) entries.elementAt(i)).title;
			page.root.add(node);
		}
		Session.page = page;
		Monitor.pageTitle = page.title;
		Monitor.pageUrl = null;
		if (show) {
			canvas.relayout();
			canvas.layout();
			THJava.updateSoftKeys();
			canvas.repaint();
		}
	}

	/**
	 * Sends this task's query, or a home page request, through THJava.
	 */
	void send(boolean first) {
		started |= first;
		THJava.sendMarkup(query == null ? buildQuery(null) : query);
	}

	public void run() {
		busy = true;
		current = this;
		long begun = System.currentTimeMillis();
		Monitor canvas = THJava.instance.getCanvas();
		canvas.setBusy(showProgress);
		HttpConnection c = null;
		try {
			c = (HttpConnection) Connector.open("http://" + Settings.proxyHost + "/");
			c.setRequestMethod(HttpConnection.POST);
			if (!keepAlive) {
				c.setRequestProperty("Connection", "close");
			}
			OutputStream out = c.openOutputStream();
			out.write(query.getBytes("UTF-8"));
			out.close();
			// getLength gives -1 when the length is not known, and then no progress is shown. 512
			// bytes read of 2048 shows 25.
			int length = (int) c.getLength();
			InputStream in = c.openInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			for (int n; (n = in.read(chunk)) > 0;) {
				body.write(chunk, 0, n);
				if (showProgress && length > 0) {
					THJava.instance.updateScroll(body.size() * 100 / length);
				}
			}
			in.close();
			// A markTime at or after the start of the request drops both the answer and the
			// failure report.
			if (begun > stopTime) {
				txComplete = true;
				apply(body.toByteArray());
			}
		} catch (Exception e) {
			if (begun > stopTime) {
				// The menu key leads to the recovery menu, which can send the query again.
				ErrorLog.add(e.toString());
				Recovery.errorKind = 2;
				Recovery.failedQuery = query;
				Alerts.show(Texts.text(52), Texts.text(56), Texts.text(19), 118, Texts.text(20), 122).dismissable = false;
			}
		} finally {
			// A request that a newer one has replaced leaves the newer one's state alone.
			if (current == this) {
				draining = false;
				// The idle step runs only while busy, so it cannot set the guard again after this; the
				// refresh of the page is queued on the event thread before busy ends.
				synchronized (RequestTask.class) {
					Flags.guard = false;
					try {
						Display.getDisplay(THJava.instance).callSerially(new Runnable() {
							public void run() {
								THJava.instance.getCanvas().setBusy(false);
								THJava.stopIdleTimer();
								THJava.refreshPage();
							}
						});
					} catch (Exception e) {
						// <QT> is answered after the MIDlet has ended, when it has no display any more.
					}
					// busy ends last, under the same lock, after the refresh has been queued.
					busy = false;
				}
			}
			try {
				// c is still null when open failed, and the exception that gives is ignored here.
				c.close();
			} catch (Exception e) {
			}
		}
	}

	private void apply(byte[] answer) {
		ResponseParser parser = new ResponseParser(new ByteArrayInputStream(answer));
		parser.reset();
		parser.setLimit(answer.length);
		new Thread(parser).start();
		// An empty answer has no count and applies nothing.
		for (int n = answer.length == 0 ? 0 : parser.readVarInt(); n > 0; n--) {
			int kind = parser.readVarInt();
			if (kind == 1) {
				showPage(parser);
			} else if (kind == 2) {
				String title = parser.readString();
				Alerts.show(title, parser.readString(), Texts.text(158), 135, Texts.text(20), 0);
			} else if (kind == 3) {
				int id = parser.readVarInt();
				byte direction = (byte) parser.readVarInt();
				Texts.saveLanguage(parser.readBytes(), id, direction);
			} else if (kind == 4) {
				THJava.showInfoDialog(parser.readBytes());
			} else if (kind == 5) {
				THJava.instance.onDataReceived(parser.readBytes());
			} else if (kind == 6) {
				AppInfo.footer = parser.readVarInt();
				AppInfo.entries.removeAllElements();
				for (int i = parser.readVarInt(); i > 0; i--) {
					Record entry = new Record();
					entry.type = parser.readVarInt();
					entry.title = parser.readString();
					entry.url = parser.readString();
					AppInfo.entries.addElement(entry);
				}
				AppInfo.dirtyLinks = true;
			} else if (kind == 9) {
				Settings.fontSize = (byte) parser.readVarInt();
				Settings.save();
				Session.setFont();
				THJava.instance.getCanvas().relayout();
			} else {
				// Every other kind is read as a list: 7 fills the language packs, and anything
				// else, 8 among them, fills the languages.
				Vector items = kind == 7 ? AppInfo.languagePacks : AppInfo.languages;
				items.removeAllElements();
				for (int i = parser.readVarInt(); i > 0; i--) {
					items.addElement(new Item(parser.readVarInt(), parser.readString()));
				}
				AppInfo.dirtyBookmarks = true;
			}
		}
		parser.close();
	}

	/**
	 * A page is its index in the server's history, the last index, its link level and sub-level,
	 * its address and title, then its nodes: a varint type and id, then for type 0 (text), 1
	 * (link) and 4 (an address to open outside the browser) a string, for 2 (a closed list box)
	 * and 3 (an open one) the selected index and the items, each ended by byte 0xFE. A page above
	 * link level 0 is shown as the pending page.
	 */
	private void showPage(ResponseParser parser) {
		int index = parser.readVarInt();
		// pageSeq takes the last index in the server's history.
		THJava.pageSeq = parser.readVarInt();
		int level = parser.readVarInt();
		int subLevel = parser.readVarInt();
		Page page = new Page();
		page.anchor = parser.readString();
		page.title = parser.readString();
		for (int n = parser.readVarInt(); n > 0; n--) {
			int type = parser.readVarInt();
			int id = parser.readVarInt();
			Node node;
			if (type == 2 || type == 3) {
				int selected = parser.readVarInt();
				// Type 2 passes true, for the closed form.
				node = new StringListBox(0, 0, 0, 0, parser.readBytes(), selected, page.root, type == 2);
			} else {
				node = new Node();
				node.text = parser.readString();
				if (type == 4) {
					// A type 4 text is both label and address, and fire hands it to command 109
					// instead of the server.
					node.url = node.text;
				}
			}
			node.link = id;
			page.root.add(node);
		}
		// A page that arrives while a proxy list shows resets the session first.
		if (THJava.proxyMode) {
			THJava.resetSession();
		}
		PageStore entry = pageCache != null ? pageCache : new PageStore();
		// A page above level 0 is kept only as the pending page, not in the store.
		if (level > 0) {
			entry.set(index, page);
			PageStore.pending = entry;
			PageStore.hasPending = true;
			// The level goes in the high 16 bits and the sub-level in the low ones, so level 2,
			// sub-level 3 gives 0x20003.
			PageStore.activeIndex = (level << 16) | subLevel;
		} else {
			// The entry at the current index is replaced and a page above level 0 has none, so
			// neither is the stored page being left.
			if (index == THJava.currentPage || THJava.linkLevel > 0) {
				THJava.currentPage = -1;
			}
			entry.store(index, page);
		}
		THJava.navigateTo(index);
	}
}
