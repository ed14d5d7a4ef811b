/*
 * Turns a ratio held as a string into percentage text.
 */
package kd.macc.iba.util;

import java.math.BigDecimal;

public class NumberUtils {

    /**
     * 百分比单位的值：比率乘以 100 后加上百分号，空值或非数值原样返回
     */
    public static String processPercentageValue(String value) {
        if (value == null || value.trim().isEmpty() || value.contains("%")) {
            return value;
        }
        try {
            // For example, "0.1234" moves to 12.34 and gives "12.34%". "0.5" becomes 50, which
            // stripTrailingZeros holds as 5E+1, so toPlainString is what makes the output "50%".
            return new BigDecimal(value.trim()).movePointRight(2).stripTrailingZeros().toPlainString() + "%";
        } catch (NumberFormatException e) {
            return value;
        }
    }

}
