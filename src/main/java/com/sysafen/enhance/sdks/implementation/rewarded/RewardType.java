package com.sysafen.enhance.sdks.implementation.rewarded;

/**
 * Kinds of reward granted by a rewarded ad
 */
public enum RewardType
{
    ITEM
}
