package com.sysafen.enhance.sdks.implementation.rewarded;

/**
 * Where a rewarded ad is shown
 */
public enum Placement
{
    DEFAULT
}
