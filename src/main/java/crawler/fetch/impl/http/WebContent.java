/*
 * Carries a fetched web page: both constructors hand their arguments unchanged to Content, and the
 * jsoup Document is kept apart from them, staying null until setDocument stores one.
 */
package crawler.fetch.impl.http;

import crawler.common.Content;

import org.jsoup.nodes.Document;

/**
 * Content of a web page, with the parsed (and possibly filtered) document.
 */
public class WebContent extends Content {

  private Document document;

  public WebContent(String id, long lastModified, String signature, String status) {
    super(id, lastModified, signature, status);
  }

  public WebContent(String id, long lastModified, String signature, byte[] rawContent) {
    super(id, lastModified, signature, rawContent);
  }

  public Document getDocument() {
    return document;
  }

  public void setDocument(Document document) {
    this.document = document;
  }
}
