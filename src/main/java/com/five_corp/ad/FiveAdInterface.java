package com.five_corp.ad;

/**
 * Implemented by each public ad; it is the ad handed back to every listener callback.
 */
public interface FiveAdInterface {
}
