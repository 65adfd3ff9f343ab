package com.prinolin.scrypto.model;

/**
 * Statistics over stored results.
 */
public class StatisticsOnResult {
}
