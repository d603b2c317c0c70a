package fr.lorvetor.metopes.xxe.browser;

import com.xmlmind.xmledit.cmd.CommandBase;
import com.xmlmind.xmledit.view.DocumentView;

import javax.swing.JFrame;

/**
 * Commande ouvrant le résultat de la requête donnée en paramètre dans un
 * navigateur web (basé sur JavaFX)
 */
public class JFXBrowerCommand extends CommandBase {

    /**
     * One window is shared by every run of this command; it is created once, when the class loads.
     */
    private static final JFXBrowser browser = new JFXBrowser();

    @Override
    public boolean prepare(DocumentView docView, String parameter, int x, int y) {
        // Closing the window hides it instead of disposing it, so later runs can show the same
        // window again.
        browser.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        return true;
    }

    @Override
    public Object execute(DocumentView docView, String parameter, int x, int y) {
        browser.setVisible(true);
        browser.loadURL(parameter);
        return parameter;
    }

}
