/*
 * Runs the browser command on a local HTML page and finds its window among the AWT frames. The
 * page title is read from the frame's WebView on the JavaFX thread, with retries, since loading
 * happens asynchronously. The test closes the window, then runs a new command instance and expects
 * the same frame shown again with the second page. A display is needed.
 */
package fr.lorvetor.metopes.xxe.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xmlmind.xmledit.view.DocumentView;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebView;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs a display (Xvfb in .ci/run): the command shows its window, which keeps working after a close.
 */
class JFXBrowerCommandTest {

    @TempDir
    Path dir;

    private String run(JFXBrowerCommand command, String title) throws Exception {
        // The page's title is its file name, so the title shown later tells which page is loaded.
        String url = Files.writeString(dir.resolve(title + ".html"), "<html><head><title>" + title + "</title></head></html>").toUri().toString();
        DocumentView docView = new DocumentView();
        assertTrue(command.prepare(docView, url, 0, 0));
        assertEquals(url, command.execute(docView, url, 0, 0));
        return url;
    }

    /** The title of the page that the frame's WebView shows, once it is the expected one or after 20 s. */
    private static String shownTitle(JFXBrowser browser, String expected) throws Exception {
        // The JFXPanel that the JFXBrowser constructor added is the content pane's first
        // component.
        JFXPanel panel = (JFXPanel) browser.getContentPane().getComponent(0);
        String title = null;
        // At most 200 tries of 100 ms each, 20 s in all; the loop stops as soon as the title
        // matches.
        for (int i = 0; i < 200 && !expected.equals(title); i++) {
            Thread.sleep(100);
            CompletableFuture<String> shown = new CompletableFuture<>();
            // Read on the JavaFX thread; the scene stays null until the runLater in the JFXBrowser
            // constructor has set it.
            Platform.runLater(() -> shown.complete(panel.getScene() == null ? null : ((WebView) panel.getScene().getRoot()).getEngine().getTitle()));
            title = shown.get(5, TimeUnit.SECONDS);
        }
        return title;
    }

    @Test
    void showsPageAgainAfterWindowIsClosed() throws Exception {
        JFXBrowerCommand command = new JFXBrowerCommand();
        run(command, "first");
        JFXBrowser browser = (JFXBrowser) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof JFXBrowser).findFirst().get();
        assertTrue(browser.isVisible());
        assertEquals("first", shownTitle(browser, "first"));

        // The closing event is dispatched on the Swing thread and waited for; the frame must end
        // up only hidden so it can be shown again.
        SwingUtilities.invokeAndWait(() -> browser.dispatchEvent(new WindowEvent(browser, WindowEvent.WINDOW_CLOSING)));
        assertFalse(browser.isVisible());

        // A new command instance must reuse the same frame, which is why browser is checked again
        // below.
        run(new JFXBrowerCommand(), "second");
        assertTrue(browser.isVisible());
        assertEquals("second", shownTitle(browser, "second"));
    }
}
