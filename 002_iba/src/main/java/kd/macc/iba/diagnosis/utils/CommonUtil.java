/*
 * Static helper; getUUID returns a new random UUID as a string.
 */
package kd.macc.iba.diagnosis.utils;

import java.util.UUID;

public class CommonUtil {

  private CommonUtil() {

  }

  /**
   * 生成唯一标识
   */
  public static String getUUID() {
    return UUID.randomUUID().toString();
  }
}
