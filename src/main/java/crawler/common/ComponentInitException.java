/*
 * A checked exception that carries a message and its cause.
 */
package crawler.common;

public class ComponentInitException extends Exception {

  public ComponentInitException(String message, Throwable cause) {
    super(message, cause);
  }
}
