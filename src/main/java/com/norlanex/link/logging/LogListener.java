/*
 * One callback, given each message's tag and text as separate strings.
 */
package com.norlanex.link.logging;

/**
 * Hears every message that AimingLinkLogger sends while debug is enabled; the game's scripts
 * register implementations.
 */
public interface LogListener
{
    void onLog(String tag, String message);
}
