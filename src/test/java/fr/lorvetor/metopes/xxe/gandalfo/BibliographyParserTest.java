/*
 * Runs both bibliography programs, which read and write fixed files in one folder. Files already
 * at those paths are moved aside before all tests and restored afterwards, once the tests' own
 * output is deleted. Each test starts with none of the three files. The newer program's tagged
 * output is checked line by line; the older one's is checked by its prefix and by the bibl
 * elements of its XML.
 */
package fr.lorvetor.metopes.xxe.gandalfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs both programs on the English CoreNLP models, at their own fixed paths; files already there
 * are set aside for the run and put back after it.
 */
class BibliographyParserTest {
    /**
     * The programs use these paths themselves, so the tests must use them too.
     */
    static final Path DESKTOP = Path.of("/Users/user/Desktop");
    static final Path INPUT = DESKTOP.resolve("biblio.txt");
    static final Path TAGGED = DESKTOP.resolve("biblio_tagged.txt");
    static final Path XML = DESKTOP.resolve("biblio.xml");
    static final List<Path> FILES = List.of(INPUT, TAGGED, XML);
    static final String REFERENCES = "Dupont Jean, « Les villes médiévales », Revue historique, vol. 12, no 3, 1998, p. 45-67.\n"
            + "Martin Pierre, « La société féodale », Annales, vol. 4, no 2, 2005, p. 101-130.\n";

    private static Path aside(Path file) {
        // The suffix is added to the whole path, so each backup sits beside its file.
        return Path.of(file + ".test-backup");
    }

    @BeforeAll
    static void setAside() throws Exception {
        // Created so the moves and writes below work on a machine without this folder.
        Files.createDirectories(DESKTOP);
        for (Path file : FILES)
            if (Files.exists(file))
                Files.move(file, aside(file));
    }

    @AfterAll
    static void putBack() throws Exception {
        for (Path file : FILES) {
            // The test output is deleted first, because moving the backup onto an existing file
            // would fail.
            Files.deleteIfExists(file);
            if (Files.exists(aside(file)))
                Files.move(aside(file), file);
        }
    }

    @BeforeEach
    void clean() throws Exception {
        // Each test starts with no input and no output, so missingInputWritesNothing sees no
        // leftovers from the other tests.
        for (Path file : FILES)
            Files.deleteIfExists(file);
    }

    @Test
    void tagsAuthorsTitlesAndDates() throws Exception {
        Files.writeString(INPUT, REFERENCES);
        BibliographyParserGUI.main(new String[0]);
        String tagged = Files.readString(TAGGED);
        // Each token line reads as token, label in double bars, part-of-speech tag and entity
        // class, separated by " : ".
        assertTrue(tagged.startsWith("Dupont ||AUTHOR|| : NNP : PERSON\n"), tagged);
        assertTrue(tagged.contains("\nvilles ||TITLE|| : "), tagged);
        assertTrue(tagged.contains("\n1998 ||DATE|| : CD : "), tagged);
        // A blank line separates references, and one also ends the output.
        assertTrue(tagged.contains(". : . : O\n\nMartin ||AUTHOR||"), tagged);
        assertTrue(tagged.endsWith("\n\n"));
    }

    @Test
    void oldVersionWritesListBibl() throws Exception {
        // The third reference puts its page before the year, and the fourth has no final period,
        // so its page ends the line.
        Files.writeString(INPUT, REFERENCES + "Durand Paul, « Les ports », Annales, vol. 7, no 1, p. 101, 2005.\n"
                + "Petit Marie, « Les routes », Annales, vol. 8, no 2, 2003, p. 12\n");
        BibliographyParserGUI_old.main(new String[0]);
        assertTrue(Files.readString(TAGGED).startsWith("Dupont : NNP : PERSON\n"));
        NodeList bibls = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(XML.toFile()).getElementsByTagName("bibl");
        // Four input lines give four bibl elements.
        assertEquals(4, bibls.getLength());
        Element first = (Element) bibls.item(0);
        assertEquals("Dupont", first.getElementsByTagName("author").item(0).getTextContent());
        assertEquals("1998", first.getElementsByTagName("date").item(0).getTextContent());
        NodeList scopes = first.getElementsByTagName("biblScope");
        // The page range is the last biblScope of the first reference, split into from 45 and to
        // 67.
        Element pages = (Element) scopes.item(scopes.getLength() - 1);
        assertEquals("page", pages.getAttribute("unit"));
        assertEquals("45", pages.getAttribute("from"));
        assertEquals("67", pages.getAttribute("to"));
        // The token after a page range is kept; a single page ends at the next token or at the line's end
        NodeList misc = first.getElementsByTagName("misc");
        assertEquals(".", misc.item(misc.getLength() - 1).getTextContent());
        Element single = (Element) bibls.item(2);
        // Item 2 is the third reference; its single page 101 fills "to", and the year after it is
        // still read as the date.
        assertEquals("101", ((Element) single.getElementsByTagName("biblScope").item(2)).getAttribute("to"));
        assertEquals("2005", single.getElementsByTagName("date").item(0).getTextContent());
        Element atEnd = (Element) bibls.item(3);
        // In the fourth reference the page ends the line, and 12 is still kept as the element's
        // text.
        assertEquals("12", atEnd.getElementsByTagName("biblScope").item(2).getTextContent());
    }

    @Test
    void missingInputWritesNothing() {
        BibliographyParserGUI.main(new String[0]);
        BibliographyParserGUI_old.main(new String[0]);
        // With no input, neither program may write the tagged text or the XML file.
        assertFalse(Files.exists(TAGGED));
        assertFalse(Files.exists(XML));
    }
}
