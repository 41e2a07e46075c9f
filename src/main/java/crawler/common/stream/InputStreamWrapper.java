package crawler.common.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;

/**
 * A response body stream that releases its request's pooled connection when closed.
 */
public class InputStreamWrapper extends FilterInputStream {

  private final HttpGet req;

  public InputStreamWrapper(HttpGet req, InputStream in) {
    super(in);
    this.req = req;
  }

  @Override
  public void close() throws IOException {
    try {
      super.close();
    } finally {
      req.releaseConnection();
    }
  }
}
