/*
 * Builds the cells of the event lists. Each filled cell shows date, host, level, type and message
 * joined by two spaces, and a double click on it hands its event to the scene controller's
 * quickAnalyze.
 */
package be.zalnedex.pimonitorfx;

import be.zalnedex.pimonitorfx.entity.Event;

import java.time.format.DateTimeFormatter;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

/**
 * Cells of the event lists. A double click on an event analyzes the time around it.
 */
public class EventCellFactory implements Callback<ListView<Event>, ListCell<Event>> {

    private final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd MMM, HH:mm:ss");
    private final SceneController controller;

    public EventCellFactory(SceneController controller) {
        this.controller = controller;
    }

    @Override
    public ListCell<Event> call(ListView<Event> listView) {
        ListCell<Event> cell = new ListCell<>() {
            @Override
            protected void updateItem(Event event, boolean empty) {
                super.updateItem(event, empty);
                // Cells are reused for other rows, so an empty cell or one with a null item must
                // clear its text; otherwise an old event would stay visible in it.
                setText(empty || event == null ? null : String.join("  ", Constants.formatEpochMilli(event.getDate(), dtf),
                        event.getHost(), event.getLevel(), event.getType().name(), event.getMessage()));
            }
        };
        cell.setOnMouseClicked(e -> {
            // The isEmpty check keeps a double click on a blank row below the items from passing a
            // null event on.
            if (e.getClickCount() == 2 && !cell.isEmpty()) {
                controller.quickAnalyze(cell.getItem());
            }
        });
        return cell;
    }
}
