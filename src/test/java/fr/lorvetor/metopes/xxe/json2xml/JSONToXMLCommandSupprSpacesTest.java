/*
 * Writes JSON to a file, runs the command as the editor does, with prepare and then execute on a
 * "file:" URL, and reads the XML whose path execute returns. The expected output has a fixed
 * prolog, the root element json2xml, nested elements for keys and array items, and values with
 * their spaces removed.
 */
package fr.lorvetor.metopes.xxe.json2xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xmlmind.xmledit.view.DocumentView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command run as the editor runs it: prepare, then execute when prepare returns true.
 */
class JSONToXMLCommandSupprSpacesTest {
    static final String PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><json2xml>";

    @TempDir
    Path dir;

    private Object run(String name, String json) throws Exception {
        Path file = Files.writeString(dir.resolve(name), json);
        JSONToXMLCommandSupprSpaces command = new JSONToXMLCommandSupprSpaces();
        DocumentView docView = new DocumentView();
        assertTrue(command.prepare(docView, "file:" + file, 0, 0));
        return command.execute(docView, "file:" + file, 0, 0);
    }

    @Test
    void convertsObjectAndArrayWithoutSpaces() throws Exception {
        Object object = run("object.json", "{\"auteur\": {\"nom\": \"Planudes Maximus\"}}");
        // The two-word value comes out as one word, since the command strips spaces from values.
        assertEquals(PROLOG + "<auteur><nom>PlanudesMaximus</nom></auteur></json2xml>", Files.readString(Path.of((String) object)));

        // The class's own test constant is the input; each array item becomes an array element.
        Object array = run("array.json", JSONToXMLCommandSupprSpaces.test);
        String xml = Files.readString(Path.of((String) array));
        assertTrue(xml.startsWith(PROLOG + "<array><id>2354</id><nom>PlanudesMaximus</nom></array>"), xml);
        assertTrue(xml.endsWith("<array><id>2360</id><nom>Plautus</nom></array></json2xml>"), xml);
    }

    @Test
    void missingFileIsNotPreparedAndBadJsonIsReturned() throws Exception {
        // A missing file must fail in prepare; bad JSON is not thrown from execute but returned as
        // its result.
        assertFalse(new JSONToXMLCommandSupprSpaces().prepare(new DocumentView(), dir.resolve("missing.json").toString(), 0, 0));
        assertInstanceOf(JSONException.class, run("bad.json", "Planudes Maximus"));
    }
}
