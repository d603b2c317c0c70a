/*
 * Holds the label, help text and option names the server returns for a transformation; the options
 * list is stored as given, not copied.
 */
package fr.lorvetor.certic.circe;

import java.util.List;

public class CirceTransformationDescription {
   private String label;
   public String help;
   private List<String> options;
   public CirceTransformationDescription(String label, String help, List<String> options) {
      this.label = label;
      this.help = help;
      this.options = options;
   }

   public String getLabel() {
      return this.label;
   }

   public String getHelp() {
      return this.help;
   }

   public List<String> getOptions() {
      return this.options;
   }
}
