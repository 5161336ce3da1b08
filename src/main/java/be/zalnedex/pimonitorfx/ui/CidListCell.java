package be.zalnedex.pimonitorfx.ui;

import be.zalnedex.pimonitorfx.Model;
import be.zalnedex.pimonitorfx.entity.Cid;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ListCell;

/**
 * Shows a CID's name. A click selects the CID, a click on the selected CID clears the selection.
 */
public class CidListCell extends ListCell<Cid> {

    public CidListCell() {
        setOnMouseClicked(e -> {
            if (isEmpty()) return;
            ObjectProperty<Cid> selectedCid = Model.getInstance().selectedCid();
            selectedCid.set(selectedCid.get() == getItem() ? null : getItem());
        });
    }

    @Override
    protected void updateItem(Cid cid, boolean empty) {
        super.updateItem(cid, empty);
        setText(empty || cid == null ? null : cid.getName());
    }
}
