/* Stand-in for the Kingdee Cosmic platform: temporary downloadable files, kept in memory under a download URL. */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class TempFileCache {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    void clear() {
        files.clear();
    }

    /** Keeps the stream's bytes and answers the URL the client downloads them from (timeout accepted). */
    public String saveAsFullUrl(String fileName, InputStream in, int timeoutSeconds) {
        String id = UUID.randomUUID().toString();
        try {
            files.put(id, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String base = RequestContext.get().getClientFullContextPath();
        if (base == null) {
            base = "";
        } else if (!base.isEmpty() && !base.endsWith("/")) {
            base += "/";
        }
        return base + "tempfile/download.do?id=" + id + "&name=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8);
    }

    /** For the host runner: the bytes saved under a URL this cache answered, or null. */
    public byte[] load(String url) {
        int at = url.indexOf("id=");
        if (at < 0) {
            return null;
        }
        int end = url.indexOf('&', at);
        return files.get(url.substring(at + 3, end < 0 ? url.length() : end));
    }
}
