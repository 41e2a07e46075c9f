package crawler.common.http;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Puts http(s) links in one form: lower-case scheme and host, no default port, a path of at least
 * "/", characters outside printable ASCII percent-encoded in the page's charset, and optionally a
 * trailing slash on directory-like paths and no query or anchor.
 */
public class HttpLinkNormalizer {

  private static final String UNSAFE = " \"<>\\^`{|}";

  private final boolean appendTrailingSlash;
  private final boolean discardQueries;
  private final boolean discardAnchors;

  public HttpLinkNormalizer(boolean appendTrailingSlash, boolean discardQueries, boolean discardAnchors) {
    this.appendTrailingSlash = appendTrailingSlash;
    this.discardQueries = discardQueries;
    this.discardAnchors = discardAnchors;
  }

  /**
   * Returns the normalized link, or null when it is no http or https link.
   */
  public String normalize(String link, String charSet)
      throws MalformedURLException, UnsupportedEncodingException {
    link = link.trim();
    String scheme = link.contains(":") ? link.substring(0, link.indexOf(':')).toLowerCase() : "";
    if (!scheme.equals("http") && !scheme.equals("https")) {
      return null;
    }
    URL url = new URL(link);
    if (url.getHost().isEmpty()) {
      throw new MalformedURLException("No host in " + link);
    }
    StringBuilder sb = new StringBuilder(scheme).append("://");
    if (null != url.getUserInfo()) {
      sb.append(url.getUserInfo()).append('@');
    }
    sb.append(url.getHost().toLowerCase());
    if (url.getPort() != -1 && url.getPort() != url.getDefaultPort()) {
      sb.append(':').append(url.getPort());
    }
    String path = url.getPath().isEmpty() ? "/" : url.getPath();
    if (appendTrailingSlash && !path.endsWith("/")
        && !path.substring(path.lastIndexOf('/')).contains(".")) {
      path += "/";
    }
    sb.append(encode(path, charSet));
    if (!discardQueries && null != url.getQuery()) {
      sb.append('?').append(encode(url.getQuery(), charSet));
    }
    if (!discardAnchors && null != url.getRef()) {
      sb.append('#').append(encode(url.getRef(), charSet));
    }
    return sb.toString();
  }

  private static String encode(String part, String charSet) throws UnsupportedEncodingException {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < part.length(); i = part.offsetByCodePoints(i, 1)) {
      int c = part.codePointAt(i);
      if (c > 0x20 && c < 0x7f && UNSAFE.indexOf(c) < 0) {
        sb.append((char) c);
      } else {
        for (byte b : new String(Character.toChars(c)).getBytes(charSet)) {
          sb.append(String.format("%%%02X", b & 0xff));
        }
      }
    }
    return sb.toString();
  }
}
