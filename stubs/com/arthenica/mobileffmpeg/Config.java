// Stand-in for mobile-ffmpeg's Config (native, not served): holds the statistics callback and the last
// statistics that the FFmpeg stand-in reads from Debian's ffmpeg.
package com.arthenica.mobileffmpeg;

public class Config {

    static final String TAG = "mobile-ffmpeg";

    private static volatile StatisticsCallback statisticsCallback;
    private static volatile Statistics lastReceivedStatistics = new Statistics(0);

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    public static Statistics getLastReceivedStatistics() {
        return lastReceivedStatistics;
    }

    public static void resetStatistics() {
        lastReceivedStatistics = new Statistics(0);
    }

    static void onStatistics(Statistics statistics) {
        lastReceivedStatistics = statistics;
        StatisticsCallback callback = statisticsCallback;
        if (callback != null) {
            callback.apply(statistics);
        }
    }
}
