package proxy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * STAND-IN for the browser's transcoding proxy, an outside server this project cannot have.
 * A plain Java program, not part of the MIDlet:
 *
 *   java stubs/proxy/ProxyServer.java [--port 8780] [--root DIR]
 *
 * It listens on the loopback address only and answers what the request task (unnamed.Cancelable)
 * posts to it (form fields url, mode, method, referer, width, n/v pairs):
 *  - mode 0/1 (page): reads the named page (a file under --root, whose address is this server's
 *    http address and path, "http://command/command=startpage" = root/index.html or a listing of
 *    the root's pages, or a URL on this machine's loopback host, a form's fields sent there with
 *    the browser's method and encoding), and sends the packet stream PageLoader.parseAll reads: a
 *    page script (packet 20012: page start, title, links, text runs, images, form fields, named
 *    places, end), one packet per image, then -1. A page asked for by name comes with its address
 *    (header Content-Location). A body that is neither a page (HTML, XHTML, WML, text; a server
 *    that names no type is taken to send HTML) nor an image is a file: the answer is a page naming
 *    it, with the download commands the download command below sends.
 *  - a request without these fields (the browser fetching one of these pages directly): plain
 *    HTTP, the same page as HTML; /search?q=WORDS is the search engine's result page.
 *  - the service commands (n/v fields "command" with no page URL): download and uclx fetch the
 *    named file and answer with the download commands (dwurl names /dl here, which sends the file
 *    fetched again); saveto fetches it and keeps it under root/saveto/, answering with a page that
 *    says so; delck drops the origin servers' cookies kept for the browser (sent back as Cookie on
 *    later requests to the server that set them) and answers with a page that says so.
 *  - the bookmark sync (command favo_fn, uploadfavo_fn, downloadfavo_fn): a page that links both
 *    directions; an upload's rows are kept in root/favorites.txt and a download sends them back
 *    as the favorec command (deflated) BookmarkScreen imports.
 *  - mode 3 (service): the start-up config message PageLoader.parseResponse accepts (type 92,
 *    status 200, protobuf), one entry per file in root/config/ (a file NAME.txt is the section
 *    NAME written as text, see sectionMessage), and this server's address as the config URL (the
 *    host whose pages may refresh the service data).
 *  - url t:cp: / t:acp: (the client's ping and statistics upload): logged, and an empty stream.
 * Every answer is computed from its input; nothing is canned. The browser finds it through the
 * system property webclient.proxy (host:port, default 127.0.0.1:8780).
 */
public final class ProxyServer {
    static File root;
    /** This server's own address, for the download links it hands out. */
    static String self;
    /** The origin servers' cookies, kept for the pages fetched for the browser (Set-Cookie in, Cookie out); delck drops them. */
    static final java.net.CookieManager cookies = new java.net.CookieManager();
    /** The service ticks received (t:cp:, t:acp:), in order. */
    public static final List<String> ticks = java.util.Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("proxy.port", 8780);
        root = new File(".");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--root")) {
                root = new File(args[i + 1]);
            }
        }
        root = root.getCanonicalFile();
        self = "http://127.0.0.1:" + port;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("proxy stand-in on " + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + ", root " + root);
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    // ------------------------------------------------------------------ HTTP

    static void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            String line = readLine(in);
            if (line == null) {
                return;
            }
            Map<String, String> headers = new HashMap<>();
            for (String h; (h = readLine(in)) != null && !h.isEmpty();) {
                int c = h.indexOf(':');
                if (c > 0) {
                    headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
                }
            }
            int len = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            byte[] body = in.readNBytes(len);
            String[] parts = line.split(" ");
            String path = parts.length > 1 ? parts[1] : "/";
            byte[] answer;
            String type = "application/octet-stream";
            String status = "200 OK";
            // A page asked for by name: its address here, which the browser takes as the page's.
            String[] location = new String[1];
            if (path.startsWith("/dl?")) {
                // A file a download command named, fetched for the browser's download.
                Doc d = fetchOrNull(first(parseParams("application/x-www-form-urlencoded", path.substring(4).getBytes(StandardCharsets.UTF_8)), "url"));
                answer = d == null ? new byte[0] : d.bytes();
                status = d == null ? "404 Not Found" : status;
            } else if (path.startsWith("/ping")) {
                answer = "ok".getBytes(StandardCharsets.US_ASCII);
                type = "text/plain";
            } else {
                List<String[]> params = parseParams(headers.getOrDefault("content-type", ""), body);
                int q = path.indexOf('?');
                if (q >= 0) {
                    params.addAll(parseParams("application/x-www-form-urlencoded", path.substring(q + 1).getBytes(StandardCharsets.UTF_8)));
                }
                String url = String.valueOf(first(params, "url"));
                if (first(params, "mode") == null) {
                    // Not the request task (it always sends a mode): a plain HTTP request for a
                    // page of this server, answered as a web server would.
                    System.out.println("proxy: " + line);
                    Doc d = own(URI.create(path));
                    answer = d == null ? new byte[0] : d.bytes();
                    type = d == null ? "text/plain" : d.type();
                    status = d == null ? "404 Not Found" : status;
                } else if (url.startsWith("t:cp:") || url.startsWith("t:acp:")) {
                    answer = serviceTick(url, params);
                } else {
                    answer = "3".equals(first(params, "mode")) ? configMessage() : pageStream(params, location);
                }
            }
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + answer.length
                    + (location[0] == null ? "" : "\r\nContent-Location: " + location[0]) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(answer);
            out.flush();
        } catch (Exception e) {
            System.err.println("proxy: " + e);
        }
    }

    /** The client's periodic ping (t:cp:) or statistics upload (t:acp:): logged, answered with an empty stream. */
    static byte[] serviceTick(String url, List<String[]> params) throws IOException {
        int stats = 0;
        for (String[] p : params) {
            stats += p[0].equals("msg") ? 1 : 0;
        }
        ticks.add(url);
        System.out.println("proxy: " + url + " from client " + first(params, "version") + ", " + stats + " statistics messages");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(-1);
        return bytes.toByteArray();
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return c < 0 && sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Name/value pairs of an urlencoded or multipart body, in order (names repeat). A multipart
     * part has a third entry, its file name (null for a plain field); a file's value is its bytes,
     * one char each.
     */
    static List<String[]> parseParams(String contentType, byte[] body) {
        List<String[]> out = new ArrayList<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int b = contentType.indexOf("boundary=");
        if (contentType.startsWith("multipart") && b >= 0) {
            String boundary = "--" + contentType.substring(b + 9).trim();
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int end = part.indexOf("\r\n\r\n");
                int n = part.indexOf("name=\"");
                if (end < 0 || n < 0) {
                    continue;
                }
                String name = part.substring(n + 6, part.indexOf('"', n + 6));
                String value = part.substring(end + 4);
                if (value.endsWith("\r\n")) {
                    value = value.substring(0, value.length() - 2);
                }
                int f = part.substring(0, end).indexOf("filename=\"");
                String file = f < 0 ? null : utf8(part.substring(f + 10, part.indexOf('"', f + 10)));
                out.add(new String[]{utf8(name), file == null ? utf8(value) : value, file});
            }
            return out;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String n = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.add(new String[]{URLDecoder.decode(n, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8)});
        }
        return out;
    }

    static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    static String first(List<String[]> params, String name) {
        for (String[] p : params) {
            if (p[0].equals(name)) {
                return p[1];
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ fetching

    /** A fetched document: its bytes, the address it came from, its content type. */
    record Doc(byte[] bytes, String url, String type) {
    }

    static boolean isLoopback(String host) {
        try {
            return host != null && InetAddress.getByName(host).isLoopbackAddress();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads url: a page of this server (see own), a file under root ("file:" URL, a name, or
     * http://host/path mirrored as root/host/path), or an http URL on the loopback host. query is
     * sent as the GET query or the POST body. Returns null when there is nothing to read.
     */
    static Doc fetch(String url, String method, String query) throws IOException {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            URI uri = URI.create(url);
            if (isLoopback(uri.getHost())) {
                String target = url;
                boolean post = "POST".equalsIgnoreCase(method) && query != null;
                boolean multipart = post && query.startsWith("--" + BOUNDARY);
                if (!post && query != null && !query.isEmpty()) {
                    target += (url.indexOf('?') < 0 ? "?" : "&") + query;
                }
                if (("http://127.0.0.1:" + uri.getPort()).equals(self)) {
                    return own(URI.create(target));
                }
                HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
                List<String> kept = cookies.get(URI.create(target), Map.of()).getOrDefault("Cookie", List.of());
                if (!kept.isEmpty()) {
                    c.setRequestProperty("Cookie", String.join("; ", kept));
                }
                if (post) {
                    c.setDoOutput(true);
                    c.setRequestMethod("POST");
                    c.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=" + BOUNDARY : "application/x-www-form-urlencoded");
                    c.getOutputStream().write(query.getBytes(multipart ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8));
                }
                int status = c.getResponseCode();
                cookies.put(URI.create(c.getURL().toString()), c.getHeaderFields());
                if (status != 200) {
                    return null;
                }
                try (InputStream in = c.getInputStream()) {
                    return new Doc(in.readAllBytes(), c.getURL().toString(), c.getContentType() == null ? "text/html" : c.getContentType());
                }
            }
            String path = uri.getHost() + (uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath());
            return readFile(path.endsWith("/") ? path + "index.html" : path, url);
        }
        if (url.startsWith("file:")) {
            File f = new File(URI.create(url)).getCanonicalFile();
            return readFile(root.toPath().relativize(f.toPath()).toString(), url);
        }
        String name = url.startsWith("/") ? url.substring(1) : url;
        return readFile(name, self + "/" + name);
    }

    /**
     * A page of this server by its address (self + path), the same whether the browser fetches it
     * directly or the request task asks for it: /search?q=WORDS the result page, / the start
     * page, any other path the file under root. Null when there is no such file.
     */
    static Doc own(URI uri) throws IOException {
        String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        if (path.equals("/search")) {
            List<String[]> q = parseParams("application/x-www-form-urlencoded",
                    String.valueOf(uri.getRawQuery()).getBytes(StandardCharsets.UTF_8));
            return search(first(q, "q") == null ? "" : first(q, "q"));
        }
        if (path.equals("/")) {
            Doc index = readFile("index.html", self + "/index.html");
            return index != null ? index : listing();
        }
        return readFile(path, self + uri.getRawPath());
    }

    /**
     * The search engine's answer: a result page that links the pages under root whose text holds
     * every word of words (case aside), or says that none does.
     */
    static Doc search(String words) throws IOException {
        String[] wanted = words.trim().toLowerCase(Locale.ROOT).split("\\s+");
        StringBuilder links = new StringBuilder();
        List<java.nio.file.Path> files;
        try (java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(root.toPath())) {
            files = walk.filter(Files::isRegularFile).sorted().toList();
        }
        for (java.nio.file.Path f : files) {
            String name = root.toPath().relativize(f).toString().replace(File.separatorChar, '/');
            Doc d = readFile(name, self + "/" + name);
            if (d == null || !(d.type().contains("html") || d.type().contains("wml"))) {
                continue;
            }
            StringBuilder text = new StringBuilder();
            String title = name;
            boolean inTitle = false;
            for (Object t : tokenize(decode(d))) {
                if (t instanceof Tag tag) {
                    inTitle = tag.name.equals("title") && !tag.end;
                } else if (inTitle) {
                    title = ((String) t).trim();
                } else {
                    text.append(' ').append(t);
                }
            }
            String lower = text.toString().toLowerCase(Locale.ROOT);
            if (!words.isBlank() && Arrays.stream(wanted).allMatch(lower::contains)) {
                links.append("<p><a href=\"").append(escape(d.url())).append("\">").append(escape(title)).append("</a></p>");
            }
        }
        String esc = escape(words.trim());
        String body = links.length() > 0 ? links.toString() : "<p>No page holds " + esc + ".</p>";
        return new Doc(("<html><head><title>Search: " + esc + "</title></head><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8), self + "/search?q=" + URLEncoder.encode(words, StandardCharsets.UTF_8), "text/html");
    }

    static Doc fetchOrNull(String url) {
        try {
            return url == null || url.isEmpty() ? null : fetch(url, "GET", null);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    static Doc readFile(String path, String url) throws IOException {
        File f = new File(root, path.startsWith("/") ? path.substring(1) : path).getCanonicalFile();
        if (!f.getPath().startsWith(root.getPath()) || !f.isFile()) {
            return null;
        }
        // A page named without an extension ("index") is taken for HTML.
        String type = Files.probeContentType(f.toPath());
        return new Doc(Files.readAllBytes(f.toPath()), url, type == null ? "text/html" : type);
    }

    /** The page the request asks for, or an error page that names it. */
    static Doc requested(List<String[]> params) throws IOException {
        String url = first(params, "url");
        if (url == null || url.isEmpty() || url.startsWith("http://command/command=startpage")) {
            return own(URI.create(self + "/"));
        }
        String method = first(params, "method");
        // A form the browser sent as multipart (its parts carry a file name entry) goes on as one.
        String query = formQuery(params, "POST".equalsIgnoreCase(method) && params.stream().anyMatch(p -> p.length > 2));
        Doc d;
        try {
            d = fetch(url, method, query);
        } catch (IOException e) {
            d = null;
        }
        if (d != null) {
            return d;
        }
        String esc = escape(url);
        return new Doc(("<html><head><title>" + esc + "</title></head><body><p>The stand-in proxy cannot read " + esc
                + "</p></body></html>").getBytes(StandardCharsets.UTF_8), url, "text/html");
    }

    /**
     * A service command (the request's n/v fields): download and uclx (the net-disk download)
     * fetch the named file and add the download commands PageLoader hands to the download form;
     * saveto fetches it and keeps it under root/saveto/; fullimg answers the image itself, zoomed
     * (see zoomed); delck drops the kept cookies. The page says what was done. Other
     * commands ask for the page as before.
     */
    static Doc command(List<String[]> params, List<String[]> commands) throws IOException {
        Map<String, String> f = new HashMap<>();
        for (int i = 0; i + 1 < params.size(); i++) {
            if (params.get(i)[0].equals("n") && params.get(i + 1)[0].equals("v")) {
                f.put(params.get(i)[1], params.get(i + 1)[1]);
            }
        }
        String command = f.get("command");
        if (command != null && command.endsWith("favo_fn")) {
            return favorites(command, params, commands);
        }
        if ("delck".equals(command)) {
            int dropped = cookies.getCookieStore().getCookies().size();
            cookies.getCookieStore().removeAll();
            return new Doc(("<html><head><title>Cookies cleared</title></head><body><p>The stand-in proxy dropped the cookies it kept for your pages: "
                    + dropped + ".</p></body></html>").getBytes(StandardCharsets.UTF_8), self + "/delck", "text/html");
        }
        if (!List.of("download", "uclx", "saveto", "fullimg").contains(command)) {
            return requested(params);
        }
        String link = f.getOrDefault("url", f.getOrDefault("img_url", f.getOrDefault("link_url", f.get("page_url"))));
        Doc file = fetchOrNull(link);
        if (file != null && command.equals("fullimg")) {
            return zoomed(file, Page.parseInt(f.get("zoom")));
        }
        if (file != null && !command.equals("saveto")) {
            return announce(link, file, f.getOrDefault("ref", f.getOrDefault("page_url", "")), f.getOrDefault("link_cookie", ""), self + "/" + command, commands);
        }
        String name = fileName(link);
        String text;
        if (file == null) {
            text = "The stand-in proxy cannot read " + link;
        } else {
            File dir = new File(root, "saveto");
            dir.mkdirs();
            Files.write(new File(dir, name).toPath(), file.bytes());
            text = "Saved " + name + " (" + file.bytes().length + " bytes) to saveto/";
        }
        return namePage(name, text, self + "/" + command);
    }

    static String fileName(String link) {
        String path = link == null ? "" : URI.create(link.replace(" ", "%20")).getPath();
        String name = URLDecoder.decode(path == null ? "" : path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
        return name.isEmpty() ? "index.html" : name;
    }

    static Doc namePage(String name, String text, String url) {
        return new Doc(("<html><head><title>" + escape(name) + "</title></head><body><p>" + escape(text) + "</p></body></html>")
                .getBytes(StandardCharsets.UTF_8), url, "text/html");
    }

    /** A file fetched from link, announced with the download commands PageLoader hands to the download form. */
    static Doc announce(String link, Doc file, String referer, String cookie, String url, List<String[]> commands) {
        String name = fileName(link);
        commands.add(new String[]{"download_type", "download_by_ucweb"});
        commands.add(new String[]{"dwurl", self + "/dl?url=" + URLEncoder.encode(link, StandardCharsets.UTF_8)});
        commands.add(new String[]{"dwreferer", referer});
        commands.add(new String[]{"dwfilename", name});
        commands.add(new String[]{"dwcookie", cookie});
        return namePage(name, name + " (" + file.bytes().length + " bytes)", url);
    }

    /** Where the bookmarks uploaded by uploadfavo_fn are kept: BookmarkScreen.exportStrings' rows. */
    static File favoritesFile() {
        return new File(root, "favorites.txt");
    }

    /**
     * The bookmark sync page (u:bsc favo_fn, u:bsd downloadfavo_fn, u:bsu uploadfavo_fn). An upload
     * (fields favoData, favoData2, ...) replaces the kept bookmarks; a download sends them back as
     * the favorec command: deflated, one char per byte. The page says how many rows are kept and
     * links to both directions.
     */
    static Doc favorites(String command, List<String[]> params, List<String[]> commands) throws IOException {
        File store = favoritesFile();
        if (command.equals("uploadfavo_fn")) {
            StringBuilder data = new StringBuilder();
            for (int i = 0; i + 1 < params.size(); i++) {
                if (params.get(i)[0].equals("n") && params.get(i)[1].startsWith("favoData")) {
                    data.append(params.get(i + 1)[1]);
                }
            }
            Files.write(store.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        }
        byte[] kept = store.isFile() ? Files.readAllBytes(store.toPath()) : new byte[0];
        if (command.equals("downloadfavo_fn") && kept.length > 0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(out)) {
                z.write(kept);
            }
            commands.add(new String[]{"favorec", new String(out.toByteArray(), StandardCharsets.ISO_8859_1)});
        }
        int rows = 0;
        for (String row : new String(kept, StandardCharsets.UTF_8).split("`")) {
            rows += row.matches("\\d+\\|.*") ? 1 : 0;
        }
        String title = command.equals("uploadfavo_fn") ? "Bookmarks uploaded" : command.equals("downloadfavo_fn") ? "Bookmarks downloaded" : "Bookmark sync";
        return new Doc(("<html><head><title>" + title + "</title></head><body><p>" + title + ": " + rows
                + " kept on the server.</p><p><a href=\"ext:upload_favo\">Upload</a></p><p><a href=\"u:bsd\">Download</a></p></body></html>")
                .getBytes(StandardCharsets.UTF_8), self + "/" + command, "text/html");
    }

    /**
     * The image of "view image" at a zoom: 1, 3 and 5 times its size (the browser's 100%, 300% and
     * 500%); the larger codes (99, 999) and an image that does not decode give it as it is.
     */
    static Doc zoomed(Doc image, int zoom) throws IOException {
        java.awt.image.BufferedImage in = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(image.bytes()));
        if (in == null || zoom <= 1 || zoom >= 99) {
            return image;
        }
        java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(in.getWidth() * zoom, in.getHeight() * zoom,
                java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = out.createGraphics();
        g.drawImage(in, 0, 0, out.getWidth(), out.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(out, "png", bytes);
        return new Doc(bytes.toByteArray(), image.url(), "image/png");
    }

    /** Links to the root's pages, so a start page exists without an index.html. */
    static Doc listing() {
        StringBuilder sb = new StringBuilder("<html><head><title>" + escape(root.getName()) + "</title></head><body>");
        String[] names = root.list();
        Arrays.sort(names == null ? new String[0] : names);
        for (String n : names == null ? new String[0] : names) {
            if (n.endsWith(".html") || n.endsWith(".htm")) {
                sb.append("<a href=\"").append(escape(n)).append("\">").append(escape(n)).append("</a><br>");
            }
        }
        return new Doc(sb.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8), self + "/", "text/html");
    }

    /** The boundary of a form the stand-in forwards as multipart/form-data. */
    static final String BOUNDARY = "----standin-form";

    /**
     * The submitted form fields as a query, or with multipart as a multipart/form-data body (one
     * char a byte) whose files are sent as they came. The page gave inputs numeric names (their
     * ids in the script); when there are fields, they are turned back into the real names by reading
     * the referring page again.
     */
    static String formQuery(List<String[]> params, boolean multipart) throws IOException {
        Map<String, String> ids = new HashMap<>();
        String referer = first(params, "referer");
        if (referer != null && params.stream().anyMatch(p -> p[0].equals("n"))) {
            Doc from = fetch(referer, "GET", null);
            if (from != null) {
                Page p = new Page(from.url(), 240);
                p.convert(decode(from));
                ids = p.fieldNames;
            }
        }
        StringBuilder sb = new StringBuilder();
        String name = null;
        for (String[] p : params) {
            if (p[0].equals("n")) {
                name = ids.getOrDefault(p[1], p[1]);
            } else if (p[0].equals("v") && name != null) {
                if (!name.equals("clientAction") && multipart) {
                    boolean file = p.length > 2 && p[2] != null;
                    sb.append("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"").append(latin1(name))
                            .append(file ? "\"; filename=\"" + latin1(p[2]) + "\"\r\nContent-Type: application/octet-stream" : "\"")
                            .append("\r\n\r\n").append(file ? p[1] : latin1(p[1])).append("\r\n");
                } else if (!name.equals("clientAction")) {
                    sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=')
                            .append(URLEncoder.encode(p[1], StandardCharsets.UTF_8));
                }
                name = null;
            }
        }
        return sb.length() == 0 ? null : multipart ? sb + "--" + BOUNDARY + "--\r\n" : sb.toString();
    }

    /** Text as its UTF-8 bytes, one char each. */
    static String latin1(String s) {
        return new String(s.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }

    static String decode(Doc d) {
        String cs = "UTF-8";
        int at = d.type().toLowerCase(Locale.ROOT).indexOf("charset=");
        if (at >= 0) {
            cs = d.type().substring(at + 8).replace("\"", "").split(";")[0].trim();
        } else {
            String head = new String(d.bytes(), 0, Math.min(d.bytes().length, 1024), StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
            int m = head.indexOf("charset=");
            if (m >= 0) {
                int e = m + 8;
                while (e < head.length() && "\"' />;".indexOf(head.charAt(e)) < 0) {
                    e++;
                }
                cs = head.substring(m + 8, e).replace("\"", "").replace("'", "");
            }
        }
        try {
            return new String(d.bytes(), cs);
        } catch (IOException e) {
            return new String(d.bytes(), StandardCharsets.UTF_8);
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ the packet stream

    static byte[] pageStream(List<String[]> params, String[] location) throws IOException {
        List<String[]> commands = new ArrayList<>();
        Doc doc = params.stream().anyMatch(p -> p[0].equals("n") && p[1].equals("command")) ? command(params, commands) : requested(params);
        String url = first(params, "url");
        String type = doc.type();
        if (!type.startsWith("text/") && !type.contains("xhtml") && !type.contains("wml") && !type.startsWith("image/")) {
            // Not a page (HTML, XHTML, WML, text) nor an image: a file, announced as the download command does.
            doc = announce(doc.url(), doc, first(params, "referer") == null ? "" : first(params, "referer"), "", doc.url(), commands);
        }
        if (url != null && !url.isEmpty() && url.indexOf(':') < 0) {
            location[0] = doc.url();
        }
        int width = 240;
        try {
            width = Math.max(120, Integer.parseInt(first(params, "width")));
        } catch (Exception e) {
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Page page = new Page(doc.url(), width);
        page.commands.addAll(commands);
        if (doc.type().startsWith("image/")) {
            page.imageOnly(doc.url(), doc.bytes());
        } else {
            page.convert(decode(doc));
        }
        byte[] script = page.script.toByteArray();
        boolean wml = doc.type().contains("wml");
        out.writeInt(20012);
        out.writeInt(script.length);
        out.writeUTF(wml ? "media:wml" : "media:xhtml");
        out.writeInt(0);
        out.write(script);
        for (int i = 0; i < page.images.size(); i++) {
            byte[] data = imageBytes(page.images.get(i), doc);
            if (data != null) {
                out.writeInt(2);
                out.writeInt(data.length);
                out.writeUTF(Integer.toString(i + 1));
                out.write(data);
            }
        }
        out.writeInt(-1);
        return bytes.toByteArray();
    }

    static byte[] imageBytes(String src, Doc doc) {
        try {
            if (doc.type().startsWith("image/")) {
                return doc.bytes();
            }
            Doc d = fetch(src, "GET", null);
            return d == null ? null : d.bytes();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * One page turned into script records (PageLoader.runScript's opcodes) with a plain
     * top-down layout: each block starts a line, text runs and images flow across the width.
     */
    static final class Page {
        final String base;
        final int width;
        final ByteArrayOutputStream script = new ByteArrayOutputStream();
        final List<String> images = new ArrayList<>();
        final Map<String, String> fieldNames = new LinkedHashMap<>();
        /** Page commands (op 34, name and value) sent at the page's end. */
        final List<String[]> commands = new ArrayList<>();
        int x = 0, y = 0, lineHeight = 16;
        int bold = 0, size = 0, align = 0, color = 0;
        boolean inLink = false, pre = false;
        int formId = 0, nextId = 1;
        String title = null;
        boolean started = false;

        Page(String base, int width) {
            this.base = base;
            this.width = width;
        }

        String resolve(String ref) {
            if (ref == null) {
                return null;
            }
            try {
                URI u = URI.create(ref.trim().replace(" ", "%20"));
                // a link such as ext:cp:TEXT or tel: is sent as written
                return u.isOpaque() ? ref.trim() : URI.create(base.replace(" ", "%20")).resolve(u).toString();
            } catch (Exception e) {
                return ref;
            }
        }

        // --- records: u8 opcode, u16 argument bytes, arguments (slot byte + value)
        final class Op {
            final int code;
            final ByteArrayOutputStream args = new ByteArrayOutputStream();
            final DataOutputStream a = new DataOutputStream(args);

            Op(int code) {
                this.code = code;
            }

            Op i(int slot, int v) throws IOException {
                a.writeByte(60 + slot);
                a.writeInt(v);
                return this;
            }

            Op h(int slot, int v) throws IOException {
                a.writeByte(100 + slot);
                a.writeShort(v);
                return this;
            }

            Op b(int slot, int v) throws IOException {
                a.writeByte(20 + slot);
                a.writeByte(v);
                return this;
            }

            Op s(int slot, String v) throws IOException {
                if (v != null) {
                    byte[] u = v.getBytes(StandardCharsets.UTF_8);
                    a.writeByte(80 + slot);
                    a.writeShort(u.length);
                    a.write(u);
                }
                return this;
            }

            void emit() throws IOException {
                DataOutputStream o = new DataOutputStream(script);
                o.writeByte(code);
                o.writeShort(args.size());
                args.writeTo(o);
            }
        }

        static int pack(int hi, int lo) {
            return (Math.min(hi, 4095) << 20) | Math.min(lo, 0xFFFFF);
        }

        void start() throws IOException {
            if (!started) {
                started = true;
                new Op(32).i(0, pack(width, 0)).i(2, 0xFFFFFF).i(3, 0).emit();
                if (title != null) {
                    new Op(39).s(0, title).emit();
                }
            }
        }

        void newLine() {
            if (x > 0) {
                x = 0;
                y += lineHeight + 2;
            }
        }

        void gap() {
            newLine();
            y += 4;
        }

        int charWidth() {
            return size == 16 ? 9 : size == 8 ? 5 : 7;
        }

        /** A text run, wrapped at the page width into several runs. */
        void text(String t) throws IOException {
            start();
            if (!pre) {
                t = t.replaceAll("\\s+", " ");
                if (x == 0) {
                    t = t.stripLeading();
                }
            }
            int cw = charWidth();
            lineHeight = size == 16 ? 22 : 16;
            while (!t.isEmpty()) {
                int room = Math.max(1, (width - x) / cw);
                String run = t;
                if (t.length() > room) {
                    int cut = t.lastIndexOf(' ', room);
                    cut = cut <= 0 ? (x > 0 ? 0 : room) : cut + 1;
                    if (cut == 0) {
                        newLine();
                        continue;
                    }
                    run = t.substring(0, cut);
                }
                t = t.substring(run.length());
                Op op = new Op(inLink ? 12 : 1).i(0, pack(x, y)).i(1, 0);
                if (!inLink || color != 0) {
                    op.i(2, color);
                }
                op.b(0, size).b(1, bold | align).s(0, run);
                if (inLink) {
                    op.h(0, 0);
                }
                op.emit();
                x += run.length() * cw;
                if (!t.isEmpty()) {
                    newLine();
                }
            }
        }

        void imageOnly(String src, byte[] data) throws IOException {
            start();
            images.add(src);
            int[] size = imageSize(src, data, 0, 0);
            new Op(2).i(0, pack(0, 0)).i(1, pack(size[0], size[1])).h(0, 1).h(1, -1).s(0, src).emit();
            new Op(112).emit();
        }

        /** Walks the HTML and writes the script. */
        void convert(String html) throws IOException {
            List<Object> tokens = tokenize(html);
            for (Object t : tokens) {
                if (t instanceof Tag tag && tag.name.equals("title") && !tag.end) {
                    int at = tokens.indexOf(t);
                    if (at + 1 < tokens.size() && tokens.get(at + 1) instanceof String s) {
                        title = s.trim().replaceAll("\\s+", " ");
                    }
                    break;
                }
            }
            boolean inTitle = false;
            String selectName = null;
            boolean inOption = false;
            String optionValue = null;
            boolean optionSelected = false;
            boolean inTextarea = false;
            String textareaName = null;
            for (Object t : tokens) {
                if (t instanceof String s) {
                    if (inTitle) {
                        continue;
                    }
                    if (inOption) {
                        start();
                        new Op(37).b(0, optionSelected ? 1 : 0).s(0, s.trim()).s(1, optionValue == null ? s.trim() : optionValue).emit();
                        inOption = false;
                        continue;
                    }
                    if (inTextarea) {
                        control(5, textareaName, s, 3);
                        inTextarea = false;
                        continue;
                    }
                    if (selectName != null) {
                        // Only options belong inside a select.
                        continue;
                    }
                    if (!s.isBlank() || x > 0) {
                        text(s);
                    }
                    continue;
                }
                Tag tag = (Tag) t;
                String n = tag.name;
                if (n.equals("title")) {
                    inTitle = !tag.end;
                    continue;
                }
                if (tag.end) {
                    switch (n) {
                        case "a" -> inLink = false;
                        case "b", "strong", "th" -> bold = 0;
                        case "h1", "h2", "h3", "h4", "h5", "h6" -> {
                            size = 0;
                            bold = 0;
                            gap();
                        }
                        case "center" -> {
                            align = 0;
                            newLine();
                        }
                        case "pre" -> {
                            pre = false;
                            newLine();
                        }
                        case "font" -> color = 0;
                        case "form" -> formId = 0;
                        case "select" -> selectName = null;
                        case "option" -> inOption = false;
                        case "textarea" -> {
                            if (inTextarea) {
                                control(5, textareaName, "", 3);
                            }
                            inTextarea = false;
                        }
                        case "p", "div", "ul", "ol", "table", "tr", "li", "dl", "dt", "dd", "blockquote" -> newLine();
                        default -> {
                        }
                    }
                    continue;
                }
                switch (n) {
                    case "br" -> {
                        start();
                        if (x == 0) {
                            y += lineHeight + 2;
                        }
                        newLine();
                    }
                    case "p", "div", "ul", "ol", "table", "tr", "dl", "dt", "dd", "blockquote" -> newLine();
                    case "li" -> {
                        newLine();
                        text("* ");
                    }
                    case "h1", "h2", "h3", "h4", "h5", "h6" -> {
                        gap();
                        size = n.equals("h1") || n.equals("h2") ? 16 : 0;
                        bold = 1;
                    }
                    case "b", "strong", "th" -> bold = 1;
                    case "center" -> {
                        newLine();
                        align = 0x10;
                    }
                    case "pre" -> {
                        newLine();
                        pre = true;
                    }
                    case "font" -> color = parseColor(tag.attr("color"));
                    case "hr" -> {
                        start();
                        newLine();
                        new Op(3).i(0, pack(0, y)).i(1, pack(width, 2)).emit();
                        y += 6;
                    }
                    case "a" -> {
                        String href = tag.attr("href");
                        if (href != null) {
                            start();
                            String target = href.startsWith("#") ? href : resolve(href);
                            new Op(33).s(0, target).h(0, 0).s(2, tag.attr("target")).emit();
                            inLink = true;
                        }
                    }
                    case "img" -> {
                        start();
                        String src = resolve(tag.attr("src"));
                        if (src == null) {
                            break;
                        }
                        images.add(src);
                        int[] size = imageSize(src, null, parseInt(tag.attr("width")), parseInt(tag.attr("height")));
                        int w = size[0], h = size[1];
                        if (x + w > width) {
                            newLine();
                        }
                        new Op(2).i(0, pack(x, y)).i(1, pack(w, h)).h(0, images.size()).h(1, inLink ? 0 : -1)
                                .s(0, src).s(1, tag.attr("alt")).emit();
                        x += w;
                        lineHeight = Math.max(lineHeight, h);
                    }
                    case "form" -> {
                        start();
                        newLine();
                        formId = 1000 + nextId++;
                        boolean post = "post".equalsIgnoreCase(tag.attr("method"));
                        boolean multipart = String.valueOf(tag.attr("enctype")).startsWith("multipart");
                        // The form record as the browser reads it: byte 0 the link type, byte 1
                        // the encoding, string 1 the method.
                        new Op(35).h(0, formId).s(0, resolve(tag.attr("action") == null ? base : tag.attr("action")))
                                .b(0, 0).b(1, multipart ? 1 : 0).s(1, post ? "post" : "get").emit();
                    }
                    case "input" -> input(tag);
                    case "textarea" -> {
                        inTextarea = true;
                        textareaName = tag.attr("name");
                    }
                    case "select" -> {
                        start();
                        selectName = tag.attr("name");
                        int id = field(selectName);
                        new Op(7).i(0, pack(x, y)).i(1, pack(120, 20)).h(0, id).b(0, tag.has("multiple") ? 1 : 0)
                                .s(0, selectName).h(2, formId).emit();
                        x += 124;
                    }
                    case "option" -> {
                        inOption = selectName != null;
                        optionValue = tag.attr("value");
                        optionSelected = tag.has("selected");
                    }
                    default -> {
                    }
                }
                // An anchor's name or an element's id: the named place (a label record) a #name link scrolls to.
                String name = n.equals("a") && tag.attr("name") != null ? tag.attr("name") : tag.attr("id");
                if (name != null) {
                    start();
                    new Op(40).s(0, name).i(0, pack(x, y)).emit();
                }
            }
            start();
            for (String[] c : commands) {
                new Op(34).s(0, c[0]).s(1, c[1]).emit();
            }
            new Op(112).emit();
        }

        /** Numeric id of a form field; the name is kept to map a submission back. */
        int field(String name) {
            int id = nextId++;
            fieldNames.put(Integer.toString(id), name == null ? "" : name);
            return id;
        }

        void control(int op, String name, String value, int kind) throws IOException {
            start();
            int id = field(name);
            int w = kind == 3 ? Math.min(width, 200) : 120;
            int h = kind == 3 ? 60 : 20;
            if (x + w > width) {
                newLine();
            }
            new Op(op).i(0, pack(x, y)).i(1, pack(w, h)).b(0, kind).h(0, id).s(0, name).s(1, value).h(1, formId).h(2, 100).emit();
            x += w + 4;
            lineHeight = Math.max(lineHeight, h);
        }

        void input(Tag tag) throws IOException {
            String type = String.valueOf(tag.attr("type")).toLowerCase(Locale.ROOT);
            String name = tag.attr("name");
            String value = tag.attr("value");
            start();
            if (type.equals("hidden")) {
                new Op(36).s(0, name).s(1, value == null ? "" : value).h(0, formId).emit();
                return;
            }
            int kind = switch (type) {
                case "reset" -> 2;
                case "submit", "button", "image" -> 3;
                case "checkbox" -> 4;
                case "radio" -> 5;
                default -> 1;
            };
            if (kind == 1 && !type.equals("file")) {
                // Text and password fields are text controls (op 5, kinds 1 and 2); op 4 kind 1 is
                // a button to the browser.
                control(5, name, value == null ? "" : value, type.equals("password") ? 2 : 1);
                return;
            }
            if (type.equals("file")) {
                int id = field(name);
                // Byte 0 is 1: a plain file field, which opens the file picker (0 would offer more
                // sources); string 0 is the field's name, as for the other controls.
                new Op(6).i(0, pack(x, y)).i(1, pack(160, 20)).h(0, id).h(1, formId).b(0, 1).s(0, name).emit();
                x += 164;
                return;
            }
            int id = field(name);
            int w = kind == 4 || kind == 5 ? 16 : kind == 3 ? Math.max(40, (value == null ? 6 : value.length()) * 7 + 12) : 120;
            if (x + w > width) {
                newLine();
            }
            // String 0 is the field's name, string 1 its value (what a checked box submits, a
            // button's text); the browser keeps the id as the name the page-wide changes use.
            new Op(4).i(0, pack(x, y)).i(1, pack(w, 20)).b(0, kind).h(0, id).s(0, name)
                    .s(1, value == null ? (kind == 4 || kind == 5 ? "on" : "") : value).b(1, tag.has("checked") ? 1 : 0).h(1, formId).emit();
            x += w + 4;
            lineHeight = Math.max(lineHeight, 20);
        }

        /**
         * The size the page gives an image; where it gives none, the image's own size, read from
         * its bytes (fetched from src when data is null).
         */
        static int[] imageSize(String src, byte[] data, int w, int h) {
            if (w == 0 || h == 0) {
                try {
                    Doc d = data == null ? fetch(src, "GET", null) : null;
                    java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(d != null ? d.bytes() : data));
                    if (image != null) {
                        return new int[]{w == 0 ? image.getWidth() : w, h == 0 ? image.getHeight() : h};
                    }
                } catch (Exception e) {
                }
            }
            return new int[]{w, h};
        }

        static int parseInt(String s) {
            try {
                return s == null ? 0 : Math.max(0, Integer.parseInt(s.replaceAll("[^0-9]", "")));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        static int parseColor(String s) {
            if (s == null) {
                return 0;
            }
            s = s.trim().toLowerCase(Locale.ROOT);
            switch (s) {
                case "red": return 0xFF0000;
                case "green": return 0x008000;
                case "blue": return 0x0000FF;
                case "gray", "grey": return 0x808080;
                case "white": return 0xFFFFFF;
                default:
            }
            try {
                return Integer.parseInt(s.startsWith("#") ? s.substring(1) : s, 16) & 0xFFFFFF;
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    // ------------------------------------------------------------------ HTML tokens

    static final class Tag {
        final String name;
        final boolean end;
        final Map<String, String> attrs = new HashMap<>();

        Tag(String name, boolean end) {
            this.name = name;
            this.end = end;
        }

        String attr(String n) {
            return attrs.get(n);
        }

        boolean has(String n) {
            return attrs.containsKey(n);
        }
    }

    /** Text (entities decoded) and tags; comments, doctypes, scripts and styles are dropped. */
    static List<Object> tokenize(String html) {
        List<Object> out = new ArrayList<>();
        int i = 0, n = html.length();
        while (i < n) {
            int lt = html.indexOf('<', i);
            if (lt < 0) {
                lt = n;
            }
            if (lt > i) {
                out.add(entities(html.substring(i, lt)));
            }
            if (lt >= n) {
                break;
            }
            if (html.startsWith("<!--", lt)) {
                int e = html.indexOf("-->", lt + 4);
                i = e < 0 ? n : e + 3;
                continue;
            }
            int gt = html.indexOf('>', lt);
            if (gt < 0) {
                out.add(entities(html.substring(lt)));
                break;
            }
            String inner = html.substring(lt + 1, gt);
            i = gt + 1;
            if (inner.startsWith("!") || inner.startsWith("?")) {
                continue;
            }
            boolean end = inner.startsWith("/");
            if (end) {
                inner = inner.substring(1);
            }
            int k = 0;
            while (k < inner.length() && !Character.isWhitespace(inner.charAt(k)) && inner.charAt(k) != '/') {
                k++;
            }
            Tag tag = new Tag(inner.substring(0, k).toLowerCase(Locale.ROOT), end);
            if (tag.name.isEmpty()) {
                continue;
            }
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("([A-Za-z_:][-A-Za-z0-9_:.]*)(?:\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\"'>]+))?").matcher(inner.substring(k));
            while (m.find()) {
                String v = m.group(2);
                if (v != null && (v.startsWith("\"") || v.startsWith("'"))) {
                    v = v.substring(1, v.length() - 1);
                }
                tag.attrs.put(m.group(1).toLowerCase(Locale.ROOT), v == null ? "" : entities(v));
            }
            out.add(tag);
            if (!end && (tag.name.equals("script") || tag.name.equals("style"))) {
                int close = html.toLowerCase(Locale.ROOT).indexOf("</" + tag.name, i);
                i = close < 0 ? n : close;
            }
        }
        return out;
    }

    static String entities(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi < 0 || semi - i > 10) {
                sb.append(c);
                continue;
            }
            String e = s.substring(i + 1, semi);
            String r = switch (e) {
                case "amp" -> "&";
                case "lt" -> "<";
                case "gt" -> ">";
                case "quot" -> "\"";
                case "apos" -> "'";
                case "nbsp" -> "\u00a0";
                default -> null;
            };
            if (r == null && e.startsWith("#")) {
                try {
                    int cp = e.startsWith("#x") || e.startsWith("#X") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
                    r = new String(Character.toChars(cp));
                } catch (Exception x) {
                    r = null;
                }
            }
            if (r == null) {
                sb.append(c);
                continue;
            }
            sb.append(r);
            i = semi;
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ the config message

    /**
     * Message 92, status 200: the 16-byte header, then the config (field numbers are the
     * template's child index + 1): field 1 repeated entries {1 key, 2 version, 3 max age,
     * 4 raw, 5 deflated, 6 has header, 8 bytes}, one per file in root/config/: its bytes, or
     * for NAME.txt the section NAME encoded from its text.
     */
    static byte[] configMessage() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        File dir = new File(root, "config");
        String[] names = dir.list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                File f = new File(dir, name);
                if (!f.isFile()) {
                    continue;
                }
                byte[] data = Files.readAllBytes(f.toPath());
                String key = name;
                if (name.endsWith(".txt")) {
                    // A section written as text: the entry is named without ".txt".
                    key = name.substring(0, name.length() - 4);
                    data = sectionMessage(new String(data, StandardCharsets.UTF_8));
                }
                CRC32 crc = new CRC32();
                crc.update(data);
                ByteArrayOutputStream entry = new ByteArrayOutputStream();
                bytesField(entry, 1, key.getBytes(StandardCharsets.UTF_8));
                bytesField(entry, 2, String.format("%08x", crc.getValue()).getBytes(StandardCharsets.US_ASCII));
                varintField(entry, 3, 86400);
                varintField(entry, 4, 1);
                varintField(entry, 5, 0);
                varintField(entry, 6, 0);
                bytesField(entry, 8, data);
                bytesField(body, 1, entry.toByteArray());
            }
        }
        // The config URL: its host (this server's, on this machine) is the one the browser trusts.
        bytesField(body, 2, (self + "/").getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{92, 0, 0x0B, (byte) 200});
        out.write(new byte[12]);
        body.writeTo(out);
        return out.toByteArray();
    }

    /**
     * A named section (the message NaviCache.writeSection reads): field 2 repeated rows {1 text,
     * 2 link}, one row per line of the text that is not blank; a tab parts the row's text from its link.
     */
    static byte[] sectionMessage(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String line : text.split("\r?\n")) {
            if (line.isBlank()) {
                continue;
            }
            int tab = line.indexOf('\t');
            ByteArrayOutputStream row = new ByteArrayOutputStream();
            bytesField(row, 1, (tab < 0 ? line : line.substring(0, tab)).getBytes(StandardCharsets.UTF_8));
            if (tab >= 0) {
                bytesField(row, 2, line.substring(tab + 1).trim().getBytes(StandardCharsets.UTF_8));
            }
            bytesField(out, 2, row.toByteArray());
        }
        return out.toByteArray();
    }

    static void varint(ByteArrayOutputStream out, long v) {
        while ((v & ~0x7FL) != 0) {
            out.write((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        out.write((int) v);
    }

    static void varintField(ByteArrayOutputStream out, int field, int v) {
        varint(out, (long) field << 3);
        varint(out, v & 0xFFFFFFFFL);
    }

    static void bytesField(ByteArrayOutputStream out, int field, byte[] data) {
        varint(out, ((long) field << 3) | 2);
        varint(out, data.length);
        out.write(data, 0, data.length);
    }
}
