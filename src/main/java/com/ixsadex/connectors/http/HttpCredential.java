package com.ixsadex.connectors.http;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * One login of a data source, read from its credentials file: an HTTP authentication ("basic",
 * "digest", "ntlm") for a host and port, a "form" whose params are posted to an action, or a
 * "smartForm" filled in on its login page.
 */
public class HttpCredential {
    private String type;
    private String host;
    private int port = -1;
    private String userName;
    private String password;
    private String action;
    @JsonProperty("params")
    private Map<String, String> formParams;
    @JsonProperty("loginUrl")
    private String loginLink;

    public String getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    /**
     * A negative port means that none was given.
     */
    public int getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getAction() {
        return action;
    }

    public Map<String, String> getFormParams() {
        return formParams;
    }

    public String getLoginLink() {
        return loginLink;
    }
}
