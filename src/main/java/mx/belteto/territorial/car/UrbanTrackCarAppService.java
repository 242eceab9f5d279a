package mx.belteto.territorial.car;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.car.app.CarAppService;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

// The car app's start: the car host binds this service and shows the points list first.
public class UrbanTrackCarAppService extends CarAppService {
  @Override
  @NonNull
  public HostValidator createHostValidator() {
    return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
  }

  @Override
  @NonNull
  public Session onCreateSession() {
    return new Session() {
      @Override
      @NonNull
      public Screen onCreateScreen(@NonNull Intent intent) {
        return new UrbanTrackPointsScreen(getCarContext());
      }
    };
  }
}
