/*
 * Checks that the static logger, while debug is on, writes each message to Android's Log and hands
 * it once to every registered listener, and that it stays silent when debug is off. The logger's
 * switch and listeners are static, so each test's state must be undone after it.
 */
package com.norlanex.link.common;

import static org.junit.Assert.assertEquals;

import com.norlanex.link.logging.LogListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AimingLinkLoggerTest {
    /**
     * Each heard message is stored as "tag: message", so one list holds both the order and the
     * content for the assertions.
     */
    private final List<String> heard = new ArrayList<>();
    private final LogListener listener = (tag, message) -> heard.add(tag + ": " + message);

    @After
    public void reset() {
        AimingLinkLogger.unregisterLogListener(listener);
        AimingLinkLogger.setDebugEnabled(false);
    }

    private void logEach() {
        AimingLinkLogger.info("T", "info");
        AimingLinkLogger.warn("T", "warn");
        AimingLinkLogger.error("T", "error");
        // The listener hears only the message "failed"; the throwable reaches Log alone, as the
        // assertion on its cause shows.
        AimingLinkLogger.error("T", "failed", new RuntimeException("cause"));
    }

    @Test
    public void debugOnSendsEachMessageToLogcatAndOnceToEachListener() {
        AimingLinkLogger.setDebugEnabled(true);
        AimingLinkLogger.registerLogListener(listener);
        // The listener is registered twice, yet each message reaches the list once, so a repeated
        // registration adds nothing.
        AimingLinkLogger.registerLogListener(listener);
        logEach();
        AimingLinkLogger.logMethodName();

        // logMethodName logs under the tag "LinkLib" an arrow, the caller's class name, two colons
        // and the calling method's name.
        String method = "===> " + getClass().getName() + "::debugOnSendsEachMessageToLogcatAndOnceToEachListener";
        assertEquals(List.of("T: info", "T: warn", "T: error", "T: failed", "LinkLib: " + method), heard);
        assertEquals(4, ShadowLog.getLogsForTag("T").size());
        assertEquals("cause", ShadowLog.getLogsForTag("T").get(3).throwable.getMessage());
        assertEquals(method, ShadowLog.getLogsForTag("LinkLib").get(0).msg);
    }

    @Test
    public void debugOffSendsNothing() {
        AimingLinkLogger.registerLogListener(listener);
        logEach();
        AimingLinkLogger.logMethodName();
        assertEquals(List.of(), heard);
        assertEquals(List.of(), ShadowLog.getLogsForTag("T"));
        assertEquals(List.of(), ShadowLog.getLogsForTag("LinkLib"));
    }

    @Test
    public void unregisteredListenerHearsNothing() {
        AimingLinkLogger.setDebugEnabled(true);
        AimingLinkLogger.registerLogListener(listener);
        AimingLinkLogger.unregisterLogListener(listener);
        logEach();
        assertEquals(List.of(), heard);
    }
}
