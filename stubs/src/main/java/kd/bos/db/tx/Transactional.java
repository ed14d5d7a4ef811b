/* Stand-in for the Kingdee Cosmic platform: marks a method that runs in a transaction (the H2 connection here auto-commits each statement). */
package kd.bos.db.tx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Transactional {
}
