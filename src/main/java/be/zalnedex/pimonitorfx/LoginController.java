/*
 * Logs in at the monitor server, either from the form or from credentials saved in the user's home
 * folder. On success it fills the shared Model and moves the DataFX flow on to the main scene.
 * init runs after injection and tries a saved login before the user types anything. Both paths go
 * through the private login, which starts a getCids worker and reacts to the worker's state
 * changes on the FX thread. A failed worker shows an error, and a succeeded one saves the
 * credentials, resets the model and navigates.
 */
package be.zalnedex.pimonitorfx;

import be.zalnedex.pimonitorfx.entity.Cid;

import io.datafx.controller.FXMLController;
import io.datafx.controller.flow.FlowException;
import io.datafx.controller.flow.action.ActionMethod;
import io.datafx.controller.flow.action.ActionTrigger;
import io.datafx.controller.flow.context.ActionHandler;
import io.datafx.controller.flow.context.FlowActionHandler;
import io.datafx.controller.util.VetoException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

/**
 * Logs in at the monitor server, which tells the card systems and CIDs the user may watch.
 */
@FXMLController("/fxml/Login.fxml")
public class LoginController {

    @FXML
    private TextField userField;
    @FXML
    private PasswordField passwordField;
    @ActionTrigger("login")
    @FXML
    Button loginButton;
    @FXML
    private Label errorLabel;

    @ActionHandler
    private FlowActionHandler actionHandler;

    /**
     * The file lies in a .pimonitorfx folder under user.home. Once removeCredentials deletes it,
     * the next start finds no file and leaves the form for manual entry.
     */
    private static Path credentialsFile() {
        return Path.of(System.getProperty("user.home"), ".pimonitorfx", "credentials.properties");
    }

    public static void removeCredentials() throws IOException {
        Files.deleteIfExists(credentialsFile());
    }

    /**
     * Stored credentials log in at once.
     */
    @PostConstruct
    public void init() {
        // With no file, nothing happens and the form waits for input. A failing read is only
        // logged, which also leaves the form to the user.
        if (Files.exists(credentialsFile())) {
            Properties credentials = new Properties();
            try (Reader reader = Files.newBufferedReader(credentialsFile())) {
                credentials.load(reader);
                login(credentials.getProperty("user"), credentials.getProperty("password"));
            } catch (IOException ex) {
                Logger.getLogger(LoginController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @ActionMethod("login")
    public void login() {
        login(userField.getText(), passwordField.getText());
    }

    /**
     * On success the credentials are stored, the model gets the user's card systems and CIDs in
     * place of any from before, and the main window opens.
     */
    private void login(String user, String password) {
        errorLabel.setText("");
        // A fresh list for each attempt means CIDs of an earlier or failed attempt never mix into
        // the model.
        ObservableList<Cid> cids = FXCollections.observableArrayList();
        Worker<Void> worker = MonitorDataClient.getCids(user, password, cids);
        // The listener sees every state change but acts only on SUCCEEDED and FAILED; the running
        // states in between are ignored.
        worker.stateProperty().addListener((obs, ov, nv) -> {
            if (nv == Worker.State.SUCCEEDED) {
                try {
                    // The credentials are written under the keys user and password, the same keys
                    // init reads back. A failing write is only logged, and the login still goes
                    // on.
                    Files.createDirectories(credentialsFile().getParent());
                    Properties credentials = new Properties();
                    credentials.setProperty("user", user);
                    credentials.setProperty("password", password);
                    try (Writer writer = Files.newBufferedWriter(credentialsFile())) {
                        credentials.store(writer, null);
                    }
                } catch (IOException ex) {
                    Logger.getLogger(LoginController.class.getName()).log(Level.SEVERE, null, ex);
                }
                Model model = Model.getInstance();
                // The selection and the events are cleared before the lists are replaced, so
                // nothing of a previous user's CIDs stays selected or shown.
                model.selectedCid().set(null);
                model.events().clear();
                model.cardSystemCids().setAll(cids);
                // CardSystem does not override equals, so distinct works by identity. getCids
                // gives all CIDs of one card system id a single shared instance, so each card
                // system appears once.
                model.cardSystems().setAll(cids.stream().map(Cid::getCardSystem).distinct().collect(Collectors.toList()));
                try {
                    actionHandler.navigate(SceneController.class);
                } catch (VetoException | FlowException ex) {
                    Logger.getLogger(LoginController.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else if (nv == Worker.State.FAILED) {
                // send throws a SecurityException on a 401 answer. Any other failure, such as
                // another status or no connection, is reported as an unreachable server.
                errorLabel.setText(worker.getException() instanceof SecurityException
                        ? "Wrong user or password." : "The monitor server can't be reached.");
            }
        });
    }
}
