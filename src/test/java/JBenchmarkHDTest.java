/*
 * Drives one JBenchmarkHD MIDlet through a whole session in a fixed order: start, a full run,
 * pause and resume, the info screens, two uploads, a refused upload, a restart and exit. The class
 * keeps one test instance, so the server, upload folder and MIDlet set up once in startMidlet are
 * shared. Each test depends on the state the earlier ones leave, such as finished results or a
 * running benchmark thread. Tests call commandAction directly and then poll the display with
 * waitFor, because the MIDlet works on its own threads. Stored uploads are compared with the
 * MIDlet's static properties and PlatformInfo.info.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator, headless, through one benchmark run and then its menus, with
 * the results server stand-in on loopback behind the JVM's proxy settings.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JBenchmarkHDTest {

    private ResultsServer server;
    private File uploads;
    private JBenchmarkHD midlet;

    @BeforeAll
    void startMidlet() throws Exception {
        // A fresh temp folder means the stored folders start at upload-1 and the later count of 2
        // holds.
        uploads = Files.createTempDirectory("uploads").toFile();
        // Port 0 lets the system pick a free port, which getPort reads back for the proxy setting.
        server = new ResultsServer(0, uploads);
        // With these proxy settings, the JVM sends the MIDlet's http requests to the loopback
        // server whatever host their URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // Test 4 expects the streamable.contents value to appear back in the results form.
        System.setProperty("microedition.media.version", "1.1");
        System.setProperty("streamable.contents", "audio/x-wav");
        // These arguments load the MIDlet with the system class loader, so the test shares its
        // classes and statics, and take the MIDlet's properties from the built manifest.
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad",
                                    "target/classes/META-INF/MANIFEST.MF", "JBenchmarkHD"});
        // The MIDlet is kept so the tests can read its fields, forms and commands directly.
        midlet = (JBenchmarkHD) MIDletBridge.getCurrentMIDlet();
    }

    @AfterAll
    void stopServer() {
        server.stop();
    }

    @Test
    @Order(1)
    void startShowsTheWelcomeFormThenTheCanvasAndTheRunBegins() {
        // The title is matched exactly as the MIDlet spells it.
        assertEquals("Wellcome!", midlet.resultForm.getTitle());
        waitFor(() -> midlet.display.getCurrent() == midlet.benchmark, 10, "benchmark canvas");
        assertTrue(midlet.benchmarkThread.isAlive());
        // A bilinear_memory_3 key appearing in properties shows that the first stage is already
        // storing results.
        waitFor(() -> JBenchmarkHD.properties.containsKey("bilinear_memory_3"), 10, "first stage");
    }

    @Test
    @Order(2)
    void theRunStoresEveryStageAndEndsOnTheResultsWithAScreenshot() {
        // 240 seconds allows a whole run of every stage inside the emulator.
        waitFor(() -> midlet.display.getCurrent() == midlet.resultForm, 240, "results form");
        assertEquals("Results", midlet.resultForm.getTitle());
        assertTrue(midlet.resultsAvailable);
        String[] stages = {"bilinear", "perspective", "trilinear", "zbuffer", "texelcount",
                           "trianglecount", "texturedtrianglecount", "gaming"};
        for (String stage : stages) {
            // Every stage must leave non-empty text, even a stage that failed, as trilinear does
            // below.
            assertNotEquals("", JBenchmarkHD.asString(stage), stage);
        }
        // The stand-in draws no textures, so bilinear filtering fails and trilinear cannot run.
        assertEquals(-1, JBenchmarkHD.asInt("trilinear"));
        assertEquals("Bilinear filter support required.",
                     JBenchmarkHD.asString("trilinear_error_message"));
        assertTrue(JBenchmarkHD.asInt("gaming") > 0);
        assertEquals(JBenchmarkHD.asInt("midp_fullcanvas_width"),
                     midlet.benchmark.screenshot.getWidth());
        assertTrue(JBenchmarkHD.asString("screenshot_create_log").endsWith("screenshot created<br>"));
    }

    @Test
    @Order(3)
    void pauseAndResumeKeepTheResults() throws Exception {
        // Calling pauseApp and then startApp stands in for the platform; with results already
        // present, startApp must start no new thread.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertTrue(midlet.resultsAvailable);
        assertNull(midlet.benchmarkThread);
        assertEquals(midlet.resultForm, midlet.display.getCurrent());
    }

    @Test
    @Order(4)
    void resultsShowTheM3gAndBluetoothPropertiesOfTheCollectors() {
        // text joins only the StringItem texts, so each check looks for a label and its value
        // inside that joined string.
        String results = text(midlet.resultForm);
        assertTrue(results.contains("JBenchmark version: 4.0"), results);
        assertTrue(results.contains("M3G (JSR 184): 1.1"), results);
        assertTrue(results.contains("Num. texture units: 2"), results);
        assertTrue(results.contains("Perspective correction: true"), results);
        assertTrue(results.contains("OBEX (JSR 82): 1.1.1"), results);
        assertTrue(results.contains("Connected page scan: true"), results);
        assertTrue(results.contains("Streamable contents: audio/x-wav"), results);
        assertEquals("2048", PlatformInfo.get("bluetooth_l2cap_receiveMTU_max"));
    }

    @Test
    @Order(5)
    void helpAboutAndCreditsOpenWithBack() {
        String[] titles = {"Help", "About JBenchmark HD", "Credits"};
        Command[] commands = {midlet.helpCommand, midlet.aboutCommand, midlet.creditsCommand};
        // Each screen is opened from the results form and closed with Back, so the next show
        // starts from resultForm again.
        for (int i = 0; i < commands.length; i++) {
            Form form = show(commands[i], midlet.resultForm, titles[i]);
            midlet.commandAction(midlet.backCommand, form);
            waitFor(() -> midlet.display.getCurrent() == midlet.resultForm, 10, "results again");
        }
    }

    @Test
    @Order(6)
    void uploadSendsTheResultsAndShowsTheServersReply() throws Exception {
        // This is the first upload the server stores, which is why upload-1 is read below.
        Form uploading = upload("Test phone", "tester", "secret");
        assertEquals("OK!", waitForAlert().getTitle());
        // The server's reply counts what it decoded; matching these counts shows that every
        // parameter, every device property and every screenshot pixel arrived.
        assertTrue(text(uploading).contains(
            "Received " + JBenchmarkHD.properties.size() + " parameters, "
            + PlatformInfo.info.size() + " device properties, "
            + midlet.benchmark.screenshot.getWidth() * midlet.benchmark.screenshot.getHeight()
            + " screenshot pixels."), text(uploading));

        File stored = new File(uploads, "upload-1");
        // By now the properties also hold login and devicename taken from the form, as the two
        // checks after this one confirm.
        assertEquals(new HashMap<Object, Object>(JBenchmarkHD.properties),
                     lines(new File(stored, "parameters.txt")));
        assertEquals("tester", JBenchmarkHD.asString("login"));
        assertEquals("Test phone", JBenchmarkHD.asString("devicename"));
        assertEquals(new HashMap<Object, Object>(PlatformInfo.info),
                     lines(new File(stored, "properties.txt")));
        BufferedImage screenshot = ImageIO.read(new File(stored, "screenshot.png"));
        // The server builds the PNG from the width and height sent in the parameters, so its
        // height must equal midp_fullcanvas_height.
        assertEquals(JBenchmarkHD.asInt("midp_fullcanvas_height"), screenshot.getHeight());

        // An uploader with no log form posts the same way.
        new ResultUploader(PlatformInfo.info, "", midlet.benchmark.screenshot,
                           JBenchmarkHD.properties, null,
                           "http://www.mobilebench.example/jbuploadhd.jsp", null,
                           "http://www.mobilebench.example/hello.jsp").run();
        // run is called directly, so this upload finishes on the test thread and becomes the
        // second stored upload.
        assertTrue(new File(uploads, "upload-2/screenshot.png").isFile());
    }

    @Test
    @Order(7)
    void anEmptyPasswordIsRefusedAndNothingIsPosted() {
        // An empty password must end in an error before the Uploading form shows Preparing data.,
        // and the folder must still hold only the two earlier uploads.
        Form uploading = upload("Test phone", "tester", "");
        assertEquals("ERROR!", waitForAlert().getTitle());
        assertFalse(text(uploading).contains("Preparing data."));
        assertEquals(2, uploads.list().length);
    }

    @Test
    @Order(8)
    void startFromTheResultsRunsTheTestAgain() {
        // Removing a first-stage key lets the wait below see it return, which proves a new run
        // started instead of reading the old results.
        JBenchmarkHD.properties.remove("bilinear_memory_1");
        midlet.commandAction(midlet.startCommand, midlet.resultForm);
        waitFor(() -> midlet.display.getCurrent() == midlet.benchmark, 10, "benchmark canvas");
        assertFalse(midlet.resultsAvailable);
        assertNull(midlet.benchmark.screenshot);
        assertTrue(midlet.benchmarkThread.isAlive());
        waitFor(() -> JBenchmarkHD.properties.containsKey("bilinear_memory_1"), 10, "first stage");
    }

    @Test
    @Order(9)
    void uploadBeforeTheRunEndsOffersRestartWhichRunsTheTestAgain() {
        Form upload = show(midlet.uploadResultCommand, midlet.resultForm, "Upload results");
        // The run from test 8 is still going, so choosing Upload offers a restart instead of the
        // upload form.
        assertTrue(text(upload).startsWith("You don't have finished JBenchmark results."));
        // Waiting for the second stage and then clearing bilinear means bilinear can reappear only
        // from the restarted run.
        waitFor(() -> JBenchmarkHD.properties.containsKey("perspective_memory_3"), 30,
                "second stage");
        JBenchmarkHD.properties.remove("bilinear");
        midlet.commandAction(midlet.restartCommand, upload);
        waitFor(() -> JBenchmarkHD.properties.containsKey("bilinear"), 30, "bilinear stage again");
    }

    @Test
    @Order(10)
    void exitStopsTheRunningTestAndEndsTheMidlet() throws Exception {
        // The thread is kept in a local so it can still be joined after the exit, with up to 5
        // seconds for it to stop.
        Thread run = midlet.benchmarkThread;
        midlet.commandAction(midlet.exitCommand, midlet.benchmark);
        run.join(5000);
        assertFalse(run.isAlive());
        // A null context from MIDletBridge is taken to mean the emulator has ended the MIDlet.
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    /** Fills in the upload form after a run and picks Upload; returns the Uploading form. */
    private Form upload(String device, String login, String password) {
        // The upload form is opened from resultForm, so this helper assumes finished results; the
        // three fields are then filled in as a user would.
        show(midlet.uploadResultCommand, midlet.resultForm, "Upload results");
        midlet.deviceNameField.setString(device);
        midlet.loginField.setString(login);
        midlet.passwordField.setString(password);
        return show(midlet.uploadCommand, midlet.display.getCurrent(), "Uploading");
    }

    /**
     * The command is sent as if chosen on from, then the helper waits up to 10 seconds; a form
     * with another title or an Alert keeps it waiting.
     */
    private Form show(Command command, Displayable from, String title) {
        midlet.commandAction(command, from);
        waitFor(() -> midlet.display.getCurrent() instanceof Form
                && title.equals(midlet.display.getCurrent().getTitle()), 10, title);
        return (Form) midlet.display.getCurrent();
    }

    private Alert waitForAlert() {
        // 120 seconds covers the whole exchange with the loopback server.
        waitFor(() -> midlet.display.getCurrent() instanceof Alert, 120, "alert");
        return (Alert) midlet.display.getCurrent();
    }

    /**
     * Items other than StringItem, such as text fields, are skipped, and the joined text is
     * trimmed at both ends.
     */
    private static String text(Form form) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                text.append(((StringItem) form.get(i)).getText());
            }
        }
        return text.toString().trim();
    }

    /**
     * Each line is split at its first '=', so values may contain '='. A line with no '=' throws
     * StringIndexOutOfBoundsException and fails the test, and a repeated key keeps its last value.
     */
    private static Map<Object, Object> lines(File file) throws Exception {
        Map<Object, Object> map = new HashMap<>();
        for (String line : Files.readAllLines(file.toPath())) {
            map.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
        }
        return map;
    }

    /**
     * Checks the condition every 100 ms; past the deadline, fail throws and ends the loop. For
     * example, seconds 10 gives a deadline 10000 ms ahead, or about 100 checks.
     */
    private static void waitFor(BooleanSupplier condition, int seconds, String what) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                fail(e);
            }
        }
    }
}
