/*
 * Checks that UnknownErrorCodeException keeps the AdErrorCode it was given and builds its message
 * from the code's name, the code's value and the unknown number.
 */
package app.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import ad.cache.AdErrorCode;
import org.junit.Test;

public class DetailedExceptionTest {
    @Test
    public void unknownValueIsReportedWithItsErrorCode() {
        AdErrorCode code = AdErrorCode.ENUM_UNKNOWN_WEB_VIEW_SDK_MESSAGE_TYPE;
        DetailedException e = new UnknownErrorCodeException(code, 9);
        assertSame(code, e.errorCode);
        assertEquals("DetailedErrorCode name " + code.name() + ": DetailedErrorCode enum value: " + code.value
                + ", unknown enum value 9", e.getMessage());
        // toString must end with the code's own string form, placed straight after the message
        // with no separator.
        assertEquals(UnknownErrorCodeException.class.getName() + ": " + e.getMessage() + code, e.toString());
    }
}
