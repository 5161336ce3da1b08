/*
 * Main monitoring screen. It turns raw log lines into events, attaches them to the Pi of the
 * matching CID, and shows them in a live list that is filtered by log level, time window, and
 * either the ticked card systems or the selected CID. initialize calls loadData first; once the Pi
 * snapshot succeeds, each CID gets its Pi, history is fetched, and the CID list is built.
 * Selecting a CID rebuilds the detail accordion and the live filter. The analyze and export
 * actions each fetch logs for a chosen window. State is shared through the Model singleton and
 * through fields read by the filter predicates.
 */
package be.zalnedex.pimonitorfx;

import be.zalnedex.pimonitorfx.entity.Balie;
import be.zalnedex.pimonitorfx.entity.CardSystem;
import be.zalnedex.pimonitorfx.entity.Cid;
import be.zalnedex.pimonitorfx.entity.CultureEvent;
import be.zalnedex.pimonitorfx.entity.Event;
import be.zalnedex.pimonitorfx.entity.Pi;
import be.zalnedex.pimonitorfx.ui.CidListCell;

import io.datafx.controller.FXMLController;
import io.datafx.controller.flow.Flow;
import io.datafx.controller.flow.FlowException;
import io.datafx.controller.flow.action.ActionMethod;
import io.datafx.controller.flow.action.ActionTrigger;
import io.datafx.controller.flow.context.ActionHandler;
import io.datafx.controller.flow.context.FlowActionHandler;
import io.datafx.controller.util.VetoException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

@FXMLController("/fxml/Scene.fxml")
public class SceneController {

    /**
     * Number of hours back for CONFIG-level events. It sets cidOtherEventsFromDate, which is both
     * a filter bound and the start of the history query.
     */
    private static final int LOAD_EVENTS_HOUR_OFFSET = 4;

    /**
     * Epoch milliseconds. retrieveEvents passes it as the from-date of each CID's history query,
     * and the CONFIG entry of eventIncludePredicates uses it as its bound.
     */
    long cidOtherEventsFromDate;
    /**
     * isInTimeRange ORs these entries, so an event passes the time check if any one entry accepts
     * it. Entries that report canUseInQuery also add their query strings to the history request in
     * retrieveEvents.
     */
    public List<EventIncludePredicate> eventIncludePredicates = new LinkedList<>();

    /**
     * The same Model instance is used by every method here, and by initialize through
     * Model.getInstance(), so selection, events and CIDs are shared state.
     */
    private final Model model = Model.getInstance();

    /**
     * The pattern has no year. It is used for the summary labels and for the first column of
     * exported lines.
     */
    private final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd MMM, HH:mm:ss");

    /**
     * Each child is a CheckBox whose id is its card system id as a string. The filters and the
     * removal code find children by that id and cast them to CheckBox, so any child added here
     * must follow that form.
     */
    @FXML
    private VBox availableCardSystems;
    /**
     * MonitorDataClient.getRawData fills this list. The listener set in initialize parses each
     * added line into an Event.
     */
    private final ObservableList<String> rawList = FXCollections.observableArrayList();

    @FXML
    private ListView<Cid> cidListView;
    /**
     * The divider position is saved when the detail pane is removed and restored when it is put
     * back, so it survives deselect and reselect. The value 0.4 is used only until the first
     * deselection.
     */
    private double lastKnownDividerPosition = 0.4;
    @FXML
    private SplitPane piDetails;
    /**
     * Only present in piDetails while a CID is selected, and always at index 0. Its panes are
     * rebuilt on every selection change.
     */
    private final Accordion detailPane = new Accordion();

    @FXML
    private TabPane tabPane;
    
    @FXML
    private ChoiceBox<Level> liveFilterLevel;
    @FXML
    private ListView<Event> liveEventsListView;
    
    @FXML
    private Tab analyzeTab;
    @FXML
    private DatePicker analyzeDatePicker;
    @FXML
    private TextField analyzeTimeHours;
    @FXML
    private TextField analyzeTimeMinutes;
    @FXML
    private TextField analyzePeriodAround;
    @FXML
    private ListView<Event> analyzeEventsListView;

    @FXML
    private DatePicker exportStartDatePicker;
    @FXML
    private DatePicker exportEndDatePicker;
    @FXML
    private TextField exportStartTimeHours;
    @FXML
    private TextField exportStartTimeMinutes;
    @FXML
    private TextField exportEndTimeHours;
    @FXML
    private TextField exportEndTimeMinutes;

    @FXML
    private Label availableCardSystemsLabel;
    
    /**
     * Pressing this button fires the "logout" flow action, which DataFX routes to doLogout.
     */
    @ActionTrigger("logout")
    @FXML
    Button logoutButton;
    
    @FXML
    Button settingsButton;
    
    /**
     * Injected by DataFX. doLogout uses it to move the current flow to the login view.
     */
    @ActionHandler
    private FlowActionHandler actionHandler;
    /**
     * Null until liveFilterLevel gets a selection. isShowLevel reads it on every evaluation.
     */
    private Level selectedLevel;
    /**
     * Starts as a no-op so the first selection change can run it safely. It is replaced each time
     * a summary is built for a known Pi.
     */
    private Runnable removeSummaryListeners = () -> {};
    
    /**
     * A view over model.events(). Only its predicate changes; liveSortedEvents and the live list
     * view stay bound to it.
     */
    FilteredList<Event> liveFilteredEvents;
    SortedList<Event> liveSortedEvents;
    /**
     * filteredCids and sortedCids stay null until the Pi snapshot succeeds in loadData, so the
     * listeners that refilter CIDs check for null first.
     */
    FilteredList<Cid> filteredCids;
    SortedList<Cid> sortedCids;

    /**
     * Builds the time-window predicates and the live event views. These must exist before
     * initialize, because initialize binds the live list and sets predicates on
     * liveFilteredEvents.
     */
    public SceneController() {
        System.out.println("Create SceneController");

        // Zero is the epoch start, the earliest of the four bounds given to the predicates.
        long cidSevereEventsFromDate = 0L;

        // Show warning and info events of the last day
        long cidWarningAndInfoEventsFromDate = LocalDateTime.now().minus(1, ChronoUnit.DAYS).atZone(Constants.ZONE).toEpochSecond() * 1000L;

        // Show other events of the last hours
        cidOtherEventsFromDate = LocalDateTime.now().minus(LOAD_EVENTS_HOUR_OFFSET, ChronoUnit.HOURS).atZone(Constants.ZONE).toEpochSecond() * 1000L;

        // Each bound is a local time in Constants.ZONE turned into epoch seconds and multiplied by
        // 1000. The result is milliseconds with the sub-second part dropped. The four entries pair
        // SEVERE, WARNING and INFO with their own bounds, and a different predicate type with
        // CONFIG and the four-hour bound.
        eventIncludePredicates.add(new EventIncludePredicate(Level.SEVERE, cidSevereEventsFromDate));
        eventIncludePredicates.add(new EventIncludePredicate(Level.WARNING, cidWarningAndInfoEventsFromDate));
        eventIncludePredicates.add(new EventIncludePredicate(Level.INFO, cidWarningAndInfoEventsFromDate));
        eventIncludePredicates.add(new EventMaxLevelIncludePredicate(Level.CONFIG, cidOtherEventsFromDate));

        // The always-true predicate is a placeholder; the default level selection in initialize
        // replaces it.
        liveFilteredEvents = model.events().filtered(e -> true);
        liveSortedEvents = new SortedList<>(liveFilteredEvents);
        // Sorts by Event's own compareTo. Filter changes above it flow through without resetting
        // the comparator.
        liveSortedEvents.setComparator(Event::compareTo);
    }

    /**
     * Credential removal and navigation are in separate try blocks, so a failure to remove stored
     * credentials is logged and the login view is still shown.
     */
    @ActionMethod("logout")
    public void doLogout() {
        System.out.println("I will logout!!");
        try {
            LoginController.removeCredentials();
        } catch (IOException ex) {
            Logger.getLogger(SceneController.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            actionHandler.navigate(LoginController.class);
        } catch (VetoException | FlowException ex) {
            Logger.getLogger(SceneController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Starts a separate DataFX flow in a new 500x200 window. Each call opens another window; none
     * are reused.
     */
    private void showSettings() {
        try {
            StackPane start = new Flow(SettingsController.class).start();
            Stage settingStage = new Stage();
            Scene settingScene = new Scene(start, 500, 200);
            settingStage.setScene(settingScene);
            settingStage.show();
        } catch (FlowException ex) {
            Logger.getLogger(SceneController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Runs after FXML injection. The rawList listener is registered further down, so lines already
     * in rawList at that point are not passed through it. Listener registration comes before the
     * default level selection, which sets selectedLevel.
     */
    @FXML
    public void initialize() {
        this.loadData();
        
        settingsButton.setText("\uf013");
        settingsButton.setOnAction(e -> {
            showSettings();
        });
        
        // Load filter on card systems
        Model.getInstance().cardSystems().forEach(this::addCardSystem);
        Model.getInstance().cardSystems().addListener((ListChangeListener.Change<? extends CardSystem> change) -> {
            while (change.next()) {
                // Removed card systems are matched against checkbox ids. Every child with that id
                // string is removed, not only the first one.
                List<? extends CardSystem> removed = change.getRemoved();
                removed.stream().forEach(cardSystem -> {
                    Iterator<Node> nodeIter = availableCardSystems.getChildren().iterator();
                    while (nodeIter.hasNext()) {
                        Node node = nodeIter.next();
                        if (node.getId().equals(String.valueOf(cardSystem.getId()))) {
                            nodeIter.remove();
                        }
                    }
                });
                // Added card systems go through addCardSystem, so new checkboxes start ticked and
                // trigger a refilter when toggled.
                List<? extends CardSystem> added = change.getAddedSubList();
                added.stream().forEach(this::addCardSystem);
            }
            // The label text is only ever set to this heading. If the list later becomes empty,
            // the label keeps the heading.
            if (Model.getInstance().cardSystems().size() > 0) {
                availableCardSystemsLabel.setText("Available card systems:");
            }
        });
        if (Model.getInstance().cardSystems().size() > 0) {
            availableCardSystemsLabel.setText("Available card systems:");
        }

        // Initialize live filters
        ObservableList<Level> levels = FXCollections.observableArrayList(
                Level.FINEST,
                Level.FINER,
                Level.FINE,
                Level.CONFIG,
                Level.INFO,
                Level.WARNING,
                Level.SEVERE
        );
        // Levels are listed from lowest to highest. The selection listener stores the choice and
        // installs a new predicate, which makes the FilteredList re-test every event. Selecting
        // CONFIG right after fires this listener once, so selectedLevel is set before any event is
        // tested by isShowLevel.
        liveFilterLevel.setItems(levels);
        liveFilterLevel.getSelectionModel().selectedItemProperty().addListener((obs, ov, nv) -> {
            selectedLevel = nv;
            liveFilteredEvents.setPredicate(validEvent());
        });

        // Show configs and higher by default
        liveFilterLevel.getSelectionModel().select(Level.CONFIG);

        // Initialize analyze tab
        LocalDateTime oneHourAgo = LocalDateTime.now().minus(1, ChronoUnit.HOURS);
        // Analyze defaults to one hour ago. At 14:20 the fields get today, "13" and "20". At 00:30
        // they get the previous day, "23" and "30", because the date comes from the same shifted
        // value.
        analyzeDatePicker.setValue(oneHourAgo.toLocalDate());
        analyzeTimeHours.setText(String.valueOf(oneHourAgo.getHour()));
        analyzeTimeMinutes.setText(String.valueOf(oneHourAgo.getMinute()));
        // analyze parses this text with Duration.valueOf, so it must be a number followed by a
        // unit such as "1h" or "15m".
        analyzePeriodAround.setText("1h");

        // Disable analyze tab while no CID is selected
        analyzeTab.disableProperty().bind(model.selectedCid().isNull());
        
        // Initialize export fields
        exportStartDatePicker.setValue(LocalDate.now());
        // The default export window runs from today 0:00 to tomorrow 0:00, which is 24 hours.
        exportStartTimeHours.setText("0");
        exportStartTimeMinutes.setText("0");
        
        exportEndDatePicker.setValue(LocalDate.now().plusDays(1));
        exportEndTimeHours.setText("0");
        exportEndTimeMinutes.setText("0");

        // The live list shows the sorted view, so level, time and CID filtering plus ordering all
        // come from liveFilteredEvents and liveSortedEvents. The analyze list gets its own factory
        // instance with the same controller reference; its items are set only when an analyze
        // query succeeds.
        liveEventsListView.setItems(liveSortedEvents);
        liveEventsListView.setCellFactory(new EventCellFactory(this));

        // Set event cell factory to the Analyze tab
        analyzeEventsListView.setCellFactory(new EventCellFactory(this));

        // The CID list has no items here; loadData sets sortedCids once the snapshot succeeds.
        cidListView.setCellFactory((ListView<Cid> lv) -> new CidListCell());
        // Toggling production-only reruns validCid on every CID, but only after filteredCids
        // exists.
        model.showProductionOnly().addListener((obs, ov, nv) -> {
            if (filteredCids != null) filteredCids.setPredicate(validCid());
        });

        // Update logs and CIDs
        rawList.addListener((ListChangeListener.Change<? extends String> change) -> {
            // Each added line becomes one Event. Lines whose CID consumer key is unknown to the
            // model are dropped entirely: they reach neither model.events() nor any Pi.
            while (change.next()) {
                for (String s : change.getAddedSubList()) {
                    Event event = new Event(s);
                    Optional<Cid> optCid = model.getCidByConsumerKey(event.getCid());
                    optCid.ifPresent(cid -> {
                        Optional<Pi> optPi = cid.getPi();
                        // When the CID has no Pi yet, a new one is built from the consumer key.
                        // Only the ONLINE branch hands it to the CID through piInit.
                        Pi pi = optPi.orElseGet(() -> new Pi(event.getCid()));
                        pi.touch(event.getDate());
                        // The event enters the global list before its type is handled. If parsing
                        // below throws, it is already in the live view but not in the Pi's own
                        // list.
                        model.events().add(event);
                        // Every event that reaches this point marks its Pi as known, whatever its
                        // type.
                        pi.setKnown(true);

                        if (event.getType() == Event.MessageType.ONLINE) {
                            pi.setLastBoot(event.getDate());
                            // An ONLINE message is "<type>|<config>". The text before the first
                            // pipe must be a Pi.CidType constant name, and everything after it is
                            // the config. With no pipe, indexOf gives -1 and substring(0, -1)
                            // throws. An unknown name makes valueOf throw.
                            pi.setCidType(Pi.CidType.valueOf(event.getMessage().substring(0, (event.getMessage().indexOf("|")))));
                            String config = event.getMessage().substring(event.getMessage().indexOf("|") + 1);
                            pi.setConfig(config);
                            pi.setHostName(event.getHost());
                            pi.setAddress(event.getAddress());
                            // piInit runs before piInformationBecameAvailable, so the CID already
                            // holds this Pi when it is told the information is there.
                            cid.piInit(pi);
                            cid.piInformationBecameAvailable(pi);
                        } else if (event.getType() == Event.MessageType.EVENT) {
                            // Event is one of:
                            // NoEvent
                            // Error|{errorMessage}
                            // five pipe-separated culture event fields
                            String message = event.getMessage();
                            // "NoEvent" clears both the current event and the error. "Error|..."
                            // clears the event and keeps the text after the six-character prefix
                            // as the error.
                            if ("NoEvent".equals(message)) {
                                pi.setCurrentEvent(null);
                                pi.setEventError(null);
                            }
                            else if (message.startsWith("Error|")) {
                                pi.setCurrentEvent(null);
                                pi.setEventError(message.substring("Error|".length()));
                            }
                            else {
                                // Each search starts after the previous pipe. For
                                // "T|123|true|456|Title" the pipes are at 1, 5, 10 and 14, giving
                                // "T", 123L, true, 456L and "Title". Any later pipes stay in the
                                // last field.
                                int idxPipe1 = message.indexOf("|");
                                int idxPipe2 = message.indexOf("|", idxPipe1 + 1);
                                int idxPipe3 = message.indexOf("|", idxPipe2 + 1);
                                int idxPipe4 = message.indexOf("|", idxPipe3 + 1);
                                // If the fourth pipe is not found past index 0, nothing is parsed
                                // and the Pi keeps its previous current event and error.
                                // Boolean.parseBoolean yields false for any text other than "true"
                                // in any case, and a non-numeric long field throws
                                // NumberFormatException.
                                if (idxPipe4 > 0) {
                                    CultureEvent currentEvent = new CultureEvent(
                                            message.substring(0, idxPipe1),
                                            Long.parseLong(message.substring(idxPipe1 + 1, idxPipe2)),
                                            Boolean.parseBoolean(message.substring(idxPipe2 + 1, idxPipe3)),
                                            Long.parseLong(message.substring(idxPipe3 + 1, idxPipe4)),
                                            message.substring(idxPipe4 + 1)
                                    );
                                    pi.setCurrentEvent(currentEvent);
                                    pi.setEventError(null);
                                }
                            }
                        }

                        // Added after type handling, for every type including ONLINE, EVENT and
                        // PING. The Pi's list therefore holds every event parsed for its CID.
                        pi.events().add(event);

                        if (event.getType() == Event.MessageType.PING) {
                            // Integer division truncates before abs. An event 2500 ms older than
                            // now gives -2500 / 1000 = -2, stored as 2 seconds. A gap under one
                            // second stores 0.
                            pi.setTimeShift(Math.abs((event.getDate() - System.currentTimeMillis()) / 1000));
                        }
                    });
                }
            }
        });

        piDetails.setDividerPosition(0, lastKnownDividerPosition);
        // Any selection change first clears the accordion and detaches the previous Pi's summary
        // listeners. Without that step, old listeners would keep updating labels that are no
        // longer shown.
        model.selectedCid().addListener((observable, oldValue, newValue) -> {
            detailPane.getPanes().clear();
            removeSummaryListeners.run();
            // On deselect, the live filter goes back to card-system mode, and the divider is saved
            // while the detail pane is still present, so there is still a divider to read. Then
            // the pane is removed.
            if (newValue == null) {
                liveFilteredEvents.setPredicate(validEvent());
                lastKnownDividerPosition = piDetails.getDividerPositions()[0];
                piDetails.getItems().remove(detailPane);
                cidListView.getSelectionModel().clearSelection();
            } else {
                Cid cid = model.selectedCid().get();

                // Update live filter to only show current cid
                liveFilteredEvents.setPredicate(validEvent());

                // Removing first and then inserting at index 0 keeps exactly one copy of the pane,
                // on the left of the split.
                piDetails.getItems().remove(detailPane);
                piDetails.getItems().add(0, detailPane);
                // Set the divider only after the pane is back in, because positions exist only
                // while two items are present. Removing it first keeps the pane from being added
                // twice.
                piDetails.setDividerPosition(0, lastKnownDividerPosition);

                // The Summary pane is always the first accordion pane; the call at the end of this
                // branch expands it.
                VBox summaryBox = new VBox(2); summaryBox.setPadding(new Insets(5));
                ScrollPane summaryScrollPane = new ScrollPane(summaryBox);
                summaryScrollPane.setPrefHeight(250); summaryScrollPane.setFitToWidth(true); summaryScrollPane.setFitToHeight(true);
                detailPane.getPanes().add(new TitledPane("Summary", summaryScrollPane));
                // A Pi that exists but is not known falls to the else branch, which shows only a
                // short notice and the actual current event.
                if (cid.getPi().isPresent() && cid.getPi().get().isKnown()) {
                    Pi pi = cid.getPi().get();

                    Label name = new Label("Hostname: " + (pi.isKnown() ? pi.getHostName() : "unknown"));
                    Label addy = new Label("Address: " + (pi.isKnown() ? pi.getAddress() : "unknown"));
                    Label privateIpAddresses = new Label("Private addresses: " + pi.getPrivateIpAddresses());
                    Label version = new Label("Version: " + pi.getVersion());
                    Label cidType = new Label("CID Type: ");
                    if (pi.getCidType() != null) {
                        cidType.setText("CID Type: " + pi.getCidType().name());
                    }
                    Label lastBoot = new Label("Booted: " + Constants.formatEpochMilli(pi.getLastBoot(), dtf));
                    Label lastActivity = new Label();
                    // The anonymous initializer binds the StringBinding to lastActivityProperty,
                    // so the text is recomputed whenever that value changes. A value of 0 is shown
                    // as "unknown".
                    StringBinding sb = new StringBinding() {
                        {
                            super.bind(pi.lastActivityProperty());
                        }

                        @Override
                        protected String computeValue() {
                            if (pi.lastActivityProperty().get() == 0) return "unknown"; else return Constants.formatEpochMilli(pi.lastActivityProperty().get(), dtf);
                        }
                    };
                    // Status, activity and action-count labels are live bindings. The hostname,
                    // address, version and type labels are fixed text taken at selection time.
                    lastActivity.textProperty().bind(new SimpleStringProperty("Last activity: ").concat(sb));
                    Label activityStatus = new Label();
                    activityStatus.textProperty().bind(new SimpleStringProperty("Status: ").concat(pi.activityStatus().asString()));
                    Label numberActions = new Label();
                    numberActions.textProperty().bind(new SimpleStringProperty("Actions: ").concat(pi.numberSucceededActionsProperty().asString()).concat(" succeeded, ").concat(pi.numberFailedActionsProperty().asString()).concat(" failed"));
                    // Children are appended in display order: identity lines, then balies, then
                    // timing and status, then the current-event block. The current-event labels
                    // are always the last children.
                    summaryBox.getChildren().addAll(name, addy, privateIpAddresses, version, cidType);

                    Label balies = new Label();
                    // Balie names are joined with ", ". A CID with no balies shows "Balies: " with
                    // nothing after it.
                    balies.setText("Balies: " + String.join(", ", cid.getBalies().stream().map(Balie::getName).collect(Collectors.toList())));
                    summaryBox.getChildren().add(balies);

                    Label actualCurrentEvent = new Label();
                    if (pi.getActualCurrentEvent() != null) {
                        actualCurrentEvent.setText("Actual current event: " + pi.getActualCurrentEvent().getTitle() + " (" + pi.getActualCurrentEvent().getCdbid() + ")");
                    } else {
                        actualCurrentEvent.setText("Actual current event: no event");
                    }
                    // Keeps the actual-current-event label in step while this CID stays selected.
                    // removeSummaryListeners detaches it on the next selection change.
                    ChangeListener<CultureEvent> actualCurrentEventListener = (ObservableValue<? extends CultureEvent> obs, CultureEvent oldEvent, CultureEvent newEvent) -> {
                        if (newEvent != null) {
                            actualCurrentEvent.setText("Actual current event: " + newEvent.getTitle() + " (" + newEvent.getCdbid() + ")");
                        } else {
                            actualCurrentEvent.setText("Actual current event: no event");
                        }
                    };
                    pi.actualCurrentEventProperty().addListener(actualCurrentEventListener);

                    summaryBox.getChildren().addAll(lastBoot, lastActivity, activityStatus, numberActions, actualCurrentEvent);

                    // All five current-event labels are created whether or not they are shown, so
                    // the listener below can swap them in and out. The box holds either the four
                    // detail labels or the single unknown label, never both.
                    Label currentEventTitle = new Label();
                    Label currentEventCdbid = new Label();
                    Label currentEventAutodetected = new Label();
                    Label currentEventActiveSince = new Label();
                    Label currentEventUnknown = new Label("Current event: unknown");
                    if (pi.getCurrentEvent() != null) {
                        CultureEvent currentEvent = pi.currentEventProperty().get();
                        currentEventTitle.setText("Current event: " + currentEvent.getTitle());
                        currentEventCdbid.setText("Event cdbid: " + currentEvent.getCdbid());
                        currentEventAutodetected.setText("Event autodetected: " + currentEvent.isAutodetected());
                        currentEventActiveSince.setText("Event used since: " + Constants.formatEpochMilli(currentEvent.getUsedSince(), dtf));
                        summaryBox.getChildren().addAll(currentEventTitle, currentEventCdbid, currentEventAutodetected, currentEventActiveSince);
                    } else {
                        if (pi.getEventError() != null) {
                            currentEventUnknown.setText("Current event: error, " + pi.getEventError());
                        } else {
                            currentEventUnknown.setText("Current event: no event");
                        }
                        summaryBox.getChildren().addAll(currentEventUnknown);
                    }
                    // When the event goes from null to a value, the four detail labels replace the
                    // unknown label. From a value to null, they are removed and the unknown label
                    // is added back with error or no-event text. From one value to another, only
                    // the texts change.
                    ChangeListener<CultureEvent> currentEventListener = (ObservableValue<? extends CultureEvent> obs, CultureEvent oldEvent, CultureEvent newEvent) -> {
                        if (newEvent != null) {
                            currentEventTitle.setText("Current event: " + newEvent.getTitle());
                            currentEventCdbid.setText("Event cdbid: " + newEvent.getCdbid());
                            currentEventAutodetected.setText("Event autodetected: " + newEvent.isAutodetected());
                            currentEventActiveSince.setText("Event used since: " + Constants.formatEpochMilli(newEvent.getUsedSince(), dtf));

                            if (oldEvent == null) {
                                summaryBox.getChildren().addAll(currentEventTitle, currentEventCdbid, currentEventAutodetected, currentEventActiveSince);
                                summaryBox.getChildren().removeAll(currentEventUnknown);
                            }
                        } else {
                            if (pi.getEventError() != null) {
                                currentEventUnknown.setText("Current event: error, " + pi.getEventError());
                                summaryBox.getChildren().removeAll(currentEventTitle, currentEventCdbid, currentEventAutodetected, currentEventActiveSince);
                                if (oldEvent != null) {
                                    summaryBox.getChildren().addAll(currentEventUnknown);
                                }
                            } else {
                                currentEventUnknown.setText("Current event: no event");
                                summaryBox.getChildren().removeAll(currentEventTitle, currentEventCdbid, currentEventAutodetected, currentEventActiveSince);
                                if (oldEvent != null) {
                                    summaryBox.getChildren().addAll(currentEventUnknown);
                                }
                            }
                        }
                    };
                    pi.currentEventProperty().addListener(currentEventListener);
                    // The next selection change removes both, with the labels they keep up.
                    removeSummaryListeners = () -> {
                        pi.actualCurrentEventProperty().removeListener(actualCurrentEventListener);
                        pi.currentEventProperty().removeListener(currentEventListener);
                    };

                    // The Configuration pane is added only when the Pi has properties. Keys are
                    // converted to strings and sorted, then shown as "key = value" lines followed
                    // by the command row.
                    VBox configurationPane = new VBox(); configurationPane.setPadding(new Insets(5));
                    List<String> propertyKeys = new ArrayList<>();
                    if (pi.getProperties() != null) {
                        pi.getProperties().keySet().stream().forEach(o -> propertyKeys.add(o.toString()));
                        Collections.sort(propertyKeys);
                        propertyKeys.stream().forEach(p -> configurationPane.getChildren().add(new Label(p + " = " + pi.getProperties().getProperty(p))));
                        ScrollPane configurationScrollPane = new ScrollPane(configurationPane);
                        configurationScrollPane.setPrefHeight(250); configurationScrollPane.setFitToWidth(true); configurationScrollPane.setFitToHeight(true);

                        // "command" is real field content, not a prompt. Pressing the button
                        // without editing sends that text. Commands are addressed by the Pi's own
                        // cid value.
                        TextField tf = new TextField("command");
                        Button push = new Button("push to pi");
                        push.setOnAction((event) -> {
                            MonitorDataClient.pushCommand(pi.getCid(), tf.getText());
                        });
                        HBox hbox = new HBox(5, tf, push);
                        configurationPane.getChildren().add(hbox);

                        detailPane.getPanes().add(new TitledPane("Configuration", configurationScrollPane));
                    }
                } else {
                    // Shown for a CID whose Pi is absent or not known. The event line appears only
                    // when a Pi object exists.
                    Label name = new Label("No current information is known about CID " + cid.getName() + ".");
                    summaryBox.getChildren().addAll(name);
                    if (cid.getPi().isPresent()) {
                        if (cid.getPi().get().getActualCurrentEvent() != null) {
                            CultureEvent currentEvent = cid.getPi().get().getActualCurrentEvent();
                            Label eventInfo = new Label("Event: " + currentEvent.getTitle() + " (" + currentEvent.getCdbid() + ")");
                            summaryBox.getChildren().add(eventInfo);
                        } else {
                            Label eventInfo = new Label("Event: no current event");
                            summaryBox.getChildren().add(eventInfo);
                        }
                    }
                }
                // The Event Chart pane is added for every selected CID, after Summary and the
                // optional Configuration. Expanding index 0 opens Summary.
                detailPane.getPanes().add(new TitledPane("Event Chart", new UptimeChart(cid)));
                detailPane.setExpandedPane(detailPane.getPanes().get(0));
            }
        });
    }

    /**
     * The level and time checks always apply. The third check is chosen when the predicate is
     * built, so it must be rebuilt on each selection change; the selection listener does this in
     * both branches.
     */
    private Predicate<Event> validEvent() {
        Predicate<Event> predicate = isShowLevel().and(isInTimeRange());
        if (model.selectedCid().isNull().get()) {
           return predicate.and(isInCardSystems());
        }
        else {
            return predicate.and(selectedCid());
        }
    }

    /**
     * The selected CID is read on each test, not captured. The predicate is only installed while a
     * CID is selected.
     */
    private Predicate<Event> selectedCid() {
        return e -> model.selectedCid().get().getConsumerKey().equals(e.getCid());
    }

    /**
     * Compares java.util.logging integer levels. With CONFIG (700) selected, INFO (800), WARNING
     * (900) and SEVERE (1000) pass and FINE (500) does not. selectedLevel must be set before this
     * is evaluated; the default selection in initialize does that.
     */
    private Predicate<Event> isShowLevel() {
        // An event passes if its level is at or above the selected level.
        return e -> e.getLogLevel().intValue() >= selectedLevel.intValue();
    }

    /**
     * The reduce starts from an always-false predicate and ORs each entry onto it. An event passes
     * if any entry accepts it; with an empty list nothing passes. Each entry is cast to
     * Predicate<Event> and used directly.
     */
    private Predicate<Event> isInTimeRange() {
        Predicate<Event> root = (Event e) -> false;
        return eventIncludePredicates.stream().map(p -> {
            // The cast only changes the static type of each entry; the entry itself is used
            // unchanged.
            return (Predicate<Event>) p;
        }).reduce(root, (a, b) -> a.or(b));
    }

    /**
     * An event passes only if some card-system CID has the event's consumer key and its card
     * system's checkbox is ticked. Events for CIDs outside cardSystemCids are hidden in this mode.
     * Each test scans the CIDs and the checkbox children.
     */
    private Predicate<Event> isInCardSystems() {
        return e -> {
            return model.cardSystemCids()
                    .stream()
                    .filter(cid -> cid.getConsumerKey().equals(e.getCid()))
                    .filter(cid -> availableCardSystems.getChildren()
                            .stream()
                            .filter(n -> n.getId().equals(String.valueOf(cid.getCardSystem().getId())))
                            .filter(n -> ((CheckBox) n).isSelected())
                            .findAny()
                            .isPresent())
                    .findAny()
                    .isPresent();
        };
    }

    /**
     * A CID is listed only if it passes both the production check and the card-system check.
     */
    private Predicate<Cid> validCid() {
        return isValidCid().and(isValidCardSystemCid());
    }

    private Predicate<Cid> isValidCid() {
        return cid -> {
            // With production-only off, every CID passes. With it on, a CID needs a Pi for which
            // goesToProduction is true, so a CID whose Pi is still absent is left out.
            return !model.showProductionOnly().get() || (cid.getPi().isPresent() && cid.getPi().get().goesToProduction());
        };
    }

    private Predicate<Cid> isValidCardSystemCid() {
        return cid -> {
            // The card system must still be in model.cardSystems() and its checkbox must be
            // ticked. A CID whose card system has no checkbox fails.
            return model.cardSystems()
                    .contains(cid.getCardSystem())
                    && availableCardSystems.getChildren()
                    .stream()
                    .filter(n -> n.getId().equals(String.valueOf(cid.getCardSystem().getId())))
                    .filter(n -> ((CheckBox) n).isSelected())
                    .findAny()
                    .isPresent();
        };
    }

    /**
     * Starts one history query per card-system CID. The query runs from cidOtherEventsFromDate
     * with a null end and uses the query strings of entries that report canUseInQuery. Each query
     * fills its own list, which is read only once the worker reaches SUCCEEDED.
     */
    private void retrieveEvents() {
        model.cardSystemCids().forEach((cid) -> {
            // The Pi Optional is read when the query starts. loadData calls this before it gives
            // dummy Pis to CIDs without one, so fetched events for those CIDs are discarded.
            Optional<Pi> optPi = cid.getPi();
            ObservableList<Event> cidEvents = FXCollections.observableArrayList();
            Worker retrieveLogs = MonitorDataClient.getLogs(cid.getConsumerKey(), cidOtherEventsFromDate, null, cidEvents, eventIncludePredicates.stream().filter(p -> p.canUseInQuery()).map(p -> p.asQueryString()).collect(Collectors.toList()));
            retrieveLogs.stateProperty().addListener((obs, ov, nv) -> {
                if (nv == Worker.State.SUCCEEDED) {
                    cidEvents.forEach(
                            event -> optPi.ifPresent((Pi pi) -> {
                                pi.touch(event.getDate());
                                model.events().add(event);
                            })
                    );
                } else if (nv == Worker.State.FAILED) {
                    // A failed CID is only logged. The other CIDs' queries are independent and go
                    // on.
                    Logger.getLogger(SceneController.class.getName()).log(Level.SEVERE, "Something went wrong while loading events for cid " + cid.getConsumerKey(), retrieveLogs.getException());
                }
            });
        });
    }

    /**
     * Jumps from one event to the analyze tab with a 15-minute window around it. The CID is
     * selected first, which fires the selection listener and enables the tab before it is
     * selected; analyze would return at once without a selection. Events whose CID is unknown do
     * nothing.
     */
    @FXML
    public void quickAnalyze(Event event) {
        Optional<Cid> cid = model.getCidByConsumerKey(event.getCid());
        if (!cid.isPresent()) return;

        model.selectedCid().set(cid.get());
        cidListView.scrollTo(cid.get());

        LocalDateTime time = LocalDateTime.ofInstant(Instant.ofEpochMilli(event.getDate()), Constants.ZONE);
        analyzeDatePicker.setValue(time.toLocalDate());
        analyzeTimeHours.setText(String.valueOf(time.getHour()));
        analyzeTimeMinutes.setText(String.valueOf(time.getMinute()));
        analyzePeriodAround.setText("15m");

        tabPane.getSelectionModel().select(analyzeTab);

        analyze();
    }

    /**
     * Fetches the selected CID's logs within periodAround on either side of the chosen date and
     * time, then shows them sorted. Invalid text falls back to defaults, and the field is reset so
     * the user can see the value that was used.
     */
    @FXML
    public void analyze() {
        if (model.selectedCid().isNull().get()) return;

        // Duration.valueOf accepts text such as "30s", "15m" or "1h". Anything else keeps one hour
        // and resets the field to "1h".
        Duration periodAround = Duration.hours(1);
        try {
            periodAround = Duration.valueOf(analyzePeriodAround.getText());
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(SceneController.class.getName()).log(Level.WARNING, "Invalid analyze period " + analyzePeriodAround.getText(), ex);
            analyzePeriodAround.setText("1h");
        }

        // Invalid hours or minutes fall back to the current time of day. Numbers are not
        // range-checked here: an hour outside 0..23 or a minute outside 0..59 makes atTime throw
        // DateTimeException.
        LocalTime now = LocalTime.now();
        int hours = now.getHour();
        int minutes = now.getMinute();

        try {
            hours = Integer.parseInt(analyzeTimeHours.getText());
        } catch (NumberFormatException ex) {
            Logger.getLogger(SceneController.class.getName()).log(Level.WARNING, "Invalid analyze hours " + analyzeTimeHours.getText(), ex);
            analyzeTimeHours.setText(String.valueOf(hours));
        }
        try {
            minutes = Integer.parseInt(analyzeTimeMinutes.getText());
        } catch (NumberFormatException ex) {
            Logger.getLogger(SceneController.class.getName()).log(Level.WARNING, "Invalid analyze minutes " + analyzeTimeMinutes.getText(), ex);
            analyzeTimeMinutes.setText(String.valueOf(minutes));
        }

        LocalDate analyzeDate = analyzeDatePicker.getValue();
        LocalDateTime analyzeDateTime = analyzeDate.atTime(hours, minutes);
        // With 14:30 and "15m", periodAround is 900 seconds and the window is 14:15 to 14:45. The
        // cast drops any fractional second.
        LocalDateTime analyzeStartDateTime = analyzeDateTime.minusSeconds((long) periodAround.toSeconds());
        LocalDateTime analyzeEndDateTime = analyzeDateTime.plusSeconds((long) periodAround.toSeconds());
        ObservableList<Event> analyzeEvents = FXCollections.observableArrayList();
        // Both bounds are converted in Constants.ZONE to epoch milliseconds with second precision.
        // The empty list means no extra query strings.
        Worker retrieveAnalyzeLogs = MonitorDataClient.getLogs(model.selectedCid().get().getConsumerKey(), analyzeStartDateTime.atZone(Constants.ZONE).toEpochSecond() * 1000L, analyzeEndDateTime.atZone(Constants.ZONE).toEpochSecond() * 1000L, analyzeEvents, Collections.EMPTY_LIST);
        retrieveAnalyzeLogs.stateProperty().addListener((obs, ov, nv) -> {
            if (nv == Worker.State.SUCCEEDED) {
                // Each successful analyze replaces the list's items with a new sorted view. The
                // events fetched earlier are no longer shown.
                SortedList<Event> analyzeSortedEvents = analyzeEvents.sorted(Event::compareTo);
                analyzeEventsListView.setItems(analyzeSortedEvents);
            } else if (nv == Worker.State.FAILED) {
                // The CID in the message is read when the worker fails, so it reflects the
                // selection at that moment, not when the query started.
                Logger.getLogger(SceneController.class.getName()).log(Level.SEVERE, "Something went wrong while loading analyze events for cid " + model.selectedCid().get().getConsumerKey(), retrieveAnalyzeLogs.getException());
            }
        });
    }

    /**
     * The file is chosen before anything else, and cancelling ends the method. The range is then
     * built from the export fields, the selected CID's logs are fetched, and the file is written
     * once the query succeeds.
     */
    @FXML
    public void export() {
        FileChooser fc = new FileChooser();
        File file = fc.showSaveDialog(null);

        if (file == null) return;

        LocalDate exportStartDate = exportStartDatePicker.getValue();
        LocalDate exportEndDate = exportEndDatePicker.getValue();

        // Invalid text in any time field becomes 0, and the field is rewritten to "0".
        int startHours = 0, startMinutes = 0;
        try {
            startHours = Integer.parseInt(exportStartTimeHours.getText());
        } catch (NumberFormatException ex) {
            Logger.getLogger(SceneController.class.getName()).log(Level.WARNING, "Invalid export start hours " + exportStartTimeHours.getText(), ex);
            exportStartTimeHours.setText(String.valueOf(startHours));
        }
        try {
            startMinutes = Integer.parseInt(exportStartTimeMinutes.getText());
        } catch (NumberFormatException ex) {
            Logger.getLogger(SceneController.class.getName()).log(Level.WARNING, "Invalid export start minutes " + exportStartTimeMinutes.getText(), ex);
            exportStartTimeMinutes.setText(String.valueOf(startMinutes));
        }

        int endHours = 0, endMinutes = 0;
        try {
            endHours = Integer.parseInt(exportEndTimeHours.getText());
        } catch (NumberFormatException ex) {
            Logger.getLogger(SceneController.class.getName()).log(Level.WARNING, "Invalid export end hours " + exportEndTimeHours.getText(), ex);
            exportEndTimeHours.setText(String.valueOf(endHours));
        }
        try {
            endMinutes = Integer.parseInt(exportEndTimeMinutes.getText());
        } catch (NumberFormatException ex) {
            Logger.getLogger(SceneController.class.getName()).log(Level.WARNING, "Invalid export end minutes " + exportEndTimeMinutes.getText(), ex);
            exportEndTimeMinutes.setText(String.valueOf(endMinutes));
        }

        // Hours and minutes are not range-checked; values outside 0..23 or 0..59 make atTime throw
        // DateTimeException.
        LocalDateTime exportStartDateTime = exportStartDate.atTime(startHours, startMinutes);
        LocalDateTime exportEndDateTime = exportEndDate.atTime(endHours, endMinutes);
        ObservableList<Event> exportEvents = FXCollections.observableArrayList();
        Worker retrieveExportLogs = MonitorDataClient.getLogs(model.selectedCid().get().getConsumerKey(), exportStartDateTime.atZone(Constants.ZONE).toEpochSecond() * 1000L, exportEndDateTime.atZone(Constants.ZONE).toEpochSecond() * 1000L, exportEvents, Collections.EMPTY_LIST);
        retrieveExportLogs.stateProperty().addListener((obs, ov, nv) -> {
            if (nv == Worker.State.SUCCEEDED) {
                try {
                    // One line per event in the order the query returned them, not sorted:
                    // date;host;address;level;type;message. There is no header, and a semicolon
                    // inside a message is written as is.
                    StringBuilder answer = new StringBuilder();
                    exportEvents.forEach(e -> {
                        String formattedDate = Constants.formatEpochMilli(e.getDate(), dtf);
                        answer.append(formattedDate)
                                .append(";")
                                .append(e.getHost())
                                .append(";")
                                .append(e.getAddress())
                                .append(";")
                                .append(e.getLevel())
                                .append(";")
                                .append(e.getType())
                                .append(";")
                                .append(e.getMessage());
                        answer.append("\n");
                    });
                    // Files.write creates the file or truncates an existing one. getBytes uses the
                    // platform default charset.
                    Files.write(file.toPath(), answer.toString().getBytes());
                } catch (IOException ex) {
                    Logger.getLogger(SceneController.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else if (nv == Worker.State.FAILED) {
                Logger.getLogger(SceneController.class.getName()).log(Level.SEVERE, "Something went wrong while loading export events for cid " + model.selectedCid().get().getConsumerKey(), retrieveExportLogs.getException());
            }
        });
    }

    /**
     * Checkboxes start ticked, so a new card system's CIDs and events are shown at once. Toggling
     * one reruns the CID filter (once it exists) and the live event filter.
     */
    private void addCardSystem(CardSystem cardSystem) {
        CheckBox checkbox = new CheckBox(cardSystem.getName());
        checkbox.setSelected(true);
        checkbox.setId(String.valueOf(cardSystem.getId()));
        checkbox.selectedProperty().addListener((obs, ov, nv) -> {
            if (filteredCids != null) filteredCids.setPredicate(validCid());
            liveFilteredEvents.setPredicate(validEvent());
        });
        availableCardSystems.getChildren().add(checkbox);
    }

    /**
     * Raw-line streaming and the Pi snapshot start together. Everything that needs Pis waits for
     * the snapshot's SUCCEEDED state: Pi assignment, history fetch, CID list, then dummy Pis.
     */
    private void loadData() {
        ObservableList<Pi> monitoredPis = FXCollections.observableArrayList();
        MonitorDataClient.getRawData(rawList);
        Worker worker = MonitorDataClient.getPiSnapshot(monitoredPis);
        worker.stateProperty().addListener((obs, ov, nv) -> {
            if (nv.equals(Worker.State.SUCCEEDED)) {
                model.cardSystemCids().forEach(cid -> {
                    // Each CID takes the first snapshot Pi whose cid equals its consumer key. With
                    // no match it gets an empty Optional.
                    cid.setPi(monitoredPis.stream()
                            .filter(pi -> pi.getCid().equals(cid.getConsumerKey()))
                            .findFirst());
                });
                retrieveEvents();

                // filteredCids and sortedCids exist only from here on. The production and checkbox
                // listeners skip filteredCids until then; validCid reads their current state here.
                filteredCids = model.cardSystemCids().filtered(validCid());
                // The CID list is sorted by name with String.compareTo, so uppercase names come
                // before lowercase ones.
                sortedCids = new SortedList<Cid>(filteredCids);
                sortedCids.setComparator((cid1, cid2) -> cid1.getName().compareTo(cid2.getName()));

                cidListView.setItems(sortedCids);

                // Add dummy PI to CIDs with no information
                model.cardSystemCids().stream().filter((cid) -> !cid.getPi().isPresent()).forEach((cid) -> {
                    // CIDs still without a Pi get one flagged false and passed to piInit. This
                    // runs after retrieveEvents and filteredCids were set up, so neither saw these
                    // Pis.
                    cid.setPi(Optional.of(new Pi(cid.getConsumerKey(), false)));
                    cid.piInit(cid.getPi().get());
                });
            } else {
                // Every non-success state the listener sees, including SCHEDULED, RUNNING and
                // FAILED, is only printed.
                System.out.println("Status of getpisnapshot: " + nv);
            }
        });
    }
}
