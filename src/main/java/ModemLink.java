/*
 * Performs one HTTP GET on a worker thread and stores the response body, adding each byte to total
 * as it arrives. With proxyMode nonzero, the request goes to a fixed gateway address carrying the
 * original path, and when proxyMode is 1 the real host is sent in the X-Online-Host header. send
 * starts the thread, run reports progress through setStatus, readResponse decodes data, and close
 * stops and resets the link. A 302 reply is not followed: the Location header text is stored as
 * data instead.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches one URL on its own thread and keeps the body in data. status ends at 5 on success, at -2
 * after an error, and at -1 after close.
 */
public class ModemLink extends WorkerTask implements Runnable {

    private HttpConnection connection;
    private InputStream inputStream;
    private byte[] data = null;
    /**
     * Static, so one setting applies to every ModemLink instance.
     */
    public static int proxyMode = 1; // 0: direct, otherwise via proxy
    public static long retryDelayMs = 2000L;

    public ModemLink() {
        setStatus(-1);
    }

    /**
     * Clears running before starting the thread so that run's loop executes, and resets tick so
     * the failure count starts fresh for this request.
     */
    public synchronized void send(String url) {
        this.name = url;
        tick = 0;
        try {
            this.running = false;
            this.worker = new Thread(this);
            this.worker.start();

            setStatus(1);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Splits the URL at the text between // and the next slash. That host part is returned when
     * forceProxyPath is false; otherwise the result is the gateway base plus the path from that
     * slash on. With no slash after the host, the whole remainder is the host and the bare gateway
     * base is returned.
     */
    public String resolveUrl(String url, boolean forceProxyPath) {
        String hostPortStr = url;
        int doubleSlashIndex = hostPortStr.indexOf("//");
        int firstSlashIdx = hostPortStr.indexOf('/', doubleSlashIndex + 2);

        String serverHost;
        String targetPath;

        if (firstSlashIdx != -1) {
            serverHost = hostPortStr
                    .substring(doubleSlashIndex + 2, firstSlashIdx);
            targetPath = "http://10.0.0.172:80"
                    + hostPortStr.substring(firstSlashIdx);
        } else {
            serverHost = hostPortStr.substring(doubleSlashIndex + 2);
            targetPath = "http://10.0.0.172:80";
        }

        if (forceProxyPath) {
            return targetPath;
        }
        return serverHost;
    }

    public HttpConnection openConnection(String url,
            boolean useGetMethod) throws IOException {
        try {
            HttpConnection httpConnection = null;
            // proxyMode 0 connects straight to the given URL, and no host header is added.
            if (proxyMode == 0) {
                httpConnection = (HttpConnection) Connector.open(url);
            } else {
                httpConnection = (HttpConnection) Connector
                        .open(resolveUrl(url, true));
            }

            httpConnection.setRequestProperty("User-Agent",
                    System.getProperty("microedition.profiles"));
            httpConnection.setRequestProperty("x-wap-profile", "");
            httpConnection.setRequestProperty("Cache-Control",
                    "no-store no-cache");
            httpConnection.setRequestProperty("Pragma", "no-cache");

            if (proxyMode == 1) {
                httpConnection.setRequestProperty("X-Online-Host",
                        resolveUrl(url, false));
            }

            if (useGetMethod) {
                httpConnection.setRequestMethod("GET");
            } else {
                httpConnection.setRequestMethod("POST");
            }
            return httpConnection;
        } catch (IOException e) {
            throw e;
        }
    }

    public void run() {
        setStatus(0);
        // the finally block always sets running, so only one attempt is made
        while (!running) {
            try {
                setStatus(1);
                this.connection = openConnection(name, true);
                // A redirect returns early with its target in data. The finally block still runs,
                // closing the connection and setting running, and status stays at 1 rather than 5.
                // A missing Location header makes getBytes throw NullPointerException, which goes
                // to onError.
                if (this.connection.getResponseCode() == 302) {
                    this.data = this.connection.getHeaderField(
                            "location").getBytes();
                    this.connection.close();
                    return;
                }
                setStatus(2);
                this.inputStream = this.connection.openInputStream();
                setStatus(3);
                setStatus(4);

                ByteArrayOutputStream toByteArray = new ByteArrayOutputStream();
                int readInt = 0;
                // Reads one byte at a time until end of stream.
                while ((readInt = this.inputStream.read()) != -1) {
                    this.total += 1;
                    toByteArray.write(readInt);
                }
                this.data = toByteArray.toByteArray();
                toByteArray.close();
                setStatus(5);
                tick = 0;
                this.running = true;
            } catch (SecurityException e) {
                onError(e);
            } catch (NullPointerException e) {
                onError(e);
            } catch (IOException e) {
                onError(e);
            } catch (Exception e) {
                onError(e);
            } finally {
                this.running = true;
                try {
                    if (this.inputStream != null) {
                        this.inputStream.close();
                    }
                    if (this.connection != null) {
                        this.connection.close();
                    }
                } catch (Exception ex) {
                } finally {
                    this.inputStream = null;
                    this.connection = null;
                }
            }
        }
    }

    /**
     * Marks the fetch as failed with status -2 and counts the failure in tick.
     */
    public void onError(Exception e) {
        e.printStackTrace();
        setStatus(-2);
        recordFailure();
    }

    public void recordFailure() {
        tick += 1;
        if (tick > 10) {
            this.running = true;
        }
    }

    /**
     * Sets status directly rather than through setStatus and drops the worker reference; it does
     * not interrupt the thread.
     */
    public synchronized void close() {
        this.running = true;
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
            }
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (Exception ex) {
        } finally {
            this.inputStream = null;
            this.connection = null;
            status = -1;
        }
        worker = null;
    }

    /**
     * Decodes data as UTF-8 and falls back to the platform's default encoding if that throws.
     */
    public String readResponse() {
        try {
            return new String(this.data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return new String(this.data);
        }
    }
}
