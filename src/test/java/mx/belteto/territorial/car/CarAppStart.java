package mx.belteto.territorial.car;

import android.content.Intent;

import androidx.car.app.model.Action;
import androidx.car.app.model.Item;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The car app's start (README): with the app's server at -Durbantrack.server.url (the stand-in in
 * stubs/), plays the car host with app-testing: prints the points list once loaded, opens the first
 * point, prints its detail, presses "Ruta" and prints the intent the app asks the host to start.
 * Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
public class CarAppStart {
  @Test
  public void run() throws Exception {
    CarHost host = CarHost.start();
    ListTemplate list = host.awaitList();
    System.out.println("== " + list.getTitle());
    for (Item item : list.getSingleList().getItems()) print((Row) item);
    Row first = (Row) list.getSingleList().getItems().get(0);
    // A row without a click delegate has nothing to open, so the run ends after printing the list.
    if (first.getOnClickDelegate() == null) return;

    host.press(first.getOnClickDelegate());
    PaneTemplate detail = (PaneTemplate) host.template();
    System.out.println("== " + detail.getTitle());
    for (Row row : detail.getPane().getRows()) print(row);
    for (Action action : detail.getPane().getActions()) {
      System.out.println("[" + action.getTitle() + "]");
      // Each action is pressed in turn. Intents they ask the host to start collect on the test
      // context and are printed below.
      host.press(action.getOnClickDelegate());
    }
    for (Intent intent : host.carContext.getStartCarAppIntents()) {
      System.out.println("-> " + intent.getAction() + " " + intent.getData());
    }
  }

  private static void print(Row row) {
    // Title, then every text joined with " | ". A row with no texts prints as "title | ", with a
    // trailing separator.
    System.out.println(row.getTitle() + " | " + String.join(" | ", row.getTexts().stream().map(Object::toString).toList()));
  }
}
