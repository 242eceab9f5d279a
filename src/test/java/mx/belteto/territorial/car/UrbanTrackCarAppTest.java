/*
 * Runs the car app against a local PointsServer. Each test writes the points JSON to a temporary
 * file, which the server returns for GET /api/points on a free port. A system property points the
 * app's repository at that server. CarHost then starts the real session, waits for the list, and
 * presses rows and actions, so the assertions read the templates the app itself builds. Tests
 * rewrite the file between loads, since the server reads it again on each request.
 */
package mx.belteto.territorial.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.car.app.CarContext;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import mx.belteto.territorial.stubs.PointsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrbanTrackCarAppTest {
  private static final String CENTRO = "{\"id\":1,\"name\":\"Luminaria (Centro)\",\"street\":\"Av. Hidalgo\","
    + "\"colony\":\"Centro\",\"zone\":\"Zona 1\",\"sector\":\"Sector 3\",\"type\":\"Alumbrado\","
    + "\"subtype\":\"Apagada\",\"latitude\":19.5,\"longitude\":-99.25}";
  /**
   * A point with only an id, a street and a type. The list titles it "Punto 2", and its detail has
   * four rows and no action because it has no coordinates.
   */
  private static final String SIN_UBICACION = "{\"id\":2,\"street\":\"Calle Juarez\",\"type\":\"Bacheo\"}";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private Path points;
  private HttpServer server;

  @Before
  public void serve() throws Exception {
    points = folder.getRoot().toPath().resolve("points.json");
    server = PointsServer.start(0, points);
    // This is set before CarHost.start() so the repository calls this server. The port is read
    // back from the server because port 0 let it pick a free one.
    System.setProperty(UrbanTrackRepository.SERVER_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
  }

  @After
  public void stop() {
    server.stop(0);
    // Clearing the property keeps later tests from being sent to a stopped server.
    System.clearProperty(UrbanTrackRepository.SERVER_URL_PROPERTY);
  }

  @Test
  public void listsTheServedPointsAndLoadsAgainOnActualizar() throws Exception {
    serve("[" + CENTRO + "]");
    CarHost host = CarHost.start();
    ListTemplate list = host.awaitList();
    assertEquals(1, list.getSingleList().getItems().size());
    Row row = (Row) list.getSingleList().getItems().get(0);
    assertEquals("Luminaria (Centro)", row.getTitle().toString());
    assertEquals("Alumbrado / Apagada", row.getTexts().get(0).toString());
    assertEquals("Av. Hidalgo - Centro", row.getTexts().get(1).toString());

    // The file is rewritten before pressing the strip's first action, Actualizar, so the reload
    // lists both points.
    serve("[" + CENTRO + "," + SIN_UBICACION + "]");
    host.press(list.getActionStrip().getActions().get(0).getOnClickDelegate());
    assertEquals("Punto 2", ((Row) host.awaitList().getSingleList().getItems().get(1)).getTitle().toString());
  }

  @Test
  public void showsTheEmptyAndTheErrorRows() throws Exception {
    serve("[]");
    assertEquals("Sin puntos disponibles", firstRow(CarHost.start().awaitList()).getTitle().toString());

    // Deleting the file makes the server answer 500, and the app's error row carries that status
    // in its first text.
    Files.delete(points);
    Row error = firstRow(CarHost.start().awaitList());
    assertEquals("No se pudieron cargar puntos", error.getTitle().toString());
    assertTrue(error.getTexts().get(0).toString(), error.getTexts().get(0).toString().contains("500"));
  }

  @Test
  public void opensAPointsDetailAndAsksTheHostToNavigate() throws Exception {
    serve("[" + CENTRO + "," + SIN_UBICACION + "]");
    CarHost host = CarHost.start();
    ListTemplate list = host.awaitList();

    host.press(((Row) list.getSingleList().getItems().get(0)).getOnClickDelegate());
    PaneTemplate detail = (PaneTemplate) host.template();
    assertEquals("Luminaria (Centro)", detail.getTitle().toString());
    assertEquals("Zona 1 / Sector 3", detail.getPane().getRows().get(3).getTexts().get(0).toString());
    assertEquals("19.5, -99.25", detail.getPane().getRows().get(4).getTexts().get(0).toString());
    host.press(detail.getPane().getActions().get(0).getOnClickDelegate());
    Intent navigate = host.carContext.getStartCarAppIntents().get(0);
    assertEquals(CarContext.ACTION_NAVIGATE, navigate.getAction());
    // In the query label the space becomes %20, while the parentheses stay as they are.
    assertEquals("geo:19.5,-99.25?q=19.5,-99.25(Luminaria%20(Centro))", navigate.getData().toString());

    host.press(((Row) list.getSingleList().getItems().get(1)).getOnClickDelegate());
    Pane withoutCoordinates = ((PaneTemplate) host.template()).getPane();
    assertEquals(4, withoutCoordinates.getRows().size());
    assertTrue(withoutCoordinates.getActions().isEmpty());
  }

  /**
   * The server reads this file on every request, so each write changes what the next load returns.
   */
  private void serve(String json) throws Exception {
    Files.write(points, json.getBytes(StandardCharsets.UTF_8));
  }

  private static Row firstRow(ListTemplate list) {
    return (Row) list.getSingleList().getItems().get(0);
  }
}
