// Stand-in for wseemann's FFmpegMediaMetadataRetriever (its native libraries can't load on a JVM): reads a
// file's metadata with Debian's ffprobe (keys "duration" in ms, "video_width", "video_height", "rotate",
// "audio_codec") and grabs a frame at a time with Debian's ffmpeg, decoded by BitmapFactory.
package wseemann.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FFmpegMediaMetadataRetriever {

    public static final int OPTION_CLOSEST = 3;

    private String path;
    private final Map<String, String> metadata = new HashMap<>();

    public void setDataSource(String path) {
        this.path = path;
        metadata.clear();
        String rotation = "0";
        String video = null;
        try {
            // Metadata comes from an ffprobe process run on the path rather than from the
            // library's native FFmpeg code, so ffprobe must be found on the PATH.
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "format=duration:stream=codec_type,codec_name,width,height:stream_side_data=rotation",
                    "-of", "flat", path).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int eq = line.indexOf('=');
                    if (eq < 0) continue;
                    String key = line.substring(0, eq);
                    String value = line.substring(eq + 1).replace("\"", "");
                    String stream = key.startsWith("streams.stream.") ? key.split("\\.")[2] : null;
                    if (key.equals("format.duration") && !value.equals("N/A")) {
                        metadata.put("duration", String.valueOf(Math.round(Double.parseDouble(value) * 1000)));
                    } else if (key.endsWith(".codec_type") && value.equals("video") && video == null) {
                        video = stream;
                    } else if (key.endsWith(".codec_type") && value.equals("audio")) {
                        metadata.put("audio_codec", metadata.get("codec_name." + stream));
                    } else if (stream != null && key.endsWith(".codec_name")) {
                        metadata.put("codec_name." + stream, value);
                    } else if (stream != null && stream.equals(video) && key.endsWith(".width")) {
                        metadata.put("video_width", value);
                    } else if (stream != null && stream.equals(video) && key.endsWith(".height")) {
                        metadata.put("video_height", value);
                    } else if (stream != null && stream.equals(video) && key.endsWith(".rotation")) {
                        rotation = String.valueOf(((Integer.parseInt(value) % 360) + 360) % 360);
                    }
                }
            }
            if (p.waitFor() != 0) {
                throw new IllegalArgumentException("ffprobe can't read " + path);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        if (video != null) {
            metadata.put("rotate", rotation);
        }
    }

    /**
     * Only keys stored by setDataSource give a value, so most of the library's metadata keys give
     * null here.
     */
    public String extractMetadata(String key) {
        return metadata.get(key);
    }

    public Bitmap getFrameAtTime(long timeUs, int option) {
        try {
            Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-nostdin", "-noautorotate",
                    option == OPTION_CLOSEST ? "-accurate_seek" : "-noaccurate_seek",
                    "-ss", String.format(Locale.US, "%.6f", timeUs / 1e6), "-i", path,
                    "-frames:v", "1", "-f", "image2pipe", "-vcodec", "png", "-")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                in.transferTo(out);
            }
            p.waitFor();
            byte[] png = out.toByteArray();
            return png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
        } catch (Exception e) {
            return null;
        }
    }

    public void release() {
        metadata.clear();
    }
}
