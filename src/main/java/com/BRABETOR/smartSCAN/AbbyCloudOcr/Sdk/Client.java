package com.BRABETOR.smartSCAN.AbbyCloudOcr.Sdk;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * HTTP client of the OCR web service.
 *
 * Protocol (answers to the task calls are plain text lines "id=..." and "status=..."; any
 * answer other than 200 is an error whose body is the message):
 *   POST {server}/submitImage?taskId=ID   body: image bytes; no or empty ID starts a new task
 *   POST {server}/processDocument?taskId=ID&language=..&exportFormat=pdfSearchable
 *   GET  {server}/getTaskStatus?taskId=ID
 *   GET  {server}/result?taskId=ID        body: the result file
 * Every request carries applicationId and password as HTTP Basic credentials.
 * The server address is the system property "smartscan.ocr.server", else DEFAULT_SERVER.
 */
public class Client {

    public static final String SERVER_PROPERTY = "smartscan.ocr.server";
    public static final String DEFAULT_SERVER = "http://localhost:8765";

    public String applicationId;
    public String password;
    public String serverUrl = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);

    public Task submitImage(String filePath, String taskId) throws IOException {
        String url = "submitImage";
        if (taskId != null && taskId.length() > 0) {
            url += "?taskId=" + URLEncoder.encode(taskId, "UTF-8");
        }
        byte[] data = FileUtils.readFileToByteArray(new File(filePath));
        return parseTask(request("POST", url, data));
    }

    public Task processDocument(String taskId, ProcessingSettings settings) throws IOException {
        String url = "processDocument?taskId=" + URLEncoder.encode(taskId, "UTF-8") + "&"
                + settings.asUrlParams();
        return parseTask(request("POST", url, new byte[0]));
    }

    public Task getTaskStatus(String taskId) throws IOException {
        return parseTask(request("GET", "getTaskStatus?taskId=" + URLEncoder.encode(taskId, "UTF-8"), null));
    }

    public void downloadResult(Task task, OutputStream out) throws IOException {
        out.write(request("GET", "result?taskId=" + URLEncoder.encode(task.Id, "UTF-8"), null));
    }

    //==============================================================================================
    // Private

    private byte[] request(String method, String path, byte[] body) throws IOException {
        String base = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            byte[] credentials = (applicationId + ":" + password).getBytes("UTF-8");
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP));
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream os = conn.getOutputStream();
                try {
                    os.write(body);
                } finally {
                    os.close();
                }
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                InputStream err = conn.getErrorStream();
                String msg = err == null ? "" : new String(IOUtils.toByteArray(err), "UTF-8").trim();
                throw new IOException("OCR service: HTTP " + code + (msg.length() > 0 ? " " + msg : ""));
            }
            return IOUtils.toByteArray(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    private static Task parseTask(byte[] answer) throws IOException {
        Task task = new Task();
        for (String line : new String(answer, "UTF-8").split("\n")) {
            int eq = line.indexOf('=');
            if (eq < 0) continue;
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if (key.equals("id")) {
                task.Id = value;
            } else if (key.equals("status")) {
                try {
                    task.Status = Task.TaskStatus.valueOf(value);
                } catch (IllegalArgumentException e) {
                    throw new IOException("OCR service: unknown task status " + value);
                }
            }
        }
        if (task.Id == null || task.Status == null) {
            throw new IOException("OCR service: bad answer");
        }
        return task;
    }
}
