package crawler.common.config.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a method that coverage reports leave out.
 */
@Retention(RetentionPolicy.CLASS)
public @interface CoverageIgnore {
}
