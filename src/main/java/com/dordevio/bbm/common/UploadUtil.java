/*
 * Sends files and text fields as one multipart/form-data POST over HttpURLConnection and blocks
 * until the whole response body is read. Text fields go first, then each file as its own part
 * under the same field name, then the closing boundary. Callers must not run it on the main
 * thread. Every failure is logged and reported as an empty string.
 */
package com.dordevio.bbm.common;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 文件上传（multipart/form-data，同步）
 */
public class UploadUtil {
    private static final String TAG = "UploadUtil";
    private static final String LINE_END = "\r\n";
    private static final String PREFIX = "--";
    private static final String CHARSET = "UTF-8";

    /**
     * 上传文件，在子线程中调用
     *
     * @param files  要上传的文件，都用同一个表单字段名
     * @param field  文件的表单字段名
     * @param url    上传地址
     * @param params 其他表单参数
     * @return 服务器返回的内容，失败时为 ""
     */
    public static String uploadFile(List<File> files, String field, String url, Map<String, String> params) {
        // A random UUID makes it very unlikely that the boundary appears inside any field or file
        // content.
        String boundary = UUID.randomUUID().toString();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Allows 10 s to connect, then up to 30 s between reads of the response.
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", CHARSET);
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    StringBuilder sb = new StringBuilder();
                    // Each text part is --boundary, the disposition header, a blank line, then the
                    // value and CRLF; a null value is sent as an empty field.
                    sb.append(PREFIX).append(boundary).append(LINE_END);
                    sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(LINE_END);
                    sb.append(LINE_END);
                    sb.append(entry.getValue() == null ? "" : entry.getValue()).append(LINE_END);
                    out.write(sb.toString().getBytes(CHARSET));
                }
            }
            for (File file : files) {
                // The content type comes from the file extension, for example photo.jpg gives
                // image/jpeg. Unknown extensions fall back to application/octet-stream.
                String type = URLConnection.guessContentTypeFromName(file.getName());
                if (type == null) {
                    type = "application/octet-stream";
                }
                StringBuilder sb = new StringBuilder();
                sb.append(PREFIX).append(boundary).append(LINE_END);
                sb.append("Content-Disposition: form-data; name=\"").append(field)
                        .append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
                sb.append("Content-Type: ").append(type).append(LINE_END);
                sb.append(LINE_END);
                out.write(sb.toString().getBytes(CHARSET));
                // Streams in 8 KB chunks so large images are never loaded whole; the finally
                // closes the file even when a write fails.
                InputStream is = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    is.close();
                }
                // The CRLF after the file bytes separates the content from the next boundary line.
                out.write(LINE_END.getBytes(CHARSET));
            }
            // The trailing -- marks the last boundary. An empty files list still yields a valid
            // body holding only the text fields.
            out.write((PREFIX + boundary + PREFIX + LINE_END).getBytes(CHARSET));
            out.flush();
            out.close();

            int code = conn.getResponseCode();
            // Any status other than 200 counts as failure and returns "" without reading the body.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "upload failed, response code " + code);
                return "";
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    body.write(buffer, 0, len);
                }
            } finally {
                in.close();
            }
            // Decoded as UTF-8, the same encoding used for the request text.
            return body.toString(CHARSET);
        } catch (Exception e) {
            Log.e(TAG, "upload failed", e);
            return "";
        } finally {
            // Runs on every path, so the connection is released after both success and failure.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
