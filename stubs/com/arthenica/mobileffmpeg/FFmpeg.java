// Stand-in for mobile-ffmpeg's FFmpeg (native, not served): runs Debian's ffmpeg as a process with the
// same arguments, feeds its -progress output to Config's statistics callback, and returns ffmpeg's exit
// code (255 when cancelled). cancel() kills the running process.
package com.arthenica.mobileffmpeg;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static final int RETURN_CODE_CANCEL = 255;

    private static volatile Process process;
    private static volatile boolean cancelled;

    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>(Arrays.asList(
                "ffmpeg", "-hide_banner", "-nostdin", "-nostats", "-progress", "pipe:1"));
        command.addAll(Arrays.asList(arguments));
        cancelled = false;
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            process = p;
            int time = 0;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("out_time_us=")) {
                        try {
                            time = (int) (Long.parseLong(line.substring(12)) / 1000);
                        } catch (NumberFormatException ignored) {
                            // "N/A" before the first frame
                        }
                    } else if (line.startsWith("progress=")) {
                        Config.onStatistics(new Statistics(time));
                    } else if (!line.contains("=")) {
                        Log.d(Config.TAG, line);
                    }
                }
            }
            int rc = p.waitFor();
            return cancelled ? RETURN_CODE_CANCEL : rc;
        } catch (Exception e) {
            Log.e(Config.TAG, "ffmpeg could not run", e);
            return 1;
        } finally {
            process = null;
        }
    }

    public static void cancel() {
        Process p = process;
        if (p != null) {
            cancelled = true;
            p.destroy();
        }
    }
}
