/*
 * Names one server-side transformation; jobs serialize these through the getters into job.json,
 * and the transformation listing attaches descriptions later.
 */
package fr.lorvetor.certic.circe;

public class CirceTransformation {
   private String name;
   private CirceTransformationDescription description;

   /**
    * Used when only the name is known; the description stays null.
    */
   public CirceTransformation(String name) {
      this(name, null);
   }

   public CirceTransformation(String name, CirceTransformationDescription desc) {
      this.name = name;
      this.description = desc;
   }

   public String getName() {
      return this.name;
   }
   public CirceTransformationDescription getDescription() {
      return this.description;
   }
   public void setDescription(CirceTransformationDescription description) {
      this.description = description;
   }
}
