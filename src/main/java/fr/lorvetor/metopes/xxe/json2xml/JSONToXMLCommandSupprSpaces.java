/*
 * Command that turns a JSON file into an XML temp file. prepare strips an optional "file:" prefix,
 * stores the path, and succeeds only if the file exists. execute reads the file, parses it and
 * writes the converted XML under a json2xml root, so it relies on prepare having run first. It
 * returns the temp file path on success and the exception object on failure.
 */
package fr.lorvetor.metopes.xxe.json2xml;

import com.xmlmind.xmledit.cmd.CommandBase;
import com.xmlmind.xmledit.view.DocumentView;

import fr.lorvetor.metopes.log.Logger;
import fr.lorvetor.metopes.log.LoggerManager;
import fr.lorvetor.metopes.utils.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class JSONToXMLCommandSupprSpaces extends CommandBase {
	public static String test = "[{\"id\":\"2354\",\"nom\":\"Planudes Maximus\"},{\"id\":\"2355\",\"nom\":\"Platina\"},{\"id\":\"2356\",\"nom\":\"Plato Iunior\"},{\"id\":\"2357\",\"nom\":\"Plato philosophus\"},{\"id\":\"2358\",\"nom\":\"Plato quidam\"},{\"id\":\"2359\",\"nom\":\"Platonius\"},{\"id\":\"2360\",\"nom\":\"Plautus\"}]";

	private static Logger logger = LoggerManager.getLogger();

    private File jsonFile;
    private static final String FILE_PREFIX = "file:";

	public JSONToXMLCommandSupprSpaces() {}

	@Override
	public boolean prepare(DocumentView docView, String parameter, int x, int y) {
	    logger.error("JSON TO XML PREPARE FOR PARAMETER = " + parameter);
	    // For example, "file:data.json" becomes "data.json".
	    if(parameter.startsWith(FILE_PREFIX)) {
	        parameter = parameter.substring(FILE_PREFIX.length());
        }
	    this.jsonFile = new File(parameter);
	    logger.error("jsonfile = " + jsonFile);
	    return this.jsonFile.exists();
	}

	@Override
	public Object execute(DocumentView docView, String parameter, int x, int y) {
		try {
		    String json = FileUtils.readFile(this.jsonFile);
		    // Remove all whitespace in the json
            json = json.replaceAll("\\s", "");
            Object object;
            // The text is tried as an object first. A JSONException then makes it retry as an
            // array, and if that also fails the error reaches the outer catch.
            try {
                object = new JSONObject(json);
            } catch (JSONException ex) {
                object = new JSONArray(json);
            }
            File temp = File.createTempFile("tmpXMLFile", ".tmp");
            // The temp file is removed when the JVM exits, so callers must read it before then.
            temp.deleteOnExit();
            try(Writer out = new BufferedWriter(new OutputStreamWriter(
                  new FileOutputStream(temp), StandardCharsets.UTF_8))){
                // The json2xml wrapper gives the output a single root element even when the
                // conversion yields several top-level elements.
                out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><json2xml>" + XML.toString(object) +"</json2xml>");
            }
		    return temp.getAbsolutePath();
		} catch (JSONException | IOException ex) {
			logger.error(ex);
			// Callers get a String on success and a Throwable on failure, so they must check the
			// type.
			return ex;
		}
	}

    public File getJsonFile() {
        return jsonFile;
    }
}
