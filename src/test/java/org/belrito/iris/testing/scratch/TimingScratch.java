package org.belrito.iris.testing.scratch;
import org.belrito.iris.testing.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
@RunWith(RobolectricTestRunner.class)
public class TimingScratch {
  @Rule public final AppProcess p = new AppProcess();
  @Test public void restart() throws Exception {
    try (FakeXsiServer f = new FakeXsiServer().start()) {
      SignIn.home(f);
      int before = f.requests().size();
      SignIn.restartProcess();
      System.out.println("USER " + org.belrito.iris.core.XsiSessionManager.getInstance().getLoginUsername() + " pref=" + org.belrito.iris.util.PreferenceUtil.getGlobalString("uName", null) + " auto=" + org.belrito.iris.util.PreferenceUtil.getGlobalBoolean("autoLogin", false) + " pwd=" + org.belrito.iris.util.PreferenceUtil.getSavedPassword());
      Robolectric.buildActivity(org.belrito.iris.activity.SplashActivity.class).setup();
      android.content.Intent next = SignIn.waitFor(() -> SignIn.nextStarted(null));
      System.out.println("NEXT " + next + " " + next.getExtras());
      if (SignIn.isHome(next)) { Robolectric.buildActivity(org.belrito.iris.activity.HomeScreenActivity.class, next).setup(); 
        for (int i = 0; i < 100; i++) { SignIn.idle(); Thread.sleep(20);} }
      for (FakeXsiServer.Request r : f.requests().subList(before, f.requests().size())) System.out.println("REQ " + r + " " + r.status);
    }
  }
}
