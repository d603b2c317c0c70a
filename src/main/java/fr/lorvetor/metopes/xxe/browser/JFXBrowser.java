package fr.lorvetor.metopes.xxe.browser;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebView;

import javax.swing.JFrame;

/**
 * Navigateur web basé sur JavaFX : une fenêtre Swing dont le contenu est une WebView
 */
public class JFXBrowser extends JFrame {

    private final JFXPanel panel = new JFXPanel();
    private WebView webView;

    public JFXBrowser() {
        super("JFXBrowser");
        // La fenêtre est cachée à la fermeture puis réaffichée : JavaFX doit rester actif entre-temps
        Platform.setImplicitExit(false);
        add(panel);
        setSize(1024, 768);
        Platform.runLater(() -> {
            webView = new WebView();
            panel.setScene(new Scene(webView));
        });
    }

    /**
     * Charge l'URL dans la vue (après la création de la vue, les tâches JavaFX s'exécutant dans l'ordre)
     */
    public void loadURL(String url) {
        Platform.runLater(() -> webView.getEngine().load(url));
    }
}
