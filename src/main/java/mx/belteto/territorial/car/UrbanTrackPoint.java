/*
 * Immutable point of interest. The constructor replaces blank text with Spanish placeholders and
 * trims the rest, so no text field is ever null and the display helpers need no null checks.
 * Coordinates are stored as given, and hasCoordinates tells callers whether both are finite.
 */
package mx.belteto.territorial.car;

public class UrbanTrackPoint {
  public final long id;
  public final String name;
  public final String street;
  public final String colony;
  public final String zone;
  public final String sector;
  public final String type;
  public final String subtype;
  public final double latitude;
  public final double longitude;

  public UrbanTrackPoint(
    long id,
    String name,
    String street,
    String colony,
    String zone,
    String sector,
    String type,
    String subtype,
    double latitude,
    double longitude
  ) {
    this.id = id;
    // Unlike the other fields, a non-blank name is kept untrimmed; a blank one becomes "Punto "
    // plus the id, e.g. id 42 gives "Punto 42".
    this.name = empty(name) ? "Punto " + id : name;
    this.street = clean(street, "Sin calle");
    this.colony = clean(colony, "Sin colonia");
    this.zone = clean(zone, "Sin zona");
    this.sector = clean(sector, "Sin sector");
    this.type = clean(type, "Sin tipo");
    this.subtype = clean(subtype, "Sin subtipo");
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public String territory() {
    return zone + " / " + sector;
  }

  public String classification() {
    // Compares against the placeholder, so a point without a subtype shows only its type, while
    // type "A" with subtype "B" shows "A / B"; a subtype given literally as the placeholder text
    // is treated the same.
    return "Sin subtipo".equals(subtype) ? type : type + " / " + subtype;
  }

  public boolean hasCoordinates() {
    return Double.isFinite(latitude) && Double.isFinite(longitude);
  }

  public static boolean empty(String value) {
    return value == null || value.trim().isEmpty();
  }

  private static String clean(String value, String fallback) {
    return empty(value) ? fallback : value.trim();
  }
}
