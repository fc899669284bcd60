// Stand-in for Kochava's LogLevel: the Kochava SDK is not served.
package com.kochava.tracker.log;

public enum LogLevel {
    /**
     * Only WARN here; Kochava defines more levels.
     */
    WARN
}
