package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;


/**
 * Cookies of pages fetched directly (the proxy keeps its own). They are kept per host, each with
 * the path it applies to, sent back on requests to that host and path, and written to the record
 * store "cookies" by flush().
 */
public final class CookieManager {
    private static CookieManager instance = null;
    private static final String STORE = "cookies";
    /** host → Vector of String[]{name, value, path, domain flag ("1" when the cookie named a domain)}. */
    private Hashtable hosts = new Hashtable();
    private boolean dirty = false;

    private CookieManager() {
    }

    public static synchronized CookieManager getInstance() {
        if (instance == null) {
            instance = new CookieManager();
            instance.load();
        }
        return instance;
    }

    /** Path of a URL up to its query, "/" when it has none. */
    private static String pathOf(String url) {
        int start = url.indexOf("://");
        start = url.indexOf('/', start < 0 ? 0 : start + 3);
        if (start < 0) {
            return "/";
        }
        int end = start;
        while (end < url.length() && "?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        return url.substring(start, end);
    }

    /** The Cookie header value for a request to url, or null when no cookie applies. */
    public static String cookieFor(String url) {
        CookieManager m = getInstance();
        String host = Cancelable.hostOf(url);
        if (host == null) {
            return null;
        }
        String path = pathOf(url);
        StringBuffer sb = new StringBuffer();
        synchronized (m) {
            Enumeration keys = m.hosts.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                boolean same = key.equals(host);
                boolean parent = host.endsWith("." + key);
                if (!same && !parent) {
                    continue;
                }
                Vector list = (Vector) m.hosts.get(key);
                for (int i = 0; i < list.size(); i++) {
                    String[] c = (String[]) list.elementAt(i);
                    if ((same || "1".equals(c[3])) && path.startsWith(c[2])) {
                        if (sb.length() > 0) {
                            sb.append("; ");
                        }
                        sb.append(c[0]).append('=').append(c[1]);
                    }
                }
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Stores the cookie of one Set-Cookie header received for url. An expiry in the past
     * (max-age=0 or a negative one) removes it.
     */
    public final synchronized void setCookie(String url, String header) {
        String host = Cancelable.hostOf(url);
        if (host == null || header == null) {
            return;
        }
        String[] parts = splitAt(header, ';');
        int eq = parts[0].indexOf('=');
        if (eq <= 0) {
            return;
        }
        String name = parts[0].substring(0, eq).trim();
        String value = parts[0].substring(eq + 1).trim();
        String path = "/";
        String domainFlag = "0";
        boolean remove = false;
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i].trim();
            int k = p.indexOf('=');
            String key = (k < 0 ? p : p.substring(0, k)).trim().toLowerCase();
            String v = k < 0 ? "" : p.substring(k + 1).trim();
            if (key.equals("path") && v.startsWith("/")) {
                path = v;
            } else if (key.equals("domain") && v.length() > 0) {
                String d = v.startsWith(".") ? v.substring(1).toLowerCase() : v.toLowerCase();
                // Only the host itself or one of its parent domains below the top level may be named.
                if (host.equals(d) || (d.indexOf('.') > 0 && host.endsWith("." + d))) {
                    host = d;
                    domainFlag = "1";
                }
            } else if (key.equals("max-age")) {
                remove = v.startsWith("-") || v.equals("0");
            }
        }
        Vector list = (Vector) this.hosts.get(host);
        if (list == null) {
            list = new Vector();
            this.hosts.put(host, list);
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            String[] c = (String[]) list.elementAt(i);
            if (c[0].equals(name) && c[2].equals(path)) {
                list.removeElementAt(i);
            }
        }
        if (!remove) {
            list.addElement(new String[]{name, value, path, domainFlag});
        }
        this.dirty = true;
    }

    private static String[] splitAt(String s, char sep) {
        Vector v = new Vector();
        int from = 0;
        int at;
        while ((at = s.indexOf(sep, from)) >= 0) {
            v.addElement(s.substring(from, at));
            from = at + 1;
        }
        v.addElement(s.substring(from));
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /** Forgets every cookie, in memory and in the record store. */
    public final synchronized void clear() {
        this.hosts.clear();
        this.dirty = false;
        Settings.saveRecord(STORE, null);
    }

    /** Writes the cookies to the record store when they changed since the last load or flush. */
    public final synchronized void flush() {
        if (!this.dirty) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(this.hosts.size());
            Enumeration keys = this.hosts.keys();
            while (keys.hasMoreElements()) {
                String host = (String) keys.nextElement();
                Vector list = (Vector) this.hosts.get(host);
                out.writeUTF(host);
                out.writeInt(list.size());
                for (int i = 0; i < list.size(); i++) {
                    String[] c = (String[]) list.elementAt(i);
                    for (int j = 0; j < 4; j++) {
                        out.writeUTF(c[j]);
                    }
                }
            }
            Settings.saveRecord(STORE, bytes.toByteArray());
            this.dirty = false;
        } catch (Exception e) {
        }
    }

    private void load() {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Settings.loadRecord(STORE)));
            for (int n = in.readInt(); n > 0; n--) {
                String host = in.readUTF();
                Vector list = new Vector();
                for (int k = in.readInt(); k > 0; k--) {
                    list.addElement(new String[]{in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()});
                }
                this.hosts.put(host, list);
            }
        } catch (Exception e) {
        }
    }
}
