/*
 * Sends blocking HTTP requests and returns the answer body as text, or null on any IO failure or
 * non-200 answer. The public GET and POST methods both go through getDataWithHTTP, which picks the
 * method from whether a file path is given and reads the body with readStream. getStatusData
 * instead starts ServerCommunicationService and does no networking itself.
 */
package dk.caldetor.android.utility;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP calls to the server. Call them off the main thread; getStatusData hands the work
 * to ServerCommunicationService.
 */
public class CommunicationManager {

    /**
     * @return the body of a GET, or null when it fails or the answer is not 200
     */
    public static String getDataWithHTTPGet(String urlString) {
        return getDataWithHTTP(urlString, null);
    }

    /**
     * POSTs the file as the request body.
     *
     * @return the body of the answer, or null when it fails or the answer is not 200
     */
    public static String savePhotoWithHTTPPost(String urlString, String filePath) {
        return getDataWithHTTP(urlString, filePath);
    }

    /**
     * Asks ServerCommunicationService for a status refresh and returns at once. Listeners of the
     * "status_update" broadcast hear when it is done.
     */
    public static void getStatusData(Context context) {
        Intent intent = new Intent(context, ServerCommunicationService.class);
        intent.putExtra(ServerCommunicationService.SAVE_TYPE_KEY, ServerCommunicationService.UPDATE_DATA);
        context.startService(intent);
    }

    /**
     * A GET, or with a file path a POST of that file.
     */
    private static String getDataWithHTTP(String urlString, String filePath) {
        String content = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(filePath == null ? "GET" : "POST");
            // Caching is off, so every call reaches the server.
            connection.setUseCaches(false);
            if (filePath != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "image/jpeg");
                InputStream in = new FileInputStream(filePath);
                OutputStream out = connection.getOutputStream();
                byte[] buffer = new byte[8192];
                // Copies the file in 8192-byte chunks, so a large photo is never held in memory
                // whole; read returns -1 at the end of the file.
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.close();
            }
            // Only 200 counts: 201, 204 or an error status leave content null. Asking for the code
            // also sends the request if it was not sent yet.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                content = readStream(new BufferedInputStream(connection.getInputStream()));
            }
        } catch (IOException e) {
            // A bad URL, a refused connection and a missing file all end here, and the method
            // returns null.
            e.printStackTrace();
        } finally {
            if (connection != null) {
                // Released whether or not the request succeeded.
                connection.disconnect();
            }
        }
        return content;
    }

    private static String readStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        // readLine drops line endings, so a body of "a\nb" comes back as "ab". The reader uses the
        // platform's default charset.
        for (String line; (line = reader.readLine()) != null; ) {
            sb.append(line);
        }
        return sb.toString();
    }
}
