// Stand-in for mobile-ffmpeg's Statistics (not served): the time (ms of output written) of one progress
// report of Debian's ffmpeg.
package com.arthenica.mobileffmpeg;

public class Statistics {

    private final int time;

    public Statistics(int time) {
        this.time = time;
    }

    public int getTime() {
        return time;
    }
}
