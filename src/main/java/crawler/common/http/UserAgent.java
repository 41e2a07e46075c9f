package crawler.common.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The crawler's identity: its name and, when given, an email and web address to reach its owner.
 */
public class UserAgent {

  private final String agentName;
  private final String userAgentString;

  public UserAgent(String name, String email, String webAddr) {
    this.agentName = name;
    List<String> contact = new ArrayList<>();
    if (StringUtils.isNotBlank(webAddr)) {
      contact.add(webAddr);
    }
    if (StringUtils.isNotBlank(email)) {
      contact.add(email);
    }
    this.userAgentString = contact.isEmpty() ? name : name + " (" + String.join("; ", contact) + ")";
  }

  public String getAgentName() {
    return agentName;
  }

  /**
   * The User-Agent header, such as "Bot/1.0 (http://bot.example; bot@example.com)".
   */
  public String getUserAgentString() {
    return userAgentString;
  }
}
