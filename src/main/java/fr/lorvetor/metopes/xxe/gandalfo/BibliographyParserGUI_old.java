/*
 * Reads every line of a bibliography text file and tags each one with a Stanford CoreNLP pipeline
 * in two passes. The first pass writes a plain dump of each token with its part-of-speech and
 * named-entity labels. The second pass annotates each line again and builds a listBibl DOM with
 * one bibl per input line, sorting tokens into author, misc, biblScope (volume, num, page) and
 * date elements. That DOM is then serialized as indented XML to a file. The output of each pass is
 * written only if the steps before it succeeded.
 */
package fr.lorvetor.metopes.xxe.gandalfo;

import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.util.CoreMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BibliographyParserGUI_old {

	public static void main(String[] args) {
        // Lire le fichier d'entrée en tant que liste de chaînes
        List<String> lines = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader("/Users/user/Desktop/biblio.txt"))) {
            String line;
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Returning here skips loading the pipeline and writing anything when the input cannot
            // be read.
            return;
        }

        // Initialiser Stanford CoreNLP
        Properties props = new Properties();
        // The annotators run in the listed order, and ner uses the tokens, sentences, tags and
        // lemmas made before it.
        props.setProperty("annotators", "tokenize,ssplit,pos,lemma,ner");
        // One pipeline is built here and reused by both passes below.
        StanfordCoreNLP pipeline = new StanfordCoreNLP(props);

        // Écrire le résultat transitoire dans un fichier
        try (BufferedWriter bw = new BufferedWriter(new FileWriter("/Users/user/Desktop/biblio_tagged.txt"))) {
            // Each input line is annotated on its own, so a reference never spans lines, though
            // one line may yield several sentences.
            for (String line : lines) {
                Annotation document = new Annotation(line);
                pipeline.annotate(document);

                // Parcourir les annotations
                List<CoreMap> sentences = document.get(CoreAnnotations.SentencesAnnotation.class);

                for (CoreMap sentence : sentences) {
                    for (CoreLabel token : sentence.get(CoreAnnotations.TokensAnnotation.class)) {
                        String word = token.word();
                        String pos = token.get(CoreAnnotations.PartOfSpeechAnnotation.class);  // POS Tagging Label
                        String ner = token.get(CoreAnnotations.NamedEntityTagAnnotation.class); // Named Entity Recognition Label

                        // Écrire le token annoté dans le fichier avec ses caractéristiques
                        bw.write(word + " : " + pos + " : " + ner + "\n");
                    }
                }
                // The blank line separates the dumps of consecutive input lines, so an empty input
                // line shows up as a single blank line.
                bw.write("\n"); // Ajouter une ligne vide après l'analyse d'une ligne
            }
            System.out.println("Transient file with tagging has been written to biblio_tagged.txt");
        } catch (Exception e) {
            e.printStackTrace();
            // If the dump fails, the XML pass is skipped entirely.
            return;
        }

        // Initialiser un générateur XML pour stocker les données
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.newDocument();

            // Créer la racine XML <listBibl>
            Element rootElement = doc.createElement("listBibl");
            doc.appendChild(rootElement);

            // Every input line gets its own bibl, even an empty one, so bibl elements stay in step
            // with the input lines.
            for (String line : lines) {
                Annotation document = new Annotation(line);
                pipeline.annotate(document);

                // Créer une nouvelle référence bibliographique <bibl>
                Element referenceElement = doc.createElement("bibl");
                rootElement.appendChild(referenceElement);

                // These flags and page buffers are recreated for each line, so no volume, number
                // or page state carries over into the next bibl. An empty fromPage means no page
                // number has been collected yet.
                boolean inAuthor = false;
                boolean volEncountered = false;
                boolean numEncountered = false;
                boolean pageEncountered = false;
                String fromPage = "";
                String toPage = "";

                // Parcourir les annotations
                List<CoreMap> sentences = document.get(CoreAnnotations.SentencesAnnotation.class);
                for (CoreMap sentence : sentences) {
                    for (CoreLabel token : sentence.get(CoreAnnotations.TokensAnnotation.class)) {
                        String word = token.word();
                        String pos = token.get(CoreAnnotations.PartOfSpeechAnnotation.class);
                        String ner = token.get(CoreAnnotations.NamedEntityTagAnnotation.class);

                        // Gérer les auteurs
                        if (pos.startsWith("NNP") && "PERSON".equals(ner)) {
                            Element authorElement = doc.createElement("author");
                            authorElement.setTextContent(word);
                            referenceElement.appendChild(authorElement);
                            inAuthor = true;
                        }
                        // Fin de l'auteur, le jeton suivant est stocké comme <misc>
                        else if (inAuthor) {
                            inAuthor = false;
                            Element miscElement = doc.createElement("misc");
                            miscElement.setTextContent(word);
                            referenceElement.appendChild(miscElement);
                        }
                        // Gérer les volumes après "vol."
                        else if ("vol.".equals(word)) {
                            volEncountered = true;
                            Element volElement = doc.createElement("misc");
                            volElement.setTextContent(word);
                            referenceElement.appendChild(volElement);
                        } else if (volEncountered && pos.startsWith("CD")) {
                            Element biblScopeElement = doc.createElement("biblScope");
                            biblScopeElement.setAttribute("unit", "volume");
                            biblScopeElement.setTextContent(word);
                            referenceElement.appendChild(biblScopeElement);
                            volEncountered = false;
                        }
                        // Gérer les numéros après "no"
                        else if ("no".equals(word)) {
                            numEncountered = true;
                            Element numElement = doc.createElement("misc");
                            numElement.setTextContent(word);
                            referenceElement.appendChild(numElement);
                        } else if (numEncountered && pos.startsWith("CD")) {
                            Element biblScopeElement = doc.createElement("biblScope");
                            biblScopeElement.setAttribute("unit", "num");
                            biblScopeElement.setTextContent(word);
                            referenceElement.appendChild(biblScopeElement);
                            numEncountered = false;
                        }
                        // Gérer les pages après "p."
                        else if ("p.".equals(word)) {
                            pageEncountered = true;
                            Element pElement = doc.createElement("misc");
                            pElement.setTextContent(word);
                            referenceElement.appendChild(pElement);
                        } else if (pageEncountered && pos.startsWith("CD")) {
                            if (fromPage.isEmpty()) {
                                fromPage = word;
                            } else {
                                toPage = word;
                            }
                        } else if (!fromPage.isEmpty() && !(toPage.isEmpty() && (pos.equals("HYPH") || pos.equals("SYM")))) {
                            // On a trouvé une page ou une plage de pages, la stocker dans <biblScope>
                            referenceElement.appendChild(pageScope(doc, fromPage, toPage));
                            fromPage = "";
                            toPage = "";
                            pageEncountered = false;
                            // Le jeton qui termine les pages est gardé comme <misc>
                            Element miscElement = doc.createElement("misc");
                            miscElement.setTextContent(word);
                            referenceElement.appendChild(miscElement);
                        }
                        // Gérer les dates
                        else if (pos.startsWith("CD")) {
                            Element dateElement = doc.createElement("date");
                            dateElement.setTextContent(word);
                            referenceElement.appendChild(dateElement);
                        } else {
                            // Tout le reste comme <misc>
                            Element miscElement = doc.createElement("misc");
                            miscElement.setTextContent(word);
                            referenceElement.appendChild(miscElement);
                        }
                    }
                }
                // Une page en fin de ligne
                if (!fromPage.isEmpty()) {
                    referenceElement.appendChild(pageScope(doc, fromPage, toPage));
                }
            }

            // Transformer le document DOM en XML et l'écrire dans un fichier
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter writer = new StringWriter();
            // The XML is serialized into memory first, so the output file is opened only after the
            // transform has succeeded.
            transformer.transform(new DOMSource(doc), new StreamResult(writer));

            // Écrire le contenu XML dans un fichier
            try (BufferedWriter bw = new BufferedWriter(new FileWriter("/Users/user/Desktop/biblio.xml"))) {
                bw.write(writer.toString());
            }

            System.out.println("XML content has been written to biblio.xml");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * {@code <biblScope unit="page">} d'une page seule (toPage vide) ou d'une plage de pages
     */
    private static Element pageScope(Document doc, String fromPage, String toPage) {
        // With fromPage "12" and toPage "15" this gives from=12, to=15 and text "12-15". With
        // toPage empty it gives from=to=12 and text "12".
        Element biblScopeElement = doc.createElement("biblScope");
        biblScopeElement.setAttribute("unit", "page");
        biblScopeElement.setAttribute("from", fromPage);
        biblScopeElement.setAttribute("to", toPage.isEmpty() ? fromPage : toPage);
        biblScopeElement.setTextContent(toPage.isEmpty() ? fromPage : fromPage + "-" + toPage);
        return biblScopeElement;
    }
}
