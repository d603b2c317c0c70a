/*
 * Converts an HTML string to PDF bytes: it writes the HTML to a temporary file, sends a blocking
 * html2pdf job through the shared client, unpacks the result archive and reads a file whose
 * extension is pdf.
 */
package fr.lorvetor.certic.circe;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Client helpers
 * 
 *
 */
public class Helpers {
    CirceClient client;
    
    public Helpers(CirceClient client) {
        this.client = client;
    }

    /**
     * Convert HTML content to PDF
     *
     * @param html_content HTML file content
     * @return PDF file content
     * @throws CirceClientException the circe client exception
     */
        public byte[] html2pdf(String html_content) throws CirceClientException {
            byte[] content = "".getBytes();
            try {
               File html = File.createTempFile("circe-", ".html");
               try (FileWriter writer = new FileWriter(html)) {
                  writer.write(html_content);
               }
               CirceJob job = this.client.makeNewJob();
               job.addTransformation(new CirceTransformation("html2pdf"));
               job.addFile(html);
               // The blocking send stores the result archive on the job, which resultFiles needs
               // in order to unpack.
               this.client.sendJob(job, true);
               // Content stays empty if no pdf result exists; with several, the last one extracted
               // wins.
               for (File f: job.resultFiles())
                  if (this.getExtension(f).equals("pdf"))
                     content = Files.readAllBytes(f.toPath());
               job.removeTempFiles();
               Files.deleteIfExists(html.toPath());
               return content;
            }
            catch (IOException e) {
               throw new CirceClientException(e.getMessage());
            }
        }
    private String getExtension(File file) {
      String fileName = file.getName();
      // Index 0 is excluded so a name like .pdf yields an empty extension; report.pdf yields pdf.
      if(fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0)
          return fileName.substring(fileName.lastIndexOf(".")+1);
      else return "";
    }
}
