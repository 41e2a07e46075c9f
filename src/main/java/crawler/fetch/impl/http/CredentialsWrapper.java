/*
 * Holds, per data source, flags for HTTP, form and smart form logins together with the two login
 * objects. Each flag and object is set on its own and nothing here ties a flag to its object, so a
 * login getter returns null when its setter was never called.
 */
package crawler.fetch.impl.http;

import crawler.common.http.FormLogins;
import crawler.common.http.SmartFormLogins;

/**
 * Which kinds of login a data source's credentials ask for, and the form login objects.
 */
public class CredentialsWrapper {

  /**
   * All three stay false until set.
   */
  private boolean hasHttpLogins, hasFormLogins, hasSmartFormLogins;
  private FormLogins formLogins;
  private SmartFormLogins smartFormLogins;

  public boolean hasHttpLogins() {
    return hasHttpLogins;
  }

  public void setHasHttpLogins(boolean hasHttpLogins) {
    this.hasHttpLogins = hasHttpLogins;
  }

  public boolean hasFormLogins() {
    return hasFormLogins;
  }

  public void setHasFormLogins(boolean hasFormLogins) {
    this.hasFormLogins = hasFormLogins;
  }

  public boolean hasSmartFormLogins() {
    return hasSmartFormLogins;
  }

  public void setHasSmartFormLogins(boolean hasSmartFormLogins) {
    this.hasSmartFormLogins = hasSmartFormLogins;
  }

  public FormLogins getFormLogins() {
    return formLogins;
  }

  public void setFormLogins(FormLogins formLogins) {
    this.formLogins = formLogins;
  }

  public SmartFormLogins getSmartFormLogins() {
    return smartFormLogins;
  }

  public void setSmartFormLogins(SmartFormLogins smartFormLogins) {
    this.smartFormLogins = smartFormLogins;
  }
}
