/*
 * Checks login from the user's side: failures name their cause in the error label, a successful
 * login stores the credentials file and opens the main window, stored credentials log in at the
 * next start, logout deletes them, and the production-only setting filters the CID list.
 */
package be.zalnedex.pimonitorfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

class LoginControllerTest extends AppTestBase {

    @Test
    void loginSaysWhyItFailsAndOpensTheMainWindowWithTheRightPassword() throws Exception {
        String url = System.getProperty("monitor.url");
        // Port 1 of localhost is expected to refuse the connection, which the program reports as
        // unreachable; the real URL is restored before the next attempt.
        System.setProperty("monitor.url", "http://localhost:1");
        login("demo");
        waitUntil(() -> "The monitor server can't be reached.".equals(lookup("#errorLabel").queryLabeled().getText()));
        System.setProperty("monitor.url", url);
        // eraseText(4) removes the four characters of "demo" typed by login; eraseText(5) below
        // removes "wrong".
        clickOn("#passwordField").eraseText(4).write("wrong");
        clickOn("#loginButton");
        waitUntil(() -> "Wrong user or password.".equals(lookup("#errorLabel").queryLabeled().getText()));
        assertFalse(Files.exists(CREDENTIALS));
        clickOn("#passwordField").eraseText(5).write("demo");
        clickOn("#loginButton");
        // The three CIDs are Museum entrance, Museum shop and Library desk, as the other tests
        // name them.
        waitUntil(() -> lookup("#cidListView").tryQuery().isPresent() && cidNames().size() == 3);
        assertTrue(Files.exists(CREDENTIALS));
        // The card system boxes are expected in this order.
        assertEquals(List.of("Museum", "Library"), lookup("#availableCardSystems").queryParent()
                .getChildrenUnmodifiable().stream().map(n -> ((Labeled) n).getText()).toList());
    }

    @Test
    void storedCredentialsLogInAtStartAndLogoutRemovesThem() throws Exception {
        login();
        // A second launch while the credentials file exists must reach the main window without any
        // typing.
        FxToolkit.setupApplication(MainApp.class);
        waitUntil(() -> lookup("#cidListView").tryQuery().isPresent() && cidNames().size() == 3);
        clickOn("#logoutButton");
        waitUntil(() -> lookup("#loginButton").tryQuery().isPresent());
        assertFalse(Files.exists(CREDENTIALS));

        // The stream of the window before ends, so a line shows once after logging in again.
        login();
        post(0, "cid-museum-entrance", "WARNING", "LOG", "after logging in again");
        waitUntil(() -> messages("#liveEventsListView").contains("after logging in again"));
        // Gives a duplicate delivery time to arrive before the count is checked.
        Thread.sleep(500);
        assertEquals(1, Model.getInstance().events().stream().filter(e -> e.getMessage().equals("after logging in again")).count());
    }

    @Test
    void productionSettingHidesCidsThatDoNotGoToProduction() throws Exception {
        login();
        // An ONLINE message starts with the CID type, followed by key=value settings; the
        // production setting decides the filter below.
        post(0, "cid-museum-entrance", "INFO", "ONLINE", "CHECKIN|production=true");
        post(0, "cid-museum-shop", "INFO", "ONLINE", "KIOSK|production=false");
        waitUntil(() -> messages("#liveEventsListView").contains("KIOSK|production=false"));
        clickOn("#settingsButton");
        clickOn("#showProductionOnly");
        waitUntil(() -> cidNames().equals(List.of("Museum entrance")));
        clickOn("#showProductionOnly");
        waitUntil(() -> cidNames().size() == 3);
        // The settings window is closed on the FX thread so it doesn't stay open into the next
        // test.
        interact(() -> ((Stage) lookup("#showProductionOnly").queryAs(CheckBox.class).getScene().getWindow()).close());
    }
}
