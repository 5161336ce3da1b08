/*
 * Starts the JavaFX application: it loads an icon font, then shows a 1200 by 800 window whose
 * content is a DataFX flow that begins at the login view.
 */
package be.zalnedex.pimonitorfx;

import io.datafx.controller.flow.Flow;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class MainApp extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        // The settings button shows a FontAwesome glyph.
        Font.loadFont(MainApp.class.getResourceAsStream("/META-INF/resources/webjars/font-awesome/4.7.0/fonts/fontawesome-webfont.ttf"), 14);
        stage.setTitle("Pi Monitor");
        stage.setScene(new Scene(new Flow(LoginController.class).start(), 1200, 800));
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
