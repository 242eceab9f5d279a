/*
 * Car-screen detail view for one point, built as a pane of rows from the point's cleaned fields.
 * The coordinates row and a route action are added only when both coordinates are finite. Choosing
 * the route action builds a geo URI and passes it to the car host as a navigation intent.
 */
package mx.belteto.territorial.car;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

public class UrbanTrackPointScreen extends Screen {
  private final UrbanTrackPoint point;

  public UrbanTrackPointScreen(CarContext carContext, UrbanTrackPoint point) {
    super(carContext);
    this.point = point;
  }

  @Override
  @NonNull
  public Template onGetTemplate() {
    Pane.Builder pane = new Pane.Builder()
      .addRow(new Row.Builder().setTitle("Tipo").addText(point.classification()).build())
      .addRow(new Row.Builder().setTitle("Calle").addText(point.street).build())
      .addRow(new Row.Builder().setTitle("Colonia").addText(point.colony).build())
      .addRow(new Row.Builder().setTitle("Zona / Sector").addText(point.territory()).build());

    // NaN or infinite coordinates hide both the coordinates row and the route action, so the route
    // is offered only with usable coordinates.
    if (point.hasCoordinates()) {
      pane.addRow(new Row.Builder()
        .setTitle("Coordenadas")
        .addText(point.latitude + ", " + point.longitude)
        .build());
      pane.addAction(new Action.Builder()
        .setTitle("Ruta")
        .setOnClickListener(this::openNavigation)
        .build());
    }

    return new PaneTemplate.Builder(pane.build())
      .setTitle(point.name)
      .setHeaderAction(Action.BACK)
      .build();
  }

  private void openNavigation() {
    // Centres the geo URI on the point and repeats the coordinates in q, with the name in
    // parentheses as a label; the name is URI-encoded so spaces or parentheses in it keep the
    // query intact, e.g. 19.4, -99.1 and "Punto 7" give geo:19.4,-99.1?q=19.4,-99.1(Punto%207).
    Uri uri = Uri.parse(
      "geo:" + point.latitude + "," + point.longitude
        + "?q=" + point.latitude + "," + point.longitude + "(" + Uri.encode(point.name) + ")"
    );
    Intent intent = new Intent(CarContext.ACTION_NAVIGATE, uri);
    // startCarApp with ACTION_NAVIGATE asks the host to open its navigation app for this URI.
    getCarContext().startCarApp(intent);
  }
}
