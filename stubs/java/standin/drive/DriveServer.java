// Stands in for the Google Drive v3 REST service: a small HTTP server on this machine that keeps its
// files in a folder (<id>.json metadata, <id>.bin content) and answers the calls the Drive code makes:
// files.list (q, fields, orderBy, paging), files.create (metadata, multipart or resumable media),
// files.get (metadata or alt=media), files.update, files.delete and about.get (storageQuota).
// Point the client at it with the system property drive.rootUrl = rootUrl().
package standin.drive;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class DriveServer
{
    public static final String FOLDER = "application/vnd.google-apps.folder";

    public final File folder;
    public final String token;
    public final Long limit;
    public volatile int failStatus;
    private final HttpServer server;
    private final Map<String, JsonObject> files = new LinkedHashMap<>();
    private final Map<String, JsonObject> uploads = new HashMap<>();
    private int uploadCount;
    // Ids run on across every server in the process, so no two servers hand out the same id.
    private static int nextId;
    private long clock;

    /** Serves the files kept in folder; only requests bearing token pass; limit null means no quota. */
    public DriveServer(File folder, String token, Long limit) throws IOException
    {
        this.folder = folder;
        this.token = token;
        this.limit = limit;
        folder.mkdirs();
        for (File f : folder.listFiles((dir, name) -> name.endsWith(".json")))
        {
            JsonObject meta = JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            files.put(meta.get("id").getAsString(), meta);
            synchronized (DriveServer.class)
            {
                nextId = Math.max(nextId, Integer.parseInt(meta.get("id").getAsString().substring(1)));
            }
            clock = Math.max(clock, meta.get("modified").getAsLong());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String rootUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop()
    {
        server.stop(0);
    }

    /** The stored metadata of every file named name (a test looks at what the client wrote). */
    public synchronized List<JsonObject> find(String name)
    {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject meta : files.values())
        {
            if (meta.get("name").getAsString().equals(name))
            {
                found.add(meta);
            }
        }
        return found;
    }

    public File content(String id)
    {
        return new File(folder, id + ".bin");
    }

    private synchronized void handle(HttpExchange ex) throws IOException
    {
        try
        {
            String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = method != null ? method : ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = params(ex.getRequestURI().getRawQuery());
            byte[] body = readBody(ex);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.equals("Bearer " + token))
            {
                error(ex, 401, "Invalid Credentials");
                return;
            }
            if (failStatus != 0)
            {
                error(ex, failStatus, "Failing on request");
                return;
            }
            boolean upload = path.startsWith("/upload/drive/v3/files");
            String rest = path.replaceFirst("^(/upload)?/drive/v3/files/?", "");
            if (path.equals("/drive/v3/about"))
            {
                JsonObject quota = new JsonObject();
                long usage = 0;
                for (String id : files.keySet())
                {
                    usage += content(id).length();
                }
                if (limit != null)
                {
                    quota.addProperty("limit", Long.toString(limit));
                }
                quota.addProperty("usage", Long.toString(usage));
                JsonObject about = new JsonObject();
                about.add("storageQuota", quota);
                json(ex, 200, about);
            }
            else if (!path.equals(rest) && query.containsKey("upload_id"))
            {
                resumeUpload(ex, query.get("upload_id"), body);
            }
            else if (!path.equals(rest) && rest.isEmpty() && method.equals("GET"))
            {
                list(ex, query);
            }
            else if (!path.equals(rest) && method.equals("POST") && rest.isEmpty())
            {
                write(ex, upload, query, body, null);
            }
            else if (!path.equals(rest) && !rest.contains("/") && files.containsKey(rest))
            {
                JsonObject meta = files.get(rest);
                if (method.equals("GET") && "media".equals(query.get("alt")))
                {
                    media(ex, rest);
                }
                else if (method.equals("GET"))
                {
                    json(ex, 200, visible(meta, null));
                }
                else if (method.equals("DELETE"))
                {
                    delete(rest);
                    ex.sendResponseHeaders(204, -1);
                }
                else if (method.equals("PATCH"))
                {
                    write(ex, upload, query, body, meta);
                }
                else
                {
                    error(ex, 405, "Method not allowed");
                }
            }
            else if (!path.equals(rest) && !rest.isEmpty() && !rest.contains("/"))
            {
                error(ex, 404, "File not found: " + rest);
            }
            else
            {
                error(ex, 400, "Unknown call " + method + " " + path);
            }
        }
        catch (RuntimeException e)
        {
            error(ex, 400, String.valueOf(e.getMessage()));
        }
        finally
        {
            ex.close();
        }
    }

    // files.list: every clause of q must hold; fields decides what comes back; pages of pageSize.
    private void list(HttpExchange ex, Map<String, String> query) throws IOException
    {
        List<JsonObject> hits = new ArrayList<>();
        List<String> clauses = clauses(query.getOrDefault("q", ""));
        for (JsonObject meta : files.values())
        {
            boolean ok = true;
            for (String clause : clauses)
            {
                ok &= matches(meta, clause);
            }
            if (ok)
            {
                hits.add(meta);
            }
        }
        // Only modifiedTime desc is sorted, by the stored counter; other orders Drive accepts,
        // such as by name, leave the hits in the order the files were stored.
        if ("modifiedTime desc".equals(query.get("orderBy")))
        {
            hits.sort((a, b) -> Long.compare(b.get("modified").getAsLong(), a.get("modified").getAsLong()));
        }
        int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int size = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
        String fields = query.get("fields");
        Matcher m = Pattern.compile("files\\(([^)]*)\\)").matcher(fields == null ? "" : fields);
        List<String> fileFields = m.find() ? Arrays.asList(m.group(1).split(",")) : null;
        JsonArray page = new JsonArray();
        for (int i = start; i < Math.min(hits.size(), start + size); i++)
        {
            page.add(visible(hits.get(i), fileFields));
        }
        JsonObject result = new JsonObject();
        if (start + size < hits.size() && (fields == null || fields.contains("nextPageToken")))
        {
            // The token is just the index of the next hit, where Drive hands out opaque page
            // tokens.
            result.addProperty("nextPageToken", Integer.toString(start + size));
        }
        result.add("files", page);
        json(ex, 200, result);
    }

    private static List<String> clauses(String q)
    {
        List<String> out = new ArrayList<>();
        int depth = 0;
        int from = 0;
        boolean quoted = false;
        for (int i = 0; i < q.length(); i++)
        {
            char c = q.charAt(i);
            if (quoted && c == '\\')
            {
                i++;
            }
            else if (c == '\'')
            {
                quoted = !quoted;
            }
            else if (!quoted && (c == '(' || c == ')'))
            {
                depth += c == '(' ? 1 : -1;
            }
            else if (!quoted && depth == 0 && q.startsWith(" and ", i))
            {
                out.add(q.substring(from, i));
                from = i + 5;
            }
        }
        out.add(q.substring(from));
        List<String> trimmed = new ArrayList<>();
        for (String clause : out)
        {
            clause = clause.trim();
            while (clause.startsWith("(") && clause.endsWith(")"))
            {
                clause = clause.substring(1, clause.length() - 1).trim();
            }
            if (!clause.isEmpty())
            {
                trimmed.add(clause);
            }
        }
        return trimmed;
    }

    private static final Pattern NAME = Pattern.compile("name\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'");
    private static final Pattern MIME = Pattern.compile("mimeType\\s*(!?=)\\s*'((?:[^'\\\\]|\\\\.)*)'");
    private static final Pattern TRASHED = Pattern.compile("trashed\\s*=\\s*(true|false)");
    private static final Pattern PARENT = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents");

    private static boolean matches(JsonObject meta, String clause)
    {
        Matcher m;
        if ((m = NAME.matcher(clause)).matches())
        {
            return meta.get("name").getAsString().equals(unescape(m.group(1)));
        }
        if ((m = MIME.matcher(clause)).matches())
        {
            return meta.get("mimeType").getAsString().equals(unescape(m.group(2))) == m.group(1).equals("=");
        }
        if ((m = TRASHED.matcher(clause)).matches())
        {
            // Nothing is ever trashed here, so trashed = false matches every file and trashed =
            // true none; Drive keeps a trash that files can be moved into.
            return m.group(1).equals("false");
        }
        if ((m = PARENT.matcher(clause)).matches())
        {
            for (JsonElement parent : meta.getAsJsonArray("parents"))
            {
                if (parent.getAsString().equals(unescape(m.group(1))))
                {
                    return true;
                }
            }
            return false;
        }
        // Only name =, mimeType = or !=, trashed = and 'x' in parents clauses joined by and are
        // understood; or, not, contains and other Drive query terms end here in a 400 reply
        // through the catch in handle.
        throw new IllegalArgumentException("Invalid Value in q: " + clause);
    }

    private static String unescape(String s)
    {
        return s.replaceAll("\\\\(.)", "$1");
    }

    // files.create (meta null) or files.update (meta given), with or without media.
    private void write(HttpExchange ex, boolean upload, Map<String, String> query, byte[] body, JsonObject meta) throws IOException
    {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        JsonObject given = new JsonObject();
        byte[] media = null;
        if (upload && "multipart".equals(query.get("uploadType")))
        {
            List<byte[]> parts = multipart(body, type.replaceFirst(".*boundary=\"?([^\";]*)\"?.*", "$1"));
            given = JsonParser.parseString(new String(parts.get(0), StandardCharsets.UTF_8)).getAsJsonObject();
            media = parts.size() > 1 ? parts.get(1) : new byte[0];
        }
        else if (body.length > 0)
        {
            given = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        if (upload && "resumable".equals(query.get("uploadType")))
        {
            String uploadId = "u" + (++uploadCount);
            JsonObject pending = new JsonObject();
            pending.add("given", given);
            pending.addProperty("id", meta == null ? null : meta.get("id").getAsString());
            pending.addProperty("addParents", query.get("addParents"));
            pending.addProperty("removeParents", query.get("removeParents"));
            uploads.put(uploadId, pending);
            ex.getResponseHeaders().set("Location", rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
            ex.sendResponseHeaders(200, -1);
            return;
        }
        json(ex, 200, visible(store(given, meta, media, query.get("addParents"), query.get("removeParents")), null));
    }

    private void resumeUpload(HttpExchange ex, String uploadId, byte[] body) throws IOException
    {
        JsonObject pending = uploads.remove(uploadId);
        if (pending == null)
        {
            error(ex, 404, "No upload " + uploadId);
            return;
        }
        JsonObject meta = pending.get("id").isJsonNull() ? null : files.get(pending.get("id").getAsString());
        // The whole content has to arrive in the one request that carries upload_id; Drive also
        // takes it in chunks with Content-Range headers, answering 308 until the last chunk.
        JsonObject stored = store(pending.getAsJsonObject("given"), meta, body, text(pending, "addParents"), text(pending, "removeParents"));
        json(ex, 200, visible(stored, null));
    }

    private static String text(JsonObject o, String key)
    {
        return o.get(key) == null || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    private JsonObject store(JsonObject given, JsonObject meta, byte[] media, String addParents, String removeParents) throws IOException
    {
        if (meta == null)
        {
            meta = new JsonObject();
            synchronized (DriveServer.class)
            {
                // Ids are f followed by a running number, unlike the long opaque ids Drive hands
                // out.
                meta.addProperty("id", "f" + (++nextId));
            }
            meta.addProperty("name", "Untitled");
            meta.addProperty("mimeType", "application/octet-stream");
            meta.add("parents", new JsonArray());
            meta.add("appProperties", new JsonObject());
            if (!given.has("parents"))
            {
                meta.getAsJsonArray("parents").add("root");
            }
            files.put(meta.get("id").getAsString(), meta);
        }
        for (Map.Entry<String, JsonElement> e : given.entrySet())
        {
            if (e.getKey().equals("appProperties"))
            {
                for (Map.Entry<String, JsonElement> p : e.getValue().getAsJsonObject().entrySet())
                {
                    if (p.getValue().isJsonNull())
                    {
                        meta.getAsJsonObject("appProperties").remove(p.getKey());
                    }
                    else
                    {
                        meta.getAsJsonObject("appProperties").add(p.getKey(), p.getValue());
                    }
                }
            }
            else
            {
                meta.add(e.getKey(), e.getValue());
            }
        }
        for (String parent : addParents == null ? new String[0] : addParents.split(","))
        {
            if (!meta.getAsJsonArray("parents").contains(new com.google.gson.JsonPrimitive(parent)))
            {
                meta.getAsJsonArray("parents").add(parent);
            }
        }
        for (String parent : removeParents == null ? new String[0] : removeParents.split(","))
        {
            meta.getAsJsonArray("parents").remove(new com.google.gson.JsonPrimitive(parent));
        }
        if (media != null)
        {
            Files.write(content(meta.get("id").getAsString()).toPath(), media);
        }
        // Drive sets modifiedTime itself; here only this counter is bumped for ordering, and
        // modifiedTime is stored only when the client sent one.
        meta.addProperty("modified", ++clock);
        Files.write(new File(folder, meta.get("id").getAsString() + ".json").toPath(), meta.toString().getBytes(StandardCharsets.UTF_8));
        return meta;
    }

    // A deleted folder takes everything under it along, as Drive does.
    private void delete(String id)
    {
        files.remove(id);
        new File(folder, id + ".json").delete();
        content(id).delete();
        for (String child : new ArrayList<>(files.keySet()))
        {
            if (files.containsKey(child) && files.get(child).getAsJsonArray("parents").contains(new com.google.gson.JsonPrimitive(id)))
            {
                delete(child);
            }
        }
    }

    private void media(HttpExchange ex, String id) throws IOException
    {
        byte[] data = content(id).exists() ? Files.readAllBytes(content(id).toPath()) : new byte[0];
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && data.length > 0)
        {
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
            m.find();
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2).isEmpty() ? data.length - 1 : (int) Math.min(Long.parseLong(m.group(2)), data.length - 1);
            data = Arrays.copyOfRange(data, from, to + 1);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + content(id).length());
            send(ex, 206, "application/octet-stream", data);
        }
        else
        {
            send(ex, 200, "application/octet-stream", data);
        }
    }

    private static JsonObject visible(JsonObject meta, List<String> fields)
    {
        JsonObject out = new JsonObject();
        out.addProperty("kind", "drive#file");
        // Without a fields list, parents and appProperties come back too, where Drive's default
        // reply holds only a few fields such as id, name and mimeType.
        for (String key : fields != null ? fields : Arrays.asList("id", "name", "mimeType", "parents", "appProperties"))
        {
            if (meta.has(key.trim()))
            {
                out.add(key.trim(), meta.get(key.trim()));
            }
        }
        return out;
    }

    private static List<byte[]> multipart(byte[] body, String boundary)
    {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        for (String part : text.split("--" + Pattern.quote(boundary)))
        {
            int start = part.indexOf("\r\n\r\n");
            if (start >= 0)
            {
                String data = part.substring(start + 4);
                data = data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data;
                parts.add(data.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static Map<String, String> params(String raw)
    {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException
    {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
        {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException
    {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject wrapper = new JsonObject();
        wrapper.add("error", error);
        json(ex, code, wrapper);
    }

    private static void json(HttpExchange ex, int code, JsonObject body) throws IOException
    {
        send(ex, code, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(data);
        }
    }
}
