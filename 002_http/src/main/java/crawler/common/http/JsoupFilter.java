package crawler.common.http;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Filters a parsed page in place: inside each root tag (body when none is set), only what the
 * include selectors match is kept, then what the exclude selectors match is removed.
 */
public class JsoupFilter {

  private final List<String> included = new ArrayList<>();
  private final List<String> excluded = new ArrayList<>();
  private String rootSelector = "body";

  public void addIncludedFilters(String[] selectors) {
    included.addAll(List.of(selectors));
  }

  public void addIncludedTagIDs(String[] ids) {
    for (String id : ids) {
      included.add(JsoupUtil.makeIDAttr(id));
    }
  }

  public void addIncludedTagClasses(String[] classNames) {
    for (String className : classNames) {
      included.add(JsoupUtil.makeClassAttr(className));
    }
  }

  public void addIncludedTags(String[] tags) {
    for (String tag : tags) {
      included.add(JsoupUtil.makeTag(tag));
    }
  }

  public void addExcludedFilters(String[] selectors) {
    excluded.addAll(List.of(selectors));
  }

  public void addExcludedTagIDs(String[] ids) {
    for (String id : ids) {
      excluded.add(JsoupUtil.makeIDAttr(id));
    }
  }

  public void addExcludedTagClasses(String[] classNames) {
    for (String className : classNames) {
      excluded.add(JsoupUtil.makeClassAttr(className));
    }
  }

  public void addExcludedTags(String[] tags) {
    for (String tag : tags) {
      excluded.add(JsoupUtil.makeTag(tag));
    }
  }

  public void setFilteringRootTags(String[] tags) {
    rootSelector = null == tags || tags.length == 0 ? "body" : String.join(", ", tags);
  }

  public void filter(Document doc) {
    for (Element root : doc.select(rootSelector)) {
      if (!included.isEmpty()) {
        Elements matched = root.select(String.join(", ", included));
        matched.remove(root);
        List<Element> kept = new ArrayList<>();
        for (Element element : matched) {
          // an element inside another kept one comes along with it
          if (element.parents().stream().noneMatch(matched::contains)) {
            kept.add(element);
          }
        }
        root.empty();
        kept.forEach(root::appendChild);
      }
      if (!excluded.isEmpty()) {
        root.select(String.join(", ", excluded)).remove();
      }
    }
  }
}
