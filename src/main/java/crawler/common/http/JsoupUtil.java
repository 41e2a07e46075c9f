package crawler.common.http;

/**
 * Makes jsoup selector strings from tag names, element ids and class names.
 */
public class JsoupUtil {

  public static String makeTag(String tag) {
    return tag;
  }

  public static String makeIDAttr(String id) {
    return "#" + id;
  }

  public static String makeClassAttr(String className) {
    return "." + className;
  }
}
