/*
 * Checks under Robolectric, which supplies the Application, that SdkFacade reports initialized
 * only after initialize returns true.
 */
package app.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkFacadeTest {
    @Test
    public void initializeMarksTheSdkInitialized() {
        // This holds only while nothing before this test has initialized SdkFacade's state.
        assertFalse(SdkFacade.isInitialized());
        assertTrue(SdkFacade.initialize("cdn", RuntimeEnvironment.getApplication()));
        assertTrue(SdkFacade.isInitialized());
    }
}
