import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

/**
 * This class contains methods that provide uploading results to server.
 *
 */

public class ResultUploader extends Thread {

    /**
     * Runs in its own thread. It logs in with a GET to loginUrl, then deflates the parameters,
     * device properties, payload name and screenshot into blocks of bufferSize bytes. Finally it
     * POSTs those blocks to uploadUrl.
     */
    private String uploadUrl = "";
    private String loginUrl = "";

    private Form logForm = null;

    private HttpConnection connection = null;
    private InputStream input = null;
    private OutputStream output = null;

    private Hashtable deviceProperties = null;
    private String payloadName = null;
    private Image image = null;
    private Hashtable parameters = null;

    private Display display = null;

    private int pendingCount = 0;

    /**
     * Progress gauge.
     */
    private Gauge progressGauge = null;

    /**
     * Indicates that thread has been started and has not finished yet.
     */
    public boolean running = false;

    /**
     * Holds the "JSESSIONID=..." part taken from the login response, and is sent back as the
     * Cookie header on later requests.
     */
    private String cookie = null;
    private int responseCode = 0;

    /**
     * The compressed output can hold at most maxBlocks * bufferSize = 200 * 5120 = 1,024,000
     * bytes. One more block would index past the blocks array, and that exception makes the
     * compression step return false.
     */
    private final int bufferSize = 5120;
    private final int maxBlocks = 200;
    /**
     * Index of the block currently being filled. Every block before it is full, holding exactly
     * bufferSize bytes.
     */
    private int blockIndex = 0;
    private byte[][] blocks = null;

    public ZStream stream = null;

    /**
     * Constructs an instance of ResultUploader.
     *
     * @param pd device properties
     * @param pn payload name
     * @param i screenshot image
     * @param parameters some util parameters
     * @param log log form
     * @param url URL to upload data
     * @param d display for notifications
     * @param loginUrl URL for the login request
     */

    public ResultUploader(Hashtable pd, String pn, Image i, Hashtable parameters, Form log,
                          String url, Display d, String loginUrl) {
        deviceProperties = pd;
        payloadName = pn;
        image = i;
        this.parameters = parameters;
        logForm = log;
        uploadUrl = url;
        this.loginUrl = loginUrl;

        display = d;

        if (logForm != null) {
            // add progress gauge to the form
            progressGauge = new Gauge("", false, Gauge.INDEFINITE, 0);
            logForm.append(progressGauge);
        }
    }


    /**
    * Thread's run method. Sends data to the server.
    *
    */

    public void run() {

        // The finally block below resets this flag on every exit path, including the early return
        // after a failed login.
        running = true;
        if (progressGauge != null) {
            progressGauge.setValue(Gauge.CONTINUOUS_RUNNING);
        }

        // Login must come first: it stores the session cookie that uploadData sends with the POST.
        try {
            // perform login
            if (!login((String) parameters.get("login"),
                       (String) parameters.get("password"))) {
                // A return inside the try still runs finally, so connections are closed and
                // buffers dropped.
                return;
            }

            // prepare data
            if (logForm != null) {
                logForm.append("Preparing data.\n");
            }
            if (!prepareData(true)) {
                if (logForm != null) {
                    logForm.append("Unable to send result!\n");
                }

                // The throw sends this failure to the catch block, which shows the error alert.
                throw new Exception();
            }

            if (logForm != null) {
                logForm.append("Establishing connection with www.results-server.example...\n");
            }
            // upload data
            uploadData();

        } catch (Throwable t) {
            if (display != null && logForm != null) {
                // notify user that error occured
                Alert dlg = new Alert("ERROR!", "Error occured during sending data!",
                                                     null,
                                                     AlertType.ERROR);
                dlg.setTimeout(Alert.FOREVER);
                display.setCurrent(dlg, logForm);
            }
            t.printStackTrace();
        } finally {
            // cleanupAll closes the connections again. The second call does nothing because
            // closeConnections nulls each field after closing it.
            closeConnections();
            cleanupAll();
            running = false;

            if (progressGauge != null) {
                progressGauge.setValue(0);
            }
         }
    }


    /**
    * Prepares and compresses the data to send.
    *
    * @param sendImage if need to send image or not
    * @return true if data was successfully prepared or false otherwise
    *
    */

    private boolean prepareData(boolean sendImage) {
        // The uncompressed stream holds four records, each an int length written big-endian by
        // DataOutputStream followed by that many bytes. The order is parameters, device
        // properties, payload name, then image. The image record is a pixel count followed by that
        // many ARGB ints, or a lone 0. Each record is compressed as soon as it is written, so only
        // one record sits uncompressed in memory. For example, {login=a} becomes "login=a\n",
        // written as the length 8 and then those 8 bytes.
        if (!initCompressor()) {
            return false;
        }

        byte[] nameBytes = null;
        byte[] propertiesBytes = null;
        String propertiesString = null;

        String parametersString = null;
        byte[] parametersBytes = null;

        if (parameters != null) {
            // Hashtable enumeration order is unspecified, so the order of the "key=value" lines is
            // not fixed.
            Enumeration e = parameters.keys();
            StringBuffer sb = new StringBuffer();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String value = (String) parameters.get(key);
                sb = sb.append(key).append("=").append(value).append("\n");
            }
            parametersString = sb.toString();

            e = null;
            sb = null;
        }

        // With the builder references nulled, the garbage collector may reclaim them before the
        // next large allocation.
        System.gc();

        if (deviceProperties != null) {
            Enumeration e = deviceProperties.keys();
            StringBuffer sb = new StringBuffer();
            while (e.hasMoreElements()) {
              String key = (String) e.nextElement();
              String value = (String) deviceProperties.get(key);
              sb = sb.append(key).append("=").append(value).append("\n");
            }
            propertiesString = sb.toString();

            e = null;
            sb = null;
        }

        System.gc();


        try {
            ByteArrayOutputStream modBAOutputStream = new ByteArrayOutputStream();
            DataOutputStream modDOutputStream = new DataOutputStream(modBAOutputStream);

            // write parameters
            if (parametersString != null) {
                // getBytes uses the platform default encoding, so the length prefix counts bytes,
                // not characters.
                parametersBytes = parametersString.getBytes();
                modDOutputStream.writeInt(parametersBytes.length);
                modDOutputStream.write(parametersBytes);
            } else {
                modDOutputStream.writeInt(0);
            }

            parametersBytes = null;
            parametersString = null;
            modDOutputStream.flush();

            System.gc();

            if (!compressChunk(modBAOutputStream.toByteArray())) {
                return false;
            }

            // Resetting lets the same byte stream carry the next record, so each chunk holds only
            // its own bytes.
            modBAOutputStream.reset();

            System.gc();

            // write properties
            if (propertiesString != null) {
                propertiesBytes = propertiesString.getBytes();
                modDOutputStream.writeInt(propertiesBytes.length);
                modDOutputStream.write(propertiesBytes);
            } else {
                modDOutputStream.writeInt(0);
            }

            propertiesBytes = null;
            propertiesString = null;
            modDOutputStream.flush();

            System.gc();

            if (!compressChunk(modBAOutputStream.toByteArray())) {
                return false;
            }

            modBAOutputStream.reset();

            System.gc();

            // write payload name
            if (payloadName != null) {
                nameBytes = payloadName.getBytes();
                modDOutputStream.writeInt(nameBytes.length);
                modDOutputStream.write(nameBytes);
            } else {
                modDOutputStream.writeInt(0);
            }

            nameBytes = null;
            modDOutputStream.flush();

            System.gc();

            if (!compressChunk(modBAOutputStream.toByteArray())) {
                return false;
            }

            modBAOutputStream.reset();

            System.gc();

            // write image
            if (image != null && sendImage) {
                boolean exc = false;

                try {
                    int width = image.getWidth();
                    int height = image.getHeight();
                    // This is a pixel count, not a byte count. Each pixel is written as a 4-byte
                    // int, so a 176x208 image writes 36,608 ints, which is 146,432 bytes.
                    int len = width * height;

                    modDOutputStream.writeInt(len);

                    // Pixels are read in horizontal strips so rgbData holds only about height/16
                    // rows. A height of 208 gives 16 strips of 13 rows. A height of 100 gives
                    // strips of 6 rows and a 17th strip of 4. A height under 16 gives strips of 1
                    // row.
                    int partCount = 16;
                    int partHeight = Math.max(1, height / partCount);

                    int[] rgbData = new int[partHeight * width];
                    for (int i = 0; i < height; i += partHeight) {
                        int h = partHeight;
                        if (i + partHeight > height) {
                            h = height - i;
                        }
                        image.getRGB(rgbData, 0, width, 0, i, width, h);
                        for (int j = 0; j < h * width; j++) {
                            modDOutputStream.writeInt(rgbData[j]);
                        }

                        modDOutputStream.flush();

                        // A failed chunk does not end the loop. The exc flag triggers the
                        // image-less retry once the loop is done.
                        if (!compressChunk(modBAOutputStream.toByteArray())) {
                            exc = true;
                        }

                        modBAOutputStream.reset();

                        System.gc();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    exc = true;
                }

                // The retry starts again from initCompressor with fresh blocks. The three records
                // already compressed are therefore compressed again, followed by a zero image
                // length.
                if (exc) {
                    try {
                        modDOutputStream.close();
                    } catch (Throwable t) {
                    }

                    modBAOutputStream = null;

                    modDOutputStream = null;
                    releaseBuffers();

                    // retry without the image
                    return prepareData(false);
                }
            } else {
                // A zero length still closes the record list, so the receiver always finds four
                // records.
                modDOutputStream.writeInt(0);
                modDOutputStream.flush();

                if (!compressChunk(modBAOutputStream.toByteArray())) {
                    return false;
                }
            }

            modDOutputStream.close();
            modDOutputStream = null;

            modBAOutputStream = null;

        } catch (Throwable t) {
            // Any other failure drops the compressed blocks and reports false.
            t.printStackTrace();
            releaseBuffers();
            return false;
        }

        boolean exc = false;
        try {
            // This runs only after all four records are compressed, because it ends the deflate
            // stream.
            if (!finishCompression()) {
                exc = true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            exc = true;
        }

        if (exc) {
            releaseBuffers();

            return false;
        }

        return true;
    }

    /**
     * Cleans allocated buffers.
     *
     */
    private void releaseBuffers() {
        // The stream is dropped as well as the blocks, so compressing again requires
        // initCompressor first.
        stream = null;

        // destroy blocks of compressed data
        if (blocks != null) {
            // The bound is inclusive because the block at blockIndex is in use too. Entries
            // already nulled by uploadData are simply set to null again.
            for (int i = 0; i <= blockIndex && i < blocks.length; i++) {
                blocks[i] = null;
            }
        }
        blocks = null;
        System.gc();
    }

    /**
     * Initializes compressor.
     *
     * @return true if compressor was successfully initialized,
     *          otherwise - false
     */
    private boolean initCompressor() {
        // Allocates the first output block up front, then starts deflate at level 9 with window
        // bits 15. It returns false and releases everything if either step fails.
        boolean exc = false;
        try {
            blocks = new byte[maxBlocks][];
            blockIndex = 0;
            blocks[blockIndex] = new byte[bufferSize];

            // init compressor
            stream = new ZStream();
            stream.next_out = blocks[blockIndex];
            stream.next_out_index = 0;
            // checkStatus returns true on failure, the reverse of this method's result.
            int err = stream.deflateInit(9);
            if (checkStatus(stream, err, "deflateInit")) {
                exc = true;
            }
        } catch (Throwable t) {
            System.out.println("Error during initialising compressor");
            t.printStackTrace();
            exc = true;
        }

        if (exc) {
            releaseBuffers();

            return false;
        }

        return true;
    }

    /**
     * Compresses data chunk.
     *
     * @param chunk data chunk to compress
     * @return true if data was successfully compressed, otherwise - false
     */
    private boolean compressChunk(byte[] chunk) {
        // Feeds one record into the deflate stream. It returns false and drops all buffers if
        // deflate reports an error or throws.
        boolean exc = false;

        try {
            stream.next_in = chunk;
            stream.next_in_index = 0;
            // total_in is reset per chunk so the loop compares only against this chunk's length.
            // total_out is reset per block and serves as the fill position of the current block.
            stream.total_in = 0;

            while (stream.total_in != chunk.length) {
                // Because each deflate call below may emit at most one byte, checking before every
                // call means output never runs past a block. A new block is started once 5120
                // bytes are written.
                if (stream.total_out >= stream.next_out.length) {
                    blockIndex++;
                    blocks[blockIndex] = new byte[bufferSize];
                    stream.next_out = blocks[blockIndex];
                    stream.next_out_index = 0;
                    stream.total_out = 0;
                }

                // feed and produce one byte at a time; flush mode 3 on the last input byte
                stream.avail_in = 1;
                stream.avail_out = 1;
                int err;
                // An empty chunk never enters the loop and gets no flush. Every chunk built here
                // is at least the 4-byte length, so none is empty.
                if (stream.total_in == chunk.length - 1) {
                    err = stream.deflate(3);
                } else {
                    err = stream.deflate(0);
                }
                if (checkStatus(stream, err, "deflate")) {
                    exc = true;
                }
            }

        } catch (Throwable t) {
            System.out.println("Error during compressing");
            t.printStackTrace();
            exc = true;
        }

        if (exc) {
            releaseBuffers();

            return false;
        }

        return true;
    }

    /**
     * Finishes compression.
     *
     * @return true if all data was successfully compressed, otherwise - false
     */
    private boolean finishCompression() {
        // Keeps calling deflate in finish mode, one output byte at a time, until it reports
        // completion, then frees the compressor state. Afterwards total_out still holds the fill
        // of the last block, which uploadData reads.
        boolean exc = false;
        boolean complete = false;
        int err = 0;
        try {
            while (true) {
                if (complete) {
                    err = stream.deflateEnd();
                    if (checkStatus(stream, err, "deflateEnd")) {
                        exc = true;
                    }
                    break;
                } else {
                    stream.avail_out = 1;
                    if (stream.total_out >= stream.next_out.length) {
                        blockIndex++;
                        blocks[blockIndex] = new byte[bufferSize];
                        stream.next_out = blocks[blockIndex];
                        stream.next_out_index = 0;
                        stream.total_out = 0;
                    }
                    // flush mode 4 finishes the stream; a result of 1 means it is done
                    err = stream.deflate(4);
                    // The completion value 1 is tested before checkStatus, because checkStatus
                    // treats any nonzero value as failure.
                    if (err == 1) {
                        complete = true;
                        continue;
                    }

                    if (checkStatus(stream, err, "deflate")) {
                        releaseBuffers();
                        return false;
                    }
                }
            }
        } catch (Throwable t) {
            System.out.println("Error during finishing compressor");
            t.printStackTrace();
            exc = true;
        }

        if (exc) {
            releaseBuffers();

            return false;
        }

        return true;
    }


    /**
     * Checks if the last operation was successful.
     *
     * @param z ZStream instance
     * @param err error status
     * @param operation information about current operation
     * @return true if the operation failed
     */
    private boolean checkStatus(ZStream z, int err, String operation) {
        // Only 0 counts as success. Callers must handle any other expected nonzero status before
        // calling this.
        if (err != 0) {
            if (z.msg != null) {
            }

            return true;
        }

        return false;
    }

    /**
     * Closes connections and destroys all buffers.
     *
     */
    private void cleanupAll() {
        // Drops every reference to data and buffers, so a finished thread holds no large objects.
        // The buffers are released last.
        closeConnections();

        uploadUrl = null;
        loginUrl = null;
        deviceProperties = null;
        payloadName = null;
        image = null;
        parameters = null;
        cookie = null;
        releaseBuffers();
} /*** end cleanupAll ***/


    /**
     * Uploads data in addition to HTTP request.
     *
     * @exception IOException if any input-output exception occure
     */
    private void uploadData() throws IOException {
        // Sends the compressed blocks as the POST body and reports the outcome on the form and in
        // an alert. It expects prepareData to have succeeded, so stream and blocks are set.
        connection = (HttpConnection) Connector.open(uploadUrl);

        connection.setRequestMethod(HttpConnection.POST);

        // optional form data
        connection.setRequestProperty("Content-Language", "en-US");
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Content-Type", "multipart/form-data");

        connection.setRequestProperty("x.jb.method", "0");
        connection.setRequestProperty("x.jb.deflate", "1");
        // Full blocks plus the filled part of the last one, which total_out holds. With blockIndex
        // 2 and total_out 300, this gives 2 * 5120 + 300 = 10,540. The write of the last block
        // below uses the same count.
        int length = blockIndex * bufferSize + (int) stream.total_out;
        connection.setRequestProperty("x.jb.length", length + "");

        // add Cookie property to the HTTP request
        if (cookie != null && cookie.length() > 0) {
            connection.setRequestProperty("Cookie", cookie);
        }

        // write data
        output = connection.openOutputStream();

        if (logForm != null) {
            logForm.append("Connected, sending data...\n");
        }

        // Each block is nulled once written, so memory falls as the upload proceeds.
        // releaseBuffers later accepts these nulled entries.
        for (int i = 0; i <= blockIndex; i++) {
            if (i == blockIndex) {
                output.write(blocks[i], 0, (int) stream.total_out);
            } else {
                output.write(blocks[i]);
            }

            output.flush();

            // destroy buffer
            blocks[i] = null;
            System.gc();
        }

        // Reading the response code completes the request. The response body is read only for 200.
        responseCode = connection.getResponseCode();
        if (responseCode == HttpConnection.HTTP_OK) {
            // read data
            input = connection.openInputStream();

            // getLength is -1 when the server sends no length. The reply is then read byte by byte
            // until end of stream.
            int len = (int) connection.getLength();
            int ch;
            String reply = "";
            if (len > 0) {
                byte[] data = new byte[len];
                input.read(data);
                reply = new String(data);
            } else {
                while ((ch = input.read()) != -1) {
                    reply = reply + (char) ch + "";
                }
            }

            if (logForm != null) {
                logForm.append(reply);
                logForm.append("Closing connection...\n");

                logForm.append("Finished.\n");
            }

            if (display != null && logForm != null) {
  	        // notify user that that result was successfully sent
                Alert dlg = new Alert("OK!",
                                    "Data successfully sent",
                                     null,
                                     AlertType.INFO);
                dlg.setTimeout(Alert.FOREVER);
                display.setCurrent(dlg, logForm);
            }
        }else {
            // A non-200 status only notifies the user. No exception is thrown, so run does not
            // also show its generic error alert.
            if (display != null && logForm != null) {
                // notify user that uploading was not successful
                Alert dlg = new Alert("ERROR!", "Sorry: uploading was not successful!",
                                                     null, AlertType.ERROR);
                dlg.setTimeout(Alert.FOREVER);
                display.setCurrent(dlg, logForm);
            }

            if (logForm != null) {
                logForm.append("Sorry: uploading was not successful!\n");
            }
        }
    }

    /**
     * Performs login (sends HTTP GET to the server).
     *
     * @param login login name
     * @param password password
     * @return true if login was successful, otherwise - false
     * @exception IOException if any input-output exception occure
     */
    private boolean login(String login, String password) throws IOException {
        // Sends the two values as request headers together with the device's platform name. The
        // response body goes to the log form.
        connection = (HttpConnection) Connector.open(loginUrl);
        connection.setRequestMethod(HttpConnection.GET);

        // optional form data
        connection.setRequestProperty("Content-Language", "en-US");
        connection.setRequestProperty("Connection", "close");

        connection.setRequestProperty("x.jb.theater", login);
        connection.setRequestProperty("x.jb.cinema", password);

        // deviceProperties must not be null at this point, or this lookup throws and run reports
        // an error.
        connection.setRequestProperty("x.jb.microedition.platform",
                                      (String) deviceProperties.get("platform_name"));

        // add Cookie property to the HTTP request
        if (cookie != null && cookie.length() > 0) {
            connection.setRequestProperty("Cookie", cookie);
        }

        // read data
        responseCode = connection.getResponseCode();
        // The cookie is taken from the login response only if none is held yet. This runs after
        // getResponseCode, once response headers are available.
        if (cookie == null || cookie.length() <= 0) {
            cookie = readCookie(connection);
        }
        input = connection.openInputStream();

        int len = (int) connection.getLength();
        int ch;
        String reply = "";
        if (len > 0) {
            byte[] data = new byte[len];
            input.read(data);
            reply = new String(data);
        } else {
            while ((ch = input.read()) != -1) {
                reply = reply + (char) ch + "";
            }
        }
        if (logForm != null) {
            logForm.append(reply);
        }

        // close connections
        closeConnections();

        if (responseCode == HttpConnection.HTTP_OK) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Closes input, output streams and connection.
     *
     */
    private void closeConnections() {
        // close connection and streams
        if (input != null) {
            // Each close has its own try, so one failure does not leave the others open. Nulling
            // the fields makes repeated calls do nothing.
            try {
                input.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            input = null;
        }

        if (output != null) {
            try {
                output.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            output = null;
        }

        if (connection != null) {
            try {
                connection.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            connection = null;
        }
    }


    /**
     * Reads the session cookie from the http connection header.
     *
     * @return cookie's content
     * @exception IOException if any input-output exception occure
     */
    public String readCookie(HttpConnection connection) throws IOException {
        // Walks header keys until getHeaderFieldKey returns null, matching "set-cookie" in any
        // case. Within a matching header, ';'-separated parts are tried in turn. For
        // "JSESSIONID=abc; Path=/" the result is "JSESSIONID=abc". It returns null if no such part
        // exists.
        int i = 0;
        for (String cookieStoreKey; (cookieStoreKey =
                connection.getHeaderFieldKey(i)) != null; i++) {
            if (cookieStoreKey.toLowerCase().equals("set-cookie")) {
                String[] inpStr = null;
                for (String cookieStoreField =
                    connection.getHeaderField(i); cookieStoreField != null; cookieStoreField =
                        inpStr[1]) {
                    inpStr = splitHeader(cookieStoreField, ';');
                    if (inpStr[0].startsWith("JSESSIONID=")) {
                        return inpStr[0];
                    }
                }
            }
        }
        return null;
    }


    /**
     * Reads inp to find the first token separated by sep.
     *
     * @param inp input String
     * @param sep separator
     * @return left and right parts of token separated by sep
     */
    public static String[] splitHeader(String inp, char sep) {
        // Splits at the first separator only and trims both sides. "a=1; b=2; c" with ';' gives
        // "a=1" and "b=2; c". With no separator the right part is null, which ends the loop in
        // readCookie.
        String[] str = new String[2];
        int i = inp.indexOf(sep);
        if (i != -1) {
            str[0] = inp.substring(0, i).trim();
            str[1] = inp.substring(i + 1).trim();
        } else {
            str[0] = inp.trim();
            str[1] = null;
        }
        return str;
    }
}
