/*
 * Fetches the Shoutcast status page beside a stream's URL and turns its seven comma-separated
 * fields into a new StreamMetadata. Only the first URI is read. An I/O error, an answer with fewer
 * than seven fields, or a number that does not parse all yield the shared StreamMetadata.none().
 */
package com.bramemex.takbiranidulfitrimp3offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its Shoutcast server's 7.html: current listeners, status,
 * peak, max and unique listeners, bitrate and song title, comma-separated. Any failure gives
 * StreamMetadata.none().
 */
public class RemoteMetadataTask extends MetadataTask<String> {

    public RemoteMetadataTask(MetadataVisitor visitor) {
        super(visitor);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // Shoutcast servers answer 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                // The loop also stops once isCancelled() turns true, and whatever was read up to
                // then is still parsed below.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // Tags are stripped first, so "<body>5,1,9,100,40,128,Takbir, live</body>" becomes
            // "5,1,9,100,40,128,Takbir, live". The limit of 7 keeps commas inside the title, so
            // fields[6] is "Takbir, live".
            String[] fields = new String(bytes.toByteArray(), StandardCharsets.UTF_8)
                    .replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) {
                return StreamMetadata.none();
            }
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.totalListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.streamTitle = fields[6].trim();
            return metadata;
        } catch (IOException | NumberFormatException e) {
            return StreamMetadata.none();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
