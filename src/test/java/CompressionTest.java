/*
 * Checks that ResultUploader compresses its records into one complete zlib stream that the JDK
 * Inflater reads back unchanged. The test calls the private prepareData through reflection and
 * rebuilds the upload body from the private blocks and blockIndex fields. It then inflates that
 * body and reads each length-prefixed record in turn, checking that nothing is left over.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Random;
import java.util.zip.Inflater;

import org.junit.jupiter.api.Test;

/** Compresses records through ResultUploader's own path and reads them back with the JDK. */
class CompressionTest {

    @Test
    void recordsCompressedAsTheUploaderDrivesZStreamInflateBackUnchanged() throws Exception {
        // Random text does not compress, so the output spans several 5120-byte blocks.
        StringBuilder noise = new StringBuilder();
        Random random = new Random(1);
        for (int i = 0; i < 12000; i++) {
            // Each char is one of 90 printable ASCII codes from '!' upward, and the fixed seed
            // gives the same 12000-char text on every run.
            noise.append((char) ('!' + random.nextInt(90)));
        }
        Hashtable parameters = new Hashtable();
        parameters.put("login", "tester");
        parameters.put("noise", noise.toString());
        Hashtable device = new Hashtable();
        device.put("platform_name", "Phone");
        ResultUploader uploader = new ResultUploader(device, "payload", null, parameters, null,
                                                     null, null, null);

        Method prepareData = ResultUploader.class.getDeclaredMethod("prepareData", boolean.class);
        prepareData.setAccessible(true);
        // The test requires prepareData to return Boolean.TRUE before it reads any of the
        // uploader's fields.
        assertEquals(Boolean.TRUE, prepareData.invoke(uploader, true));

        // The body as uploadData sends it: full blocks, then the filled part of the last one.
        byte[][] blocks = (byte[][]) field(uploader, "blocks");
        int blockIndex = (Integer) field(uploader, "blockIndex");
        assertTrue(blockIndex >= 1);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < blockIndex; i++) {
            body.write(blocks[i]);
        }
        // The test takes uploader.stream.total_out as the number of filled bytes in
        // blocks[blockIndex], not as a count since the first block.
        body.write(blocks[blockIndex], 0, (int) uploader.stream.total_out);

        Inflater inflater = new Inflater();
        inflater.setInput(body.toByteArray());
        // A single inflate call must return all of the text, so 20000 bytes leave room for the
        // 12000 noise chars plus the other records; finished() below confirms nothing was cut off.
        byte[] plain = new byte[20000];
        int length = inflater.inflate(plain);
        assertTrue(inflater.finished());
        // No remaining input means the body ends exactly at the zlib trailer, so no unused block
        // space was appended.
        assertEquals(0, inflater.getRemaining());

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain, 0, length));
        // Hashtable order is not fixed, so the parameter lines are compared as sets, which the
        // long noise value must survive intact.
        assertEquals(new HashSet<>(Arrays.asList("login=tester", "noise=" + noise)),
                     new HashSet<>(Arrays.asList(new String(record(in)).split("\n"))));
        assertEquals("platform_name=Phone\n", new String(record(in)));
        assertArrayEquals("payload".getBytes(), record(in));
        // ResultsServer reads this closing int as a pixel count. It is 0 here because the third
        // constructor argument is null, the one JBenchmarkHDTest fills with the screenshot.
        assertEquals(0, in.readInt());
        assertEquals(0, in.available());
    }

    /**
     * A record is a big-endian int length followed by exactly that many bytes; a short stream
     * throws EOFException.
     */
    private static byte[] record(DataInputStream in) throws Exception {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    /**
     * getDeclaredField searches only the owner's own class, so a field declared in a superclass
     * would not be found.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
