/*
 * Car-screen list of points loaded in the background from UrbanTrackRepository. reload sets the
 * loading state, invalidates, and runs the repository call on a single worker thread. When that
 * call ends, the worker fills points or stores an error message, clears loading and invalidates
 * again. onGetTemplate then renders the current state: loading, error, empty or the list.
 * Selecting a row pushes the detail screen for that point, and the Actualizar action runs reload
 * again.
 */
package mx.belteto.territorial.car;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UrbanTrackPointsScreen extends Screen {
  private final UrbanTrackRepository repository = new UrbanTrackRepository();
  /**
   * One thread runs reloads one after another, so a second Actualizar press waits for the load in
   * progress instead of running alongside it.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private final List<UrbanTrackPoint> points = new CopyOnWriteArrayList<>();
  /**
   * Starts true so the first template the host asks for is the loading list.
   */
  private volatile boolean loading = true;
  /**
   * An empty string means no error; any non-empty message takes precedence over the list in
   * onGetTemplate.
   */
  private volatile String error = "";

  public UrbanTrackPointsScreen(CarContext carContext) {
    super(carContext);
    // The worker thread ends with the screen, once a reload that still runs is done.
    getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
      if (event == Lifecycle.Event.ON_DESTROY) executor.shutdown();
    });
    reload();
  }

  @Override
  @NonNull
  public Template onGetTemplate() {
    if (loading) {
      return new ListTemplate.Builder()
        .setTitle("Pulso")
        .setHeaderAction(Action.APP_ICON)
        .setLoading(true)
        .build();
    }

    ItemList.Builder builder = new ItemList.Builder();
    // The error is checked before emptiness, so a failed load shows its message even when points
    // still holds an earlier result.
    if (!error.isEmpty()) {
      builder.addItem(new Row.Builder()
        .setTitle("No se pudieron cargar puntos")
        .addText(error)
        .build());
    } else if (points.isEmpty()) {
      builder.addItem(new Row.Builder()
        .setTitle("Sin puntos disponibles")
        .addText("Abre la app en el telefono y descarga datos.")
        .build());
    } else {
      for (UrbanTrackPoint point : points) {
        builder.addItem(new Row.Builder()
          .setTitle(point.name)
          .addText(point.classification())
          .addText(point.street + " - " + point.colony)
          .setBrowsable(true)
          .setOnClickListener(() -> getScreenManager().push(new UrbanTrackPointScreen(getCarContext(), point)))
          .build());
      }
    }

    return new ListTemplate.Builder()
      .setTitle("Puntos Pulso")
      .setHeaderAction(Action.APP_ICON)
      .setSingleList(builder.build())
      .setActionStrip(new ActionStrip.Builder()
        .addAction(new Action.Builder().setTitle("Actualizar").setOnClickListener(this::reload).build())
        .build())
      .build();
  }

  private void reload() {
    loading = true;
    error = "";
    // This first invalidate makes the host show the loading template while the worker runs.
    invalidate();
    executor.execute(() -> {
      try {
        List<UrbanTrackPoint> loaded = repository.loadPoints();
        // points is cleared only after loadPoints returns, so a failed load leaves the previous
        // points in place.
        points.clear();
        points.addAll(loaded);
      } catch (Exception exception) {
        // An exception without a message falls back to a generic text, so the error row is never
        // blank and error never goes back to empty, which would show the list instead.
        error = exception.getMessage() == null ? "Error desconocido" : exception.getMessage();
      }
      loading = false;
      // The flags are updated on the worker thread (volatile, and the list is copy-on-write, so the
      // host's thread sees them and iterates safely), and invalidate asks the host to fetch a new
      // template.
      invalidate();
    });
  }
}
