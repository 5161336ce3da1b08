/*
 * Binds the settings checkbox both ways to the model's production-only flag, so each follows the
 * other.
 */
package be.zalnedex.pimonitorfx;

import io.datafx.controller.FXMLController;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;

@FXMLController("/fxml/Settings.fxml")
public class SettingsController {

    @FXML
    private CheckBox showProductionOnly;

    @FXML
    public void initialize() {
        showProductionOnly.selectedProperty().bindBidirectional(Model.getInstance().showProductionOnly());
    }
}
