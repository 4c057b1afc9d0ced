package com.sysafen.enhance.sdks.implementation.rewarded;

/**
 * Reasons for a rewarded ad to be shown
 */
public enum Trigger
{
    /**
     * Triggered by Enhance internal event
     */
    EVENT,

    /**
     * Triggered by user action, not an event
     */
    USER_ACTION
}
