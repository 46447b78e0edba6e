/*
 * Checks URLs against one HTTPS origin, with an admin path test layered on that check, and
 * sanitises download file names and MIME types.
 */
package com.velribex.app;

import java.net.URI;
import java.util.Arrays;
import java.util.Locale;

public final class SitePolicy {
    public static final String ORIGIN = "https://shopledger.example";

    public static boolean trusted(String value) {
        try {
            URI uri = new URI(value);
            // Scheme and host must match and the port must be absent or 443, with no user info. A
            // URI without a host yields null and fails.
            return "https".equalsIgnoreCase(uri.getScheme())
                && "shopledger.example".equalsIgnoreCase(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean admin(String value) {
        if (!trusted(value)) return false;
        try {
            String path = new URI(value).getPath();
            // Matches /admin and paths beneath it, but not /administrator.
            return path.equals("/admin") || path.startsWith("/admin/");
        } catch (Exception ignored) {
            return false;
        }
    }

    public static String safeName(String value) {
        // For example, a/b:c.pdf becomes a_b_c.pdf. Null or blank input falls back to download,
        // and at most 120 chars are kept.
        String name = value == null ? "download" : value.replaceAll("[\\p{Cntrl}/\\\\:*?\"<>|]", "_").trim();
        if (name.isEmpty()) name = "download";
        return name.substring(0, Math.min(120, name.length()));
    }

    public static String allowedMime(String value) {
        // Limit 2 keeps an empty first element even for values like ";"
        String mime = value == null ? "" : value.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        // For example, Text/CSV; charset=utf-8 yields text/csv, while types outside this list give
        // null.
        return Arrays.asList(
            "application/pdf", "application/json", "text/csv", "text/plain",
            "image/png", "image/jpeg", "image/webp", "application/octet-stream"
        ).contains(mime) ? mime : null;
    }
}
