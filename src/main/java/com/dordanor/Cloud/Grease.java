package com.dordanor.Cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dordanor.Application;
import com.dordanor.Content.Library;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Client of the app's backend, whose base URL is the backend_url setting. A command is a POST of
 * one JSON object, {"Command": name, arguments...}, to <backend_url><apiPath>, with the access
 * token as "Authorization: Bearer <token>". A 200 reply is the command's JSON result; any other
 * reply carries {"Code", "Message", "Details"} and is thrown as a GreaseException.
 */
public class Grease
{
    public static class GreaseException extends Exception
    {
        private final int mCode;
        private final JSONObject mResJSON;

        public GreaseException(String message, int code, JSONObject resJSON)
        {
            super(message);
            mCode = code;
            mResJSON = resJSON;
        }

        public int getCode()
        {
            return mCode;
        }

        public JSONObject getResJSON()
        {
            return mResJSON;
        }
    }

    /**
     * keyValues are name, value pairs; a null value leaves the argument out. Sent with the
     * account's own token, the one CloudUploader keeps in the Cloud prefs (none before CreateUser).
     * Returns null when the server answers with an empty body.
     */
    public static JSONObject executeCommand(String apiPath, String command, Object... keyValues) throws Exception
    {
        JSONObject args = new JSONObject();
        args.put("Command", command);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            args.put((String) keyValues[i], keyValues[i + 1]);
        }
        return executeCommandWithToken(apiPath, args, storedToken());
    }

    public static JSONObject executeCommandWithToken(String apiPath, JSONObject args, String token) throws Exception
    {
        HttpURLConnection connection = post(apiPath, "application/json", token);
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(args.toString().getBytes("UTF-8"));
            }
            String reply = new String(readReply(connection), "UTF-8");
            return reply.trim().isEmpty() ? null : new JSONObject(reply);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends the photo at path to the server's colorization and decodes the colored JPEG it returns.
     */
    public static Bitmap colorize(String path)
    {
        try {
            HttpURLConnection connection = post("colorize", "image/jpeg", storedToken());
            try {
                try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(path)) {
                    copy(in, out);
                }
                byte[] jpeg = readReply(connection);
                return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            } finally {
                connection.disconnect();
            }
        } catch (Exception exception) {
            Log.d("dev", "colorize error: " + exception.toString());
            return null;
        }
    }

    private static String storedToken()
    {
        return Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE).getString("Token", null);
    }

    private static HttpURLConnection post(String apiPath, String contentType, String token) throws IOException
    {
        String baseUrl = Application.get().getString(com.dordanor.base.R.string.backend_url);
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + apiPath).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(120000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", contentType);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        return connection;
    }

    private static byte[] readReply(HttpURLConnection connection) throws Exception
    {
        int status = connection.getResponseCode();
        InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try {
                copy(in, body);
            } finally {
                in.close();
            }
        }
        if (status == HttpURLConnection.HTTP_OK) {
            return body.toByteArray();
        }

        JSONObject error;
        try {
            error = new JSONObject(body.toString("UTF-8"));
        } catch (Exception exception) {
            throw new IOException("HTTP " + status + " from " + connection.getURL());
        }
        if (!error.has("Details")) {
            error.put("Details", new JSONObject());
        }
        throw new GreaseException(error.optString("Message", "Error " + error.optInt("Code")), error.optInt("Code", status), error);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[16384];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
