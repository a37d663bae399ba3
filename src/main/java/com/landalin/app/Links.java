package com.landalin.app;

/**
 * URL rules shared by app links and notifications.
 */
public final class Links {

  private Links() {}

  /**
   * Returns the console path only for a same-origin path. Rejects values that
   * parse as another host, scheme, port, or userinfo before WebView navigation.
   */
  public static String consolePath(String value) {
    // A leading "//" would be read as a scheme-relative URL naming another host. Backslashes are
    // rejected because URL parsers may treat them as slashes.
    if (value == null || !value.startsWith("/") || value.startsWith("//")
        || value.indexOf('\\') >= 0) {
      return null;
    }
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (Character.isISOControl(c) || Character.isWhitespace(c)) {
        return null;
      }
    }
    return value;
  }

  /** Returns scheme://authority for url with any path, query, or fragment removed. */
  public static String origin(String url) {
    int scheme = url.indexOf("://");
    int path = scheme < 0 ? -1 : url.indexOf('/', scheme + 3);
    return path < 0 ? url : url.substring(0, path);
  }
}
