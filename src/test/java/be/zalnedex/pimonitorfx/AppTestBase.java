/*
 * Runs the program's UI tests against a local HTTP server. Once per test run, a static block
 * starts the server from stubs/MonitorServer.java on a free port, points user.home at a new
 * temporary folder and sets monitor.url. Before each test the stored credentials are deleted and
 * MainApp is launched again through TestFX, so each test begins at the login view. Subclasses post
 * raw lines to the server with post and read the result back from the scene graph with cidNames
 * and messages. They wait through waitUntil, because the FX thread updates the views
 * asynchronously.
 */
package be.zalnedex.pimonitorfx;

import be.zalnedex.pimonitorfx.entity.Cid;
import be.zalnedex.pimonitorfx.entity.Event;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseButton;

import org.junit.jupiter.api.BeforeEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxRobotInterface;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Starts the monitor server's stand-in once for all tests, on a free port, with a temporary home,
 * and starts the program at its login view before each test.
 */
abstract class AppTestBase extends FxRobot {

    /**
     * Temporary folder that becomes user.home, so the credentials file and exported files land
     * there; it and SERVER_OUTPUT are assigned only in the static block below.
     */
    static final Path HOME;
    static final Path SERVER_OUTPUT;

    static {
        try {
            int port;
            // Port 0 lets the system choose a free port; the socket is closed again so the server
            // process can bind that number.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            HOME = Files.createTempDirectory("pimonitorfx");
            SERVER_OUTPUT = HOME.resolve("server.out");
            // The running JDK's java launcher runs the server's single source file directly, with
            // the port and its data folder as arguments, both paths relative to the working
            // directory; stdout and stderr both go to SERVER_OUTPUT.
            Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "stubs/MonitorServer.java", String.valueOf(port), "stubs")
                    .redirectErrorStream(true).redirectOutput(SERVER_OUTPUT.toFile()).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Both properties are set before the first test starts the program; tests change
            // monitor.url to steer where the program connects.
            System.setProperty("user.home", HOME.toString());
            System.setProperty("monitor.url", "http://localhost:" + port);
            // The server prints a line containing "listening" once it is bound, so no post goes
            // out before it accepts connections.
            waitUntil(() -> Files.readString(SERVER_OUTPUT).contains("listening"));
        } catch (Exception ex) {
            // A failure here fails class initialization, and with it every test of each subclass.
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * Static initializers run in textual order, so this must stay below the block that sets HOME.
     */
    static final Path CREDENTIALS = HOME.resolve(".pimonitorfx/credentials.properties");

    @BeforeEach
    void startProgram() throws Exception {
        // Without this, credentials saved by an earlier test would log the program in at start and
        // skip the login view.
        Files.deleteIfExists(CREDENTIALS);
        FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(MainApp.class);
    }

    /**
     * Asks again where a lookup failed: the scene graph is read while the FX thread changes it.
     */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls for up to 20 seconds before TestFX reports a timeout; only RuntimeExceptions are
        // turned into false here.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> {
            try {
                return condition.call();
            } catch (RuntimeException ex) {
                return false;
            }
        });
    }

    /**
     * Only types and clicks; it doesn't wait for the outcome, so callers wait for the error label
     * or the main view themselves.
     */
    void login(String password) {
        clickOn("#userField").write("demo");
        clickOn("#passwordField").write(password);
        clickOn("#loginButton");
    }

    void login() throws Exception {
        login("demo");
        // "Museum shop" is one of the CIDs the server returns at login, so its appearance shows
        // the main window has loaded the CID list.
        waitUntil(() -> lookup("Museum shop").tryQuery().isPresent());
    }

    /**
     * Posts a raw line to the stand-in, dated minutesAgo before now.
     */
    static void post(long minutesAgo, String cid, String level, String type, String message) throws Exception {
        // Minutes become milliseconds: 300 minutes gives 18,000,000 ms, five hours back. The host
        // is built from the CID, so cid-library-desk is sent as pi-cid-library-desk.
        post(System.currentTimeMillis() - minutesAgo * 60_000, cid, level, type, message, "pi-" + cid);
    }

    static void post(long date, String cid, String level, String type, String message, String host) throws Exception {
        // Fields are joined by '|' with a fixed IP; the message goes last, so it may itself
        // contain '|', since the server splits a line into at most seven fields.
        String line = date + "|" + cid + "|" + host + "|10.0.0.9|" + level + "|" + type + "|" + message;
        // send blocks until the server answers, and the server stores the line before answering,
        // so the line is known to it once post returns.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(System.getProperty("monitor.url") + "/raw"))
                .POST(HttpRequest.BodyPublishers.ofString(line)).build(), HttpResponse.BodyHandlers.discarding());
    }

    /**
     * Waits for the node first: a list may be laying out its cells anew.
     */
    @Override
    public FxRobotInterface clickOn(String query, MouseButton... buttons) {
        try {
            waitUntil(() -> lookup(query).tryQuery().isPresent());
        } catch (Exception ex) {
            // This override may not throw checked exceptions, so the timeout is wrapped with the
            // query as its message.
            throw new IllegalStateException(query, ex);
        }
        return super.clickOn(query, buttons);
    }

    void clickButton(String text) {
        // Clicks the first node of class button whose text matches exactly; this goes through
        // clickOn(Node), which, unlike the String overload above, doesn't wait for the node.
        clickOn(lookup(".button").match((Button button) -> button.getText().equals(text)).queryButton());
    }

    List<String> cidNames() {
        // Reads the items the view holds rather than the rows drawn on screen, so the result
        // doesn't depend on scrolling.
        ListView<Cid> view = lookup("#cidListView").queryListView();
        return view.getItems().stream().map(Cid::getName).toList();
    }

    List<String> messages(String listView) {
        ListView<Event> view = lookup(listView).queryListView();
        return view.getItems().stream().map(Event::getMessage).toList();
    }
}
