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
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Writes each token of each input line as "word : pos : ner", with TITLE, AUTHOR or DATE tags
 * appended to the word, and a blank line after every input line.
 */
public class BibliographyParserGUI {

	public static void main(String[] args) {
        // Lire le fichier d'entrée en tant que liste de chaînes
        List<String> lines = new ArrayList<>();
        // The whole input is read before the pipeline is built, so a read failure stops the run
        // before any models load.
        try (BufferedReader br = new BufferedReader(new FileReader("/Users/user/Desktop/biblio.txt"))) {
            String line;
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Initialiser Stanford CoreNLP
        Properties props = new Properties();
        // CoreNLP needs pos and lemma before ner, so this order must be kept.
        props.setProperty("annotators", "tokenize,ssplit,pos,lemma,ner");
        StanfordCoreNLP pipeline = new StanfordCoreNLP(props);


    	try {
            // Écrire le résultat transitoire dans un fichier
            try (BufferedWriter bw = new BufferedWriter(new FileWriter("/Users/user/Desktop/biblio_tagged.txt"))) {
                for (String line : lines) {
                    // Each input line is annotated on its own, so no reference spans two lines.
                    Annotation document = new Annotation(line);
                    pipeline.annotate(document);

                    // Parcourir les annotations
                    List<CoreMap> sentences = document.get(CoreAnnotations.SentencesAnnotation.class);

                    
                    for (CoreMap sentence : sentences) {
                    	// The title flag is reset for every sentence, so an unclosed « never tags
                    	// the next sentence.
                    	boolean insideTitle = false;

                    	// Parcourir les jetons de la phrase
                        for (CoreLabel token : sentence.get(CoreAnnotations.TokensAnnotation.class)) {
                        	String word = token.word();
                            String pos = token.get(CoreAnnotations.PartOfSpeechAnnotation.class);   // POS Tagging Label
                            String ner = token.get(CoreAnnotations.NamedEntityTagAnnotation.class); // Named Entity Recognition Label

                            // Ajouter des annotations personnalisées
                            if ("«".equals(word) && "SYM".equals(pos) && "O".equals(ner)) {
                                insideTitle = true; // On a rencontré le début d'un titre
                            } else if ("»".equals(word) && "SYM".equals(pos) && "O".equals(ner)) {
                                insideTitle = false; // On a rencontré la fin d'un titre
                            } else if (insideTitle) {
                                word += " ||TITLE||"; // Ajouter un tag au mot dans le titre
                            } else if (pos.startsWith("NNP") && "PERSON".equals(ner)) {
                                word += " ||AUTHOR||";
                            } else if (pos.startsWith("CD")) {
                                word += " ||DATE||";
                            }

                            // Écrire le token annoté dans le fichier avec ses caractéristiques
                            bw.write(word + " : " + pos + " : " + ner + "\n");
                        }
                    }
                    bw.write("\n"); // Ajouter une ligne vide après l'analyse d'une ligne
                }
                System.out.println("Transient file with tagging has been written to biblio_tagged.txt");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
