/*
 * Sends one HTTPS request per call and keeps its outcome in instance fields for the caller to read
 * afterwards. A caller sets the URL and header map, then calls delete, get, post, put or
 * downloadHexBytes. Each of these opens a connection through openConnection2 and hands it to
 * readResponse or readFirmwareResponse, which record the status, text body or downloaded bytes. No
 * request method throws: any exception becomes a status with code -1 and the exception text.
 * Status, body and bytes persist between calls, so a reused instance can show a body from an
 * earlier request when the new one sets none.
 */
package com.valtenor.sdk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

class HttpClient {
    private String url;
    private Map<String,String> headers;
    /**
     * Code -1 marks both "no request made yet" and an exception during a request, so getStatus
     * before the first call reports -1 with a null message.
     */
    private ResponseStatus status = new ResponseStatus(-1, null);
    private String body;
    /**
     * Filled only by readFirmware. It becomes null after a read error and is left as it was when
     * the response has no positive content length.
     */
    private byte [] bytes;

    public HttpClient() {

    }

    public void setUrl(String u) {
        url = u;
    }

    public void setHeaders(Map<String,String> headers) {
        this.headers = headers;
    }


    public ResponseStatus getStatus() {
        return status;
    }

    public String getBody() {
        return body;
    }

    public byte [] getBytes() { return  bytes; }


    public void delete() {

        HttpsURLConnection conn = null;
        try {
            BCLog.Log.less("BCClientResource", "DELETE %s", url);
            conn = openConnection2();
            conn.setRequestMethod("DELETE");
            // Caching is turned off so each call reaches the server rather than a stored response.
            conn.setUseCaches (false);
            readResponse(conn);
        }
        catch(Exception e){
            BCLog.Log.e("BCClientResource", "failed 1 for %s %s", url, e);
            status = new ResponseStatus(-1, e.toString());
        }
        finally {
            if (conn != null)
                conn.disconnect();
        }
    }


    public void get() {
        HttpsURLConnection conn = null;
        try {
            BCLog.Log.less( "BCClientResource", "GET %s", url);
            conn = openConnection2();
            conn.setRequestMethod("GET");
            conn.setUseCaches (false);
            readResponse(conn);
        }
        catch(Exception e){
            BCLog.Log.e( "BCClientResource", "failed 2 for %s %s", url, e);
            status = new ResponseStatus(-1, e.toString());
        }
        finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Downloads a binary payload into bytes and writes a small JSON summary into body; fourBytes
     * decides whether the Firmware-Header-Length response header is required.
     */
    public void downloadHexBytes(boolean fourBytes) {
        HttpsURLConnection conn = null;
        try {
            conn = openConnection2();
            // This is set after openConnection2, so it replaces the JSON content type that method
            // sets, including any Content-Type entry from the header map.
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestMethod("GET");
            conn.setUseCaches (false);
            readFirmwareResponse(conn, fourBytes);
        }
        catch(Exception e){
            BCLog.Log.e("BCClientResource", "failed getting hex bytes: %s, err: %s", url, e.toString());
            status = new ResponseStatus(-1, e.toString());
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }


    public void post(JSONObject params) {
        HttpsURLConnection conn = null;
        try {
            BCLog.Log.less( "BCClientResource", "POST: %s", url);
            conn = openConnection2();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            String body = params.toString();
            // Length and written bytes both come from the same UTF-8 encoding of the body.
            byte[] payload = body.getBytes("UTF-8");
            // Fixed-length streaming sends the body without buffering it, and the length must
            // count bytes: a body containing "é" is one character but two UTF-8 bytes.
            conn.setFixedLengthStreamingMode(payload.length);
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());

            os.write(payload);
            os.flush();
            os.close();

            readResponse(conn);
        }
        catch(Exception e){
            BCLog.Log.e( "BCClientResource", "failed 3 for %s %s", url, e);
            status = new ResponseStatus(-1, e.toString());
        }
        finally {
            if (conn != null)
                conn.disconnect();
        }
    }


    public void put(JSONObject params) {
        HttpsURLConnection conn = null;
        try {
            BCLog.Log.less( "BCClientResource", "PUT %s", url);
            conn = openConnection2();
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            String body = params.toString();
            byte[] payload = body.getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(payload.length);
            DataOutputStream os = null;
            // The inner finally closes the output stream even when write or flush fails; that
            // exception still reaches the outer catch and becomes status -1.
            try {
                os = new DataOutputStream(conn.getOutputStream());
                os.write(payload);
                os.flush();
            }
            finally {
                if (os != null)
                    os.close();
            }
            readResponse(conn);
        }
        catch(Exception e){
            BCLog.Log.e( "BCClientResource", "failed 4 for %s %s", url, e);
            status = new ResponseStatus(-1, e.toString());
        }
        finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Builds a connection with 60-second connect and read timeouts and the shared headers. The
     * header map must be set first: a null map throws in the loop, and the caller's catch turns
     * that into status -1.
     */
    private HttpsURLConnection openConnection2() throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(60000);
        conn.setReadTimeout(60000);

        // This default is set before the loop, so a Content-Type entry in the header map overrides
        // it.
        conn.setRequestProperty("Content-Type", "application/json");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        return conn;
    }

    /**
     * Records the code and message, then reads the body only on success, 400 or 422; on 401 it
     * calls ValteNorSDK.stopPurring. Other failure codes leave body untouched. Exceptions here are
     * caught locally and never reach the calling method's catch.
     */
    private void readResponse(HttpsURLConnection conn) {
        try {
            status = new ResponseStatus(conn.getResponseCode(), conn.getResponseMessage());
            BCLog.Log.medium( "BCClientResource", "reponse code: %d, %s: %s", status.getCode(), status.getMessage(), url);

            if (status.isSuccess()) {
                InputStream is = conn.getInputStream();
                body = readText(is);
            } else {
                if(status.getCode() == 401) {
                    Log.e("BCClientResource", "Error: Unauthorized request causes SDK stopped: " + url);
                    ValteNorSDK.stopPurring();
                } else if (status.getCode() == 400 || status.getCode() == 422) {
                    // For 400 and 422 the response text is on the error stream, not the input
                    // stream.
                    body = readText(conn.getErrorStream());
                }
                BCLog.Log.d( "BCClientResource", "%d %s: %s", status.getCode(), status.getMessage(), url);
            }
        }
        catch(Exception e){
            BCLog.Log.e( "BCClientResource", "failed 5 for %s %s", url, e.toString());
            status = new ResponseStatus(-1, e.toString());
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /*
    * for firmware download uses only.
    * */
    private void readFirmwareResponse(HttpsURLConnection conn, boolean fourBytes) {
        try {
            status = new ResponseStatus(conn.getResponseCode(), conn.getResponseMessage());
            BCLog.Log.medium( "BCClientResource", "reponse code: %d, %s: %s", status.getCode(), status.getMessage(), url);
            if (status.isSuccess()) {
                // With fourBytes, the header must parse to a positive int: "16" yields body
                // {"status":true,"header-length":16}. A value of "0" or a negative one replaces
                // the status with 403 and skips the download. A missing header makes parseInt
                // throw, giving status -1. Without fourBytes, header-length is 0.
                if(fourBytes){
                    JSONObject response;
                    String firmwarePayloadLengthString = conn.getHeaderField("Firmware-Header-Length");
                    int firmwarePayloadLength = Integer.parseInt(firmwarePayloadLengthString);
                    //handling firmware-header-length = 0;
                    if(firmwarePayloadLength > 0) {
                        readFirmware(conn.getInputStream(), conn.getContentLength());
                        response = new JSONObject();
                        response.put("status", true);
                        response.put("header-length", firmwarePayloadLength);
                        body = response.toString();
                        BCLog.Log.d("BCClientResource", "encrypted hex-ver-dl command:%s", body);
                    } else {
                        status = new ResponseStatus(403, "firmware header length is invalid "+firmwarePayloadLength);
                        BCLog.Log.d("BCClientResource", "%d %s: %s", status.getCode(), status.getMessage(), url);
                    }
                } else {
                    readFirmware(conn.getInputStream(), conn.getContentLength());
                    JSONObject response = new JSONObject();
                    response.put("status", true);
                    response.put("header-length", 0);
                    body = response.toString();
                    BCLog.Log.d("BCClientResource", "unencrypted hex-ver-dl command: %s", body);
                }
            } else {
                if(status.getCode() == 401) {
                    Log.e("BCClientResource", "Error: Unauthorized request causes SDK stopped: " + url);
                    ValteNorSDK.stopPurring();
                } else if (status.getCode() == 400 || status.getCode() == 422) {
                    body = readText(conn.getErrorStream());
                }
                BCLog.Log.d( "BCClientResource", "%d %s: %s", status.getCode(), status.getMessage(), url);
            }

        }
        catch(Exception e) {
            BCLog.Log.e("BCClientResource", "failed 5 for %s %s", url, e);
            status = new ResponseStatus(-1, e.toString());
        }
        finally {
            conn.disconnect();
        }
    }

    /*
    * for firmware download uses only.
    * */
    private void readFirmware(InputStream is, int size) {
        // Copies the stream into a buffer sized from the content length, in reads of at most 4096
        // bytes. A 10000-byte payload takes reads of 4096, 4096 and 1808 when each read fills its
        // request; shorter reads are absorbed through got. An unknown length of -1 returns at
        // once.
        if(is == null || size <= 0) return;

        bytes = new byte[size];
        int got = 0;

        while(is != null && got < size) {
            int needed = size - got;

            try {
                int read = Math.min(4096, needed);
                int n = is.read(bytes, got, read);
                got += n;
                BCLog.Log.d("BCClientResource", "command download firmware:%d/%d", got, size);
            } catch (Exception ex) {
                BCLog.Log.e("BCClientResource", ex.toString());
                // Dropping the partial buffer means callers see null rather than a half-filled
                // array.
                bytes = null;
                break;
            }
        }
    }

    /**
     * Joins lines with no separator because readLine strips line terminators, so "a\nb" becomes
     * "ab". Decoding uses the platform default charset. A null stream or a read error is logged,
     * and the method returns whatever was read, possibly "".
     */
    private String readText(InputStream is){
        StringBuffer response = new StringBuffer();
        BufferedReader in = null;

        try {
            in = new BufferedReader(new InputStreamReader(is));
            String text;

            while ((text = in.readLine()) != null) {
                response.append(text);
            }
        } catch (Exception ex) {
            BCLog.Log.e( "BCClientResource", ex.toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    BCLog.Log.e( "BCClientResource", ex.toString());
                }
            }
        }

        return response.toString();
    }

}
