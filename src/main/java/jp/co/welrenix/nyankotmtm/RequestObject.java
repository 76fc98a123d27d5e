/*
 * Runs one HTTP request on a new background thread and reports the result through MainActivity's
 * static callbacks. When run_on_gl_thread is true the callbacks are called straight from that
 * worker thread; otherwise each one is posted to the GLSurfaceView with queueEvent. In
 * individual-callback mode the caller gets the status code, then one data call per read, then a
 * finish call. Otherwise the whole body is gathered and handed over in a single newResponse call.
 * An IOException reports the request as aborted with no data.
 */
package jp.co.welrenix.nyankotmtm;

import android.opengl.GLSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class RequestObject {
    private int     mHandle                 = 0;
    private String  mMethod                 = null;
    private URL     mUrl                    = null;
    private float   mTimeout                = 60.0f;
    private HashMap mHeaders                = null;
    private byte[]  mBody                   = null;
    private boolean mIndividualCallbacks    = false;

    RequestObject(int handle, String method, URL url, float timeout_seconds, HashMap headers, ByteBuffer body) {
        mHandle  = handle;
        mMethod  = method;
        mUrl     = url;
        mTimeout = timeout_seconds;
        mHeaders = headers;

        // get fills the whole array from the buffer's current position, so the buffer needs its
        // full capacity still readable or get throws BufferUnderflowException; the copy also
        // advances the caller's buffer.
        if(body != null) {
            mBody = new byte[body.capacity()];
            body.get(mBody);
        }
    }

    /**
     * view is used only when run_on_gl_thread is false, so it may be null only when
     * run_on_gl_thread is true.
     */
    void run(final GLSurfaceView view, final boolean individual_callbacks, final boolean run_on_gl_thread) {
        (new Thread(new Runnable() {
            public void run() {
                HttpURLConnection connection = null;

                try {
                    connection = (HttpURLConnection)mUrl.openConnection();
                    // The read timeout stays at ten seconds whatever mTimeout holds.
                    connection.setReadTimeout(10000);
                    connection.setConnectTimeout((int)(mTimeout * 1000.0f));
                    // Output mode and a fixed length are set only for a non-empty body, so the
                    // body streams with a known Content-Length instead of being buffered.
                    if(mBody != null && mBody.length > 0) {
                        connection.setDoOutput(true);
                        connection.setFixedLengthStreamingMode(mBody.length);
                    }
                    connection.setRequestMethod(mMethod);
                    // mHeaders must be non-null, and each key and value must be a String or the
                    // cast throws ClassCastException.
                    for(Map.Entry entry : (Set<Map.Entry>)mHeaders.entrySet()) {
                        connection.setRequestProperty((String)entry.getKey(), (String)entry.getValue());
                    }
                    connection.setUseCaches(false);

                    if(mBody != null && mBody.length > 0) {
                        OutputStream os = connection.getOutputStream();
                        // The body is written in chunks of at most 65536 bytes: 150000 bytes go
                        // out as 65536, 65536 and 18928.
                        for(int p=0; p<mBody.length;) {
                            int ps = Math.min(mBody.length - p, 0x10000);
                            os.write(mBody, p, ps);
                            p += ps;
                        }

                        os.flush();
                        os.close();
                    }

                    final int    h    = mHandle;
                    // This sends the request and reads the status; an IOException here skips to
                    // the aborted path.
                    final int    code = connection.getResponseCode();

                    if(individual_callbacks) {
                        if(run_on_gl_thread) MainActivity.onResponseCode(h, code);
                        else view.queueEvent(new Runnable() {
                            public void run() {
                                MainActivity.onResponseCode(h, code);
                            }
                        });

                        // HttpURLConnection throws FileNotFoundException from getInputStream for
                        // error statuses such as 404; catching it lets the finish call still go
                        // out after the code has been reported.
                        try {
                            InputStream is = connection.getInputStream();
                            if(is != null) {
                                byte[] buffer = new byte[0x10000];
                                for(;;) {
                                    int bs = is.read(buffer);
                                    if(bs <= 0) break;

                                    // Each chunk gets its own buffer because queued runnables run
                                    // later, after the next read has overwritten the shared array;
                                    // after put, the position sits at the buffer's end.
                                    final ByteBuffer data = ByteBuffer.allocateDirect(bs);
                                    data.put(buffer, 0, bs);
                                    if(run_on_gl_thread) MainActivity.onResponseData(h, data);
                                    else view.queueEvent(new Runnable() {
                                        public void run() {
                                            MainActivity.onResponseData(h, data);
                                        }
                                    });
                                }
                            }
                        } catch(FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        // A completed request is not aborted even when the status is an error.
                        final boolean aborted = false;
                        if(run_on_gl_thread) MainActivity.onResponseFinish(h, aborted);
                        else view.queueEvent(new Runnable() {
                            public void run() {
                                MainActivity.onResponseFinish(h, aborted);
                            }
                        });
                    } else {
                        // data stays null when the error status makes getInputStream throw, so
                        // newResponse gets the real code with a null body.
                        ByteBuffer data = null;

                        try {
                            InputStream is = connection.getInputStream();
                            if(is != null) {
                                ByteArrayOutputStream output = new ByteArrayOutputStream();
                                byte[] buffer = new byte[0x10000];
                                for(;;) {
                                    int bs = is.read(buffer);
                                    if(bs <= 0) break;

                                    output.write(buffer, 0, bs);
                                }
                                is.close();

                                // The gathered bytes are copied once into a direct buffer sized to
                                // their total.
                                data = ByteBuffer.allocateDirect(output.size());
                                data.put(output.toByteArray());
                                output.close();
                            }
                        } catch(FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        final ByteBuffer response = data;
                        final boolean aborted = false;
                        if(run_on_gl_thread) MainActivity.newResponse(h, code, response, aborted);
                        else view.queueEvent(new Runnable() {
                            public void run() {
                                MainActivity.newResponse(h, code, response, aborted);
                            }
                        });
                    }

                } catch(IOException e) {
                    // On failure the code is 0; individual mode sends only the finish call,
                    // because no code call was made.
                    final int   h    = mHandle;
                    final int   code = 0;
                    e.printStackTrace();

                    final boolean aborted = true;
                    if(individual_callbacks) {
                        if(run_on_gl_thread) MainActivity.onResponseFinish(h, aborted);
                        else view.queueEvent(new Runnable() {
                            public void run() {
                                MainActivity.onResponseFinish(h, aborted);
                            }
                        });
                    } else {
                        if(run_on_gl_thread) MainActivity.newResponse(h, code, null, aborted);
                        else view.queueEvent(new Runnable() {
                            public void run() {
                                MainActivity.newResponse(h, code, null, aborted);
                            }
                        });
                    }
                } finally {
                    // The connection is disconnected on every path, after success or failure.
                    if(connection != null) {
                        connection.disconnect();
                    }
                }
            }
        })).start();
    }

    int getHandle() { return mHandle; }
}
