package crawler.common.util;

public class Utils {

  /**
   * Sleeps, keeping the thread's interrupt flag when interrupted.
   */
  public static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
