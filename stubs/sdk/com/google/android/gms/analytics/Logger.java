// Stand-in for Google Analytics' Logger (com.google.android.gms.analytics): keeps the level it is given.
package com.google.android.gms.analytics;

public class Logger {

    public static final class LogLevel {
        public static final int ERROR = 3;

        private LogLevel() {
        }
    }

    private int logLevel;

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }
}
