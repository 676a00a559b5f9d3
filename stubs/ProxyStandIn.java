/*
 * ProxyStandIn: a plain stand-in for the proxy server that fetches and renders web pages for the
 * phone. It fetches nothing: it keeps each client's history of addresses and builds every answer
 * from the request it receives. JDK only; run with  java stubs/ProxyStandIn.java PORT
 * It listens on 127.0.0.1 only. The answer format is described in README.md.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each request body is read as a string of tags that TAG matches one by one, and answer applies
 * them in order to the Client kept for the caller's IP address, holding one lock for the whole
 * query. Navigation tags move pos through the history and change the level and sub counters; other
 * tags store notes or add elements of their own. When the tags leave page set and the query has no
 * <FO, the answer also gets a history menu and a page of nodes built from that state. The reply is
 * a varint count followed by the elements, each led by a varint kind; an empty reply is sent with
 * no body.
 */
public class ProxyStandIn {
    private static final Pattern TAG = Pattern.compile("<(\\w+)[ ,]?([^>]*)>");

    /** Labels of the language table, by text id; language 2 is language 1 in capitals, but for the agents 104 and 105. */
    private static final Map<Integer, String> LABELS = new HashMap<>();
    static {
        String[] pairs = {
            "11", "Font size", "12", "Small", "13", "Large", "14", "Largest", "16", "Medium", "17", "Automatic",
            "18", "Exit", "19", "Menu", "20", "Cancel", "21", "Add", "22", "Open", "24", "Links", "25", "Forward",
            "26", "Back", "27", "Stop", "28", "Refresh", "29", "Close", "30", "Favorites", "31", "Tools",
            "32", "Mode", "33", "Clear history", "36", "Page", "37", "Normal view", "38", "Full screen",
            "39", "Extras", "42", "Clear view", "43", "Layout", "44", "Rotation", "45", "Select", "46", "Delete",
            "47", "Delete All", "48", "OK", "49", "Clear history", "50", "Clear all visited pages?", "51", "Save",
            "52", "Error", "56", "The last command could not be completed.", "58", "Browser", "59", "Enter URL",
            "71", "About", "80", "History", "90", "Next level", "91", "Previous level", "93", "Fast",
            "94", "Standard", "95", "Normal", "96", "Narrow", "97", "Wide", "99", "Clear",
            "104", "Mozilla/5.0 (desktop)", "105", "Phone/1.0 (MIDP-2.0)", "107", "Retry", "110", "Feeds",
            "117", "Save", "118", "Open", "124", "Report entry", "125", "Report a problem", "126", "Problem",
            "127", "Add Info", "128", "Send", "134", "Memory is low.", "138", "Use phone agent",
            "139", "Use desktop agent", "142", "Delete all favorites?", "143", "Delete all history?",
            "144", "Delete all feeds?", "148", "Add...", "149", "Go to", "152", "Help", "153", "Settings",
            "154", "Privacy", "155", "News", "156", "Weather", "157", "Search", "158", "Accept",
            "166", "Links followed", "169", "Language packs", "172", "More", "181", "Language", "185", "Off",
            "214", "The list is empty.", "233", "Delete this favorite?", "234", "Delete this feed?", "248", "Message"
        };
        for (int i = 0; i < pairs.length; i += 2) {
            LABELS.put(Integer.parseInt(pairs[i]), pairs[i + 1]);
        }
    }

    /** What the stand-in keeps of one client. */
    static final class Client {
        final List<String> history = new ArrayList<>();
        int pos = -1;
        int level = 0;
        int sub = 0;
        List<String> items = new ArrayList<>();
        final Map<String, String> notes = new LinkedHashMap<>();
    }

    private final Map<String, Client> clients = new HashMap<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("ProxyStandIn listening on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port) throws IOException {
        ProxyStandIn standIn = new ProxyStandIn();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    void handle(HttpExchange exchange) throws IOException {
        String query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] answer = answer(exchange.getRemoteAddress().getAddress().getHostAddress(), query);
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** Runs the tags of a query in order and answers with the elements they call for. */
    synchronized byte[] answer(String clientAddress, String query) {
        Client client = clients.computeIfAbsent(clientAddress, k -> new Client());
        List<byte[]> elements = new ArrayList<>();
        LinkedHashSet<String> names = new LinkedHashSet<>();
        boolean page = false;
        // <FO asks for the font alone: no page, and the <HP> in front of it goes nowhere.
        boolean fontOnly = query.contains("<FO");
        Matcher m = TAG.matcher(query);
        while (m.find()) {
            String name = m.group(1);
            String arg = m.group(2).trim();
            names.add(name);
            switch (name) {
                case "LN" -> {
                    String[] parts = arg.split(" ");
                    int id = Integer.parseInt(parts[parts.length - 1]);
                    elements.add(language(id == 2 ? 2 : 1));
                    elements.add(items(8, new int[] {1, 2}, new String[] {"English", "ENGLISH (capitals)"}));
                    elements.add(items(7, new int[] {1}, new String[] {"Latin"}));
                }
                case "EU" -> elements.add(element(2, str("Terms of use"),
                        str("The pages you ask for are fetched and shown by this server. Accept to go on.")));
                case "FB" -> {
                    int index = Integer.parseInt(arg.split(" ")[0]);
                    if (index >= 0 && index < client.history.size()) {
                        client.pos = index;
                    }
                }
                case "HP" -> page = fontOnly || go(client, "home");
                case "url" -> page = go(client, arg);
                case "GB" -> page = step(client, -1);
                case "GF" -> page = step(client, 1);
                case "RF" -> page = client.pos >= 0;
                case "KD" -> {
                    if (client.pos >= 0) {
                        String current = client.history.get(client.pos);
                        client.history.clear();
                        client.history.add(current);
                        client.pos = 0;
                        elements.add(element(4, str("History cleared; " + current + " stays.")));
                        page = true;
                    }
                }
                case "CN" -> {
                    int n = Integer.parseInt(arg);
                    if (n == 0) {
                        client.level = 0;
                    } else if (n == 1) {
                        client.level = 1;
                    } else if (n == 2) {
                        client.level = 2;
                    }
                    client.sub = n == 3 ? Math.max(client.sub - 1, 0) : 0;
                    page = client.pos >= 0;
                }
                case "mc" -> page = follow(client, Integer.parseInt(arg));
                case "dm", "lm" -> {
                    int selected = Integer.parseInt(arg);
                    if (selected < client.items.size()) {
                        client.notes.put("Choice", client.items.get(selected));
                    }
                }
                case "SR" -> {
                    client.notes.put("Reports", arg.equals("1") ? "on" : "off");
                    elements.add(element(5, str("Reports " + client.notes.get("Reports"))));
                    page = client.pos >= 0;
                }
                case "UA", "FZ", "LP", "DR", "FO" -> {
                    client.notes.put(name, arg);
                    page |= client.pos >= 0 && !name.equals("LP");
                    if (name.equals("FZ")) {
                        elements.add(element(9, number(Integer.parseInt(arg.split(",")[0]))));
                    }
                }
                default -> { }
            }
        }
        if (page && !fontOnly) {
            elements.add(entries(client));
            elements.add(page(client, names));
        }
        if (elements.isEmpty()) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varint(out, elements.size());
        elements.forEach(out::writeBytes);
        return out.toByteArray();
    }

    /** A new address ends the history after the current one. */
    private static boolean go(Client client, String address) {
        while (client.history.size() > client.pos + 1) {
            client.history.remove(client.history.size() - 1);
        }
        client.history.add(address);
        client.pos = client.history.size() - 1;
        client.level = 0;
        client.sub = 0;
        return true;
    }

    private static boolean step(Client client, int by) {
        client.pos = Math.max(0, Math.min(client.history.size() - 1, client.pos + by));
        client.level = 0;
        return client.pos >= 0;
    }

    /** Link 1 leads on from the page; link 2 opens the page at the next link level, or one step deeper in it. */
    private static boolean follow(Client client, int link) {
        if (client.pos < 0) {
            return false;
        }
        if (link == 1 && client.level == 0) {
            return go(client, client.history.get(client.pos) + "/next");
        }
        if (client.level == 0) {
            client.level = 1;
        } else {
            client.sub++;
        }
        return true;
    }

    private byte[] page(Client client, LinkedHashSet<String> names) {
        String address = client.history.get(client.pos);
        if (client.level > 0) {
            address += " (level " + client.level + "." + client.sub + ")";
        }
        ByteArrayOutputStream nodes = new ByteArrayOutputStream();
        List<String> lines = new ArrayList<>();
        lines.add("Address: " + address);
        lines.add("Page " + (client.pos + 1) + " of " + client.history.size());
        lines.add("Received: " + String.join(" ", names));
        client.notes.forEach((k, v) -> lines.add(k + ": " + v));
        int count = 0;
        for (String line : lines) {
            nodes.writeBytes(node(0, 0, line));
            count++;
        }
        nodes.writeBytes(node(1, 1, "Next: " + address + "/next"));
        nodes.writeBytes(node(1, 2, "Open at the next link level"));
        nodes.writeBytes(node(4, 4, "http://" + client.history.get(client.pos)));
        client.items = new ArrayList<>(names);
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        for (String item : client.items) {
            items.writeBytes(item.getBytes(StandardCharsets.UTF_8));
            items.write(0xFE);
        }
        varint(nodes, 2);
        varint(nodes, 3);
        varint(nodes, 0);
        bytes(nodes, items.toByteArray());
        count += 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varint(out, 1);
        varint(out, client.pos);
        varint(out, client.history.size() - 1);
        varint(out, client.level);
        varint(out, client.sub);
        out.writeBytes(str(client.history.get(client.pos)));
        out.writeBytes(str(address.substring(address.lastIndexOf('/') + 1)));
        varint(out, count);
        out.writeBytes(nodes.toByteArray());
        return out.toByteArray();
    }

    private static byte[] node(int type, int id, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varint(out, type);
        varint(out, id);
        out.writeBytes(str(text));
        return out.toByteArray();
    }

    /** A table of 261 strings in the format Texts reads, with its id and a direction of 0. */
    private static byte[] language(int id) {
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        varint(table, 261);
        for (int i = 0; i < 261; i++) {
            String label = LABELS.getOrDefault(i, "");
            table.writeBytes(str(id == 2 && i != 104 && i != 105 ? label.toUpperCase() : label));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varint(out, 3);
        varint(out, id);
        varint(out, 0);
        bytes(out, table.toByteArray());
        return out.toByteArray();
    }

    /** The node menu: the client's history, the current address preselected and of type 1. */
    private static byte[] entries(Client client) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varint(out, 6);
        varint(out, client.pos);
        varint(out, client.history.size());
        for (int i = 0; i < client.history.size(); i++) {
            varint(out, i == client.pos ? 1 : 0);
            out.writeBytes(str(client.history.get(i)));
            out.writeBytes(str(client.history.get(i)));
        }
        return out.toByteArray();
    }

    private static byte[] items(int kind, int[] keys, String[] labels) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varint(out, kind);
        varint(out, keys.length);
        for (int i = 0; i < keys.length; i++) {
            varint(out, keys[i]);
            out.writeBytes(str(labels[i]));
        }
        return out.toByteArray();
    }

    private static byte[] element(int kind, byte[]... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varint(out, kind);
        for (byte[] field : fields) {
            out.writeBytes(field);
        }
        return out.toByteArray();
    }

    /** Seven bits a byte, the most significant group first; the last byte has its high bit set. */
    static void varint(ByteArrayOutputStream out, int value) {
        int shift = 28;
        while (shift > 0 && (value >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write((value >>> shift) & 0x7F);
        }
        out.write((value & 0x7F) | 0x80);
    }

    private static void bytes(ByteArrayOutputStream out, byte[] data) {
        varint(out, data.length);
        out.writeBytes(data);
    }

    private static byte[] number(int value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varint(out, value);
        return out.toByteArray();
    }

    private static byte[] str(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bytes(out, text.getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }
}
