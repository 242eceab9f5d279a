package mx.belteto.territorial.car;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.car.app.CarAppService;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.OnClickDelegate;
import androidx.car.app.model.Template;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;

import org.robolectric.RuntimeEnvironment;

/**
 * The car host's part, played with app-testing: it finds the app's CarAppService as a host does,
 * takes its real Session through its lifecycle on a TestCarContext, reads the screens' templates
 * and presses their rows and actions. Shared by the tests and the car app's start example.
 */
public final class CarHost {
  public final TestCarContext carContext;
  public final SessionController session;

  private CarHost(TestCarContext carContext, SessionController session) {
    this.carContext = carContext;
    this.session = session;
  }

  /** Binds the POI car app service that the manifest declares and shows its first screen loaded. */
  public static CarHost start() throws Exception {
    Intent bind = new Intent(CarAppService.SERVICE_INTERFACE).addCategory(CarAppService.CATEGORY_POI_APP);
    // Takes the first matching service. This throws IndexOutOfBoundsException when the manifest
    // declares none.
    ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(bind, 0).get(0);
    // Needs a no-argument constructor. The service's own onCreate is never called on this
    // instance.
    CarAppService service = (CarAppService) Class.forName(found.serviceInfo.name).getDeclaredConstructor().newInstance();
    TestCarContext carContext = TestCarContext.createCarContext(RuntimeEnvironment.getApplication());
    // The list loads on a worker thread, and app-testing's host takes invalidate() on the main
    // thread only, so the session starts once loading ends.
    SessionController session = new SessionController(service.onCreateSession(), carContext, new Intent());
    session.moveToState(Lifecycle.State.CREATED);
    CarHost host = new CarHost(carContext, session);
    host.awaitList();
    // RESUMED only once the list has loaded. If awaitList gives up after ten seconds, the session
    // stays in CREATED.
    session.moveToState(Lifecycle.State.RESUMED);
    return host;
  }

  public Screen top() {
    // The most recently pushed screen. template() asks it to build a new template on every call.
    return carContext.getCarService(TestScreenManager.class).getTop();
  }

  public Template template() {
    return top().onGetTemplate();
  }

  /** Waits up to ten seconds for the points list to finish loading, and returns it. */
  public ListTemplate awaitList() throws Exception {
    // Each poll fetches a fresh template, since a ListTemplate already built never changes its
    // loading state.
    long deadline = System.currentTimeMillis() + 10_000;
    ListTemplate list = (ListTemplate) template();
    while (list.isLoading()) {
      if (System.currentTimeMillis() > deadline) throw new AssertionError("The points did not load");
      Thread.sleep(10);
      list = (ListTemplate) template();
    }
    return list;
  }

  /** Presses a row or an action, as the driver does on the car's screen. */
  public void press(OnClickDelegate delegate) {
    // The callback's default success and failure methods do nothing, so a click's outcome is not
    // checked here.
    delegate.sendClick(new OnDoneCallback() {
    });
    // Runs the main-thread work the click posted, such as a screen push or invalidate(), before
    // the caller reads the template.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
