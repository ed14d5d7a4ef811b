/*
 * Checks that a known error code maps to a message of type error-message with its text and tips,
 * and that an unknown code is refused.
 */
package kd.macc.iba.diagnosis.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ErrorMessageFactoryTest {

    @Test
    void errorCodeGivesItsTextAndTips() {
        // The code is passed with spaces around it, so the factory has to trim it before the
        // lookup.
        ErrorMessageMsg msg = ErrorMessageFactory.createErrorMessageMsg(" 10003 ");

        assertEquals("error-message", msg.getType());
        assertEquals("由于未检测到指标变化，而归因分析需要基于指标变动才能进行，所以目前无法为您展开分析。",
                msg.getContent().getMsg());
        assertEquals(Arrays.asList("更换其他时间段", "更换指标的对比方式"), msg.getContent().getTips());
    }

    @Test
    void unknownErrorCodeIsRefused() {
        // This case calls createErrorMessage, not createErrorMessageMsg; the exception message
        // repeats the code as it was given.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> ErrorMessageFactory.createErrorMessage("99999"));
        assertEquals("无效错误码:99999", e.getMessage());
    }
}
