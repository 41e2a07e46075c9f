package crawler.fetch.impl.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.connectors.http.HttpCredential;

import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;

import java.io.File;
import java.io.IOException;

public class HttpCredentialsHelper {

  /**
   * Reads the JSON array of credentials in the file named by "credentialsFile", or gives an empty
   * array when the setting is absent.
   */
  public static HttpCredential[] getCredentials(CrawlConfig.View config) throws CrawlConfigException {
    String credentialsFile = config.getString("credentialsFile");
    if (null == credentialsFile) {
      return new HttpCredential[0];
    }
    try {
      return new ObjectMapper().readValue(new File(credentialsFile), HttpCredential[].class);
    } catch (IOException e) {
      throw new CrawlConfigException("credentialsFile",
          "Cannot read credentials from '" + credentialsFile + "': " + e.getMessage());
    }
  }
}
