/*
 * Drives the main window end to end. Each test logs in, posts raw lines through AppTestBase.post
 * and waits until they show in a list view before checking the summary, the live filter,
 * selection, card systems, the analyze and export tabs, the chart and the command push. Lines with
 * an explicit date go through epochMilli, so they fall at a known local time in Constants.ZONE.
 * The export test drives a native save dialog from a second thread with the xdotool command, so it
 * needs xdotool on the path and an X display.
 */
package be.zalnedex.pimonitorfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.ListCell;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

class SceneControllerTest extends AppTestBase {

    /**
     * Turns a local date-time into epoch milliseconds in Constants.ZONE, the zone the expected
     * export line is formatted in as well.
     */
    private static long epochMilli(LocalDateTime time) {
        return time.atZone(Constants.ZONE).toInstant().toEpochMilli();
    }

    private static String xdotool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(args));
        // stderr is merged into the output, which is read until the process closes it; then the
        // exit is awaited, and the exit code isn't looked at.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    private static long newestWindow() throws Exception {
        // search prints one window id per line; the highest is taken as the newest, and 0 when
        // there is none. A line that isn't a number throws NumberFormatException, which waitUntil
        // treats as not yet.
        return xdotool("search", "--onlyvisible", "--class", "java").lines().mapToLong(Long::parseLong).max().orElse(0);
    }

    /**
     * Saves to file in the GTK save dialog, which takes keys only once it has the focus. Return
     * is pressed again while the dialog stays open, since the first may only end the typed
     * path's completion.
     */
    private static void saveInDialog(long windowBefore, Path file) {
        try {
            // A window id above the one seen before Export was clicked is taken as the dialog.
            waitUntil(() -> newestWindow() > windowBefore);
            long dialog = newestWindow();
            xdotool("windowfocus", String.valueOf(dialog));
            xdotool("type", file.toString());
            // Each try presses Return, gives the dialog a second, and ends once the newest window
            // is no longer the dialog; after 20 seconds waitUntil gives up.
            waitUntil(() -> {
                xdotool("key", "Return");
                Thread.sleep(1000);
                return newestWindow() != dialog;
            });
        } catch (Exception ex) {
            // This runs on its own thread, so a failure here ends only that thread; the test then
            // fails when the file doesn't appear.
            throw new IllegalStateException(ex);
        }
    }

    @Test
    void piEventsShowInTheSummaryAndConfiguration() throws Exception {
        login();
        // The ONLINE message gives the CID type and the settings shown as "version = 9.9" and
        // "production = false". The EVENT message's last field, Concert, becomes the current
        // event. The INFO and the SEVERE ACTION lines count as 1 succeeded and 1 failed.
        post(0, "cid-library-desk", "INFO", "ONLINE", "KIOSK|version=9.9|production=false");
        post(0, "cid-library-desk", "INFO", "EVENT", "ev-42|3|true|0|Concert");
        post(0, "cid-library-desk", "INFO", "ACTION", "ticket scanned");
        post(0, "cid-library-desk", "SEVERE", "ACTION", "ticket refused");
        // The SEVERE action is posted last, so once it shows, the earlier lines have arrived too.
        waitUntil(() -> messages("#liveEventsListView").contains("ticket refused"));
        clickOn("Library desk");
        for (String text : List.of("Hostname: pi-cid-library-desk", "CID Type: KIOSK", "Version: 9.9", "Balies: Reception",
                "Current event: Concert", "Actions: 1 succeeded, 1 failed", "version = 9.9", "production = false")) {
            assertTrue(lookup(text).tryQuery().isPresent(), text);
        }
        // A second click deselects the CID, so the next click, after the new line, builds the
        // details again.
        clickOn("Library desk");
        post(0, "cid-library-desk", "INFO", "EVENT", "Error|no network");
        waitUntil(() -> messages("#liveEventsListView").contains("Error|no network"));
        clickOn("Library desk");
        // The EVENT message "Error|no network" is shown as an error, with its reason after the
        // comma.
        assertTrue(lookup("Current event: error, no network").tryQuery().isPresent());
    }

    @Test
    void liveTabShowsPostedLinesByLevelAndAgeAndDropsUnknownCids() throws Exception {
        login();
        post(0, "cid-museum-shop", "FINE", "LOG", "fine now");
        post(5 * 60, "cid-museum-shop", "FINE", "LOG", "fine 5 hours ago");
        post(30 * 24 * 60, "cid-museum-shop", "SEVERE", "LOG", "severe 30 days ago");
        post(0, "cid-unknown", "SEVERE", "LOG", "unknown cid");
        post(0, "cid-museum-shop", "CONFIG", "LOG", "config now");
        waitUntil(() -> messages("#liveEventsListView").contains("config now"));
        List<String> shown = messages("#liveEventsListView");
        assertTrue(shown.contains("severe 30 days ago"));
        assertFalse(shown.contains("fine now") || shown.contains("fine 5 hours ago") || shown.contains("unknown cid"));
        assertTrue(Model.getInstance().events().stream().noneMatch(e -> e.getCid().equals("cid-unknown")));

        // interact sets the level on the FX thread and waits, so the list can be read right after;
        // at FINE the line from now shows but the five-hour-old one doesn't.
        interact(() -> lookup("#liveFilterLevel").queryAs(ChoiceBox.class).setValue(Level.FINE));
        shown = messages("#liveEventsListView");
        assertTrue(shown.contains("fine now"));
        assertFalse(shown.contains("fine 5 hours ago"));
    }

    @Test
    void selectingACidShowsItsDetailsAndOnlyItsLiveEvents() throws Exception {
        login();
        SplitPane details = lookup("#piDetails").queryAs(SplitPane.class);
        TabPane tabs = lookup("#tabPane").queryAs(TabPane.class);
        clickOn("Museum entrance");
        // With a CID selected the split pane holds two parts and the second tab is enabled;
        // clicking the same CID again deselects it and both revert.
        assertEquals(2, details.getItems().size());
        assertFalse(tabs.getTabs().get(1).isDisabled());
        post(0, "cid-library-desk", "SEVERE", "LOG", "library while selected");
        post(0, "cid-museum-entrance", "SEVERE", "LOG", "entrance while selected");
        waitUntil(() -> messages("#liveEventsListView").contains("entrance while selected"));
        // The library line was posted first, so it has been received by now and is only hidden by
        // the selection.
        assertFalse(messages("#liveEventsListView").contains("library while selected"));

        clickOn("Museum entrance");
        assertEquals(1, details.getItems().size());
        assertTrue(tabs.getTabs().get(1).isDisabled());
        assertTrue(messages("#liveEventsListView").contains("library while selected"));
    }

    @Test
    void untickedCardSystemHidesItsCidsAndLiveEvents() throws Exception {
        login();
        post(0, "cid-library-desk", "SEVERE", "LOG", "library event");
        waitUntil(() -> messages("#liveEventsListView").contains("library event"));
        // This is the card system box; unticking Library removes Library desk from the CID list
        // and its line from the live list.
        clickOn("Library");
        assertEquals(List.of("Museum entrance", "Museum shop"), cidNames());
        assertFalse(messages("#liveEventsListView").contains("library event"));
        clickOn("Library");
        assertEquals(3, cidNames().size());
        assertTrue(messages("#liveEventsListView").contains("library event"));
    }

    @Test
    void cardSystemCanBeUntickedBeforeThePisAreKnown() throws Exception {
        String url = System.getProperty("monitor.url");
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        // The FX thread's own handler is fetched on that thread so the finally block can put it
        // back.
        Thread.UncaughtExceptionHandler handler = WaitForAsyncUtils.asyncFx(() -> Thread.currentThread().getUncaughtExceptionHandler()).get();
        clickOn("#userField").write("demo");
        clickOn("#passwordField").write("demo");
        try {
            interact(() -> {
                // A listener's exception goes to this handler.
                Thread.currentThread().setUncaughtExceptionHandler((thread, ex) -> thrown.add(ex));
                lookup("#loginButton").queryButton().fire();
                // The login has asked for the CIDs; the main window's snapshot request fails.
                System.setProperty("monitor.url", "http://localhost:1");
            });
            // The main window is up once the Library box belongs to a scene; clicking it then
            // unticks the system while the CIDs are still unknown.
            waitUntil(() -> lookup("Library").query().getScene() != null);
            clickOn("Library");
            // An empty list means no listener threw on the FX thread.
            assertEquals(List.of(), thrown);
        } finally {
            System.setProperty("monitor.url", url);
            interact(() -> Thread.currentThread().setUncaughtExceptionHandler(handler));
        }
    }

    @Test
    void analyzeListsTheSelectedCidsEventsAroundTheTime() throws Exception {
        login();
        // The reference time is 03:00 two days ago. With a 15m period the window runs from 02:45
        // to 03:15: the line at 03:10 is inside, those at 02:40 and 03:20 lie 20 minutes away, and
        // the 03:00 line belongs to another CID.
        LocalDateTime time = LocalDate.now().minusDays(2).atTime(3, 0);
        post(epochMilli(time.plusMinutes(10)), "cid-museum-shop", "INFO", "LOG", "inside", "host");
        post(epochMilli(time.minusMinutes(20)), "cid-museum-shop", "INFO", "LOG", "before", "host");
        post(epochMilli(time.plusMinutes(20)), "cid-museum-shop", "INFO", "LOG", "after", "host");
        post(epochMilli(time), "cid-museum-entrance", "INFO", "LOG", "other cid", "host");
        clickOn("Museum shop");
        interact(() -> {
            // Tab 1 is the analyze tab; the fields are set on the FX thread rather than typed.
            lookup("#tabPane").queryAs(TabPane.class).getSelectionModel().select(1);
            lookup("#analyzeDatePicker").queryAs(DatePicker.class).setValue(time.toLocalDate());
            lookup("#analyzeTimeHours").queryTextInputControl().setText("3");
            lookup("#analyzeTimeMinutes").queryTextInputControl().setText("0");
            lookup("#analyzePeriodAround").queryTextInputControl().setText("15m");
        });
        clickButton("Analyze");
        waitUntil(() -> messages("#analyzeEventsListView").equals(List.of("inside")));
    }

    @Test
    void doubleClickOnALiveEventAnalyzesAroundIt() throws Exception {
        login();
        post(0, "cid-museum-shop", "WARNING", "LOG", "quick analyze me");
        // The cell shows the line only from the next layout pulse on.
        Predicate<ListCell<?>> analyzeMe = cell -> cell.getText() != null && cell.getText().endsWith("quick analyze me");
        waitUntil(() -> lookup(".list-cell").match(analyzeMe).tryQuery().isPresent());
        doubleClickOn(lookup(".list-cell").match(analyzeMe).queryAs(ListCell.class));
        waitUntil(() -> messages("#analyzeEventsListView").contains("quick analyze me"));
        // A double click switches to the analyze tab, fills in a 15m period and selects the
        // event's CID.
        assertEquals(1, lookup("#tabPane").queryAs(TabPane.class).getSelectionModel().getSelectedIndex());
        assertEquals("15m", lookup("#analyzePeriodAround").queryTextInputControl().getText());
        assertEquals("Museum shop", Model.getInstance().selectedCid().get().getName());
    }

    @Test
    void eventChartCountsTheCidsEventsPerHour() throws Exception {
        login();
        // The hour is 10:00 three days ago. The lines at 10:05 and 10:40 count for 10:00 and the
        // one at 11:10 for 11:00, though posted out of order, giving 10:00=2 and 11:00=1.
        LocalDateTime hour = LocalDate.now().minusDays(3).atTime(10, 0);
        post(epochMilli(hour.plusMinutes(70)), "cid-library-desk", "SEVERE", "LOG", "chart 3", "host");
        post(epochMilli(hour.plusMinutes(5)), "cid-library-desk", "SEVERE", "LOG", "chart 1", "host");
        post(epochMilli(hour.plusMinutes(40)), "cid-library-desk", "SEVERE", "LOG", "chart 2", "host");
        // chart 2 is posted last; being SEVERE, it shows in the live list despite its age.
        waitUntil(() -> messages("#liveEventsListView").contains("chart 2"));
        clickOn("Library desk");
        UptimeChart chart = lookup((Node node) -> node instanceof UptimeChart).query();
        String day = DateTimeFormatter.ofPattern("dd MMM, ").format(hour);
        // Only points whose label starts with that day are compared, so points of other days don't
        // matter; labels are expected as "dd MMM, HH:mm".
        assertEquals(day + "10:00=2, " + day + "11:00=1", chart.getData().get(0).getData().stream()
                .filter(data -> data.getXValue().startsWith(day))
                .map(data -> data.getXValue() + "=" + data.getYValue()).collect(Collectors.joining(", ")));
    }

    @Test
    void pushSendsTheTypedCommandToTheServer() throws Exception {
        login();
        post(0, "cid-museum-entrance", "INFO", "ONLINE", "CHECKIN|version=push");
        waitUntil(() -> messages("#liveEventsListView").contains("CHECKIN|version=push"));
        clickOn("Museum entrance");
        clickOn("Configuration");
        // The accordion moves the field while it opens the pane.
        sleep(1000);
        // The field showing "command" is double-clicked to select that word, so typing replaces it
        // with reboot.
        doubleClickOn(lookup(".text-field").match((TextField field) -> field.getText().equals("command")).queryAs(TextField.class)).write("reboot");
        clickOn("push to pi");
        // The server prints the CID from the query and the body of each /command request to its
        // output.
        waitUntil(() -> Files.readString(SERVER_OUTPUT).contains("command for cid-museum-entrance: reboot"));
    }

    @Test
    void exportWritesTheSelectedCidsEventsOfThePeriod() throws Exception {
        login();
        LocalDate day = LocalDate.now().minusDays(10);
        // The period runs from day to the day after, so only the 01:00 line of the selected CID is
        // expected; the 23:00 line lies on the day before and the 02:00 line belongs to another
        // CID.
        post(epochMilli(day.atTime(1, 0)), "cid-museum-shop", "WARNING", "LOG", "a;b", "host");
        post(epochMilli(day.minusDays(1).atTime(23, 0)), "cid-museum-shop", "INFO", "LOG", "day before", "host");
        post(epochMilli(day.atTime(2, 0)), "cid-museum-entrance", "INFO", "LOG", "other cid", "host");
        clickOn("Museum shop");
        interact(() -> {
            // Tab 2 is the export tab.
            lookup("#tabPane").queryAs(TabPane.class).getSelectionModel().select(2);
            lookup("#exportStartDatePicker").queryAs(DatePicker.class).setValue(day);
            lookup("#exportEndDatePicker").queryAs(DatePicker.class).setValue(day.plusDays(1));
        });
        Path file = HOME.resolve("export.csv");
        // Taken before Export is clicked, so a higher id afterwards can only be the dialog.
        long windowBefore = newestWindow();
        // The dialog is driven from a second thread while this one clicks Export; join waits until
        // that thread has finished.
        Thread save = new Thread(() -> saveInDialog(windowBefore, file));
        save.start();
        clickButton("Export");
        save.join();
        waitUntil(() -> Files.exists(file) && Files.size(file) > 0);
        // One line is expected: date, host, IP, level, type and message joined with ';', with the
        // message's own ';' left as it is.
        assertEquals(List.of(Constants.formatEpochMilli(epochMilli(day.atTime(1, 0)), DateTimeFormatter.ofPattern("dd MMM, HH:mm:ss"))
                + ";host;10.0.0.9;WARNING;LOG;a;b"), Files.readAllLines(file));
    }
}
