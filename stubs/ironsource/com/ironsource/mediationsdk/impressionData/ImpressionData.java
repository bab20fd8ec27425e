package com.ironsource.mediationsdk.impressionData;

/**
 * Stand-in for the IronSource SDK's impression data; the blank ads of the stand-in report none.
 */
public class ImpressionData {
}
