package org.belrito.iris.testing.scratch;
import org.belrito.iris.testing.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
@RunWith(RobolectricTestRunner.class)
public class TimingScratch {
  @Rule public final AppProcess p = new AppProcess();
  @Test public void a() throws Exception { run(); }
  @Test public void b() throws Exception { run(); }
  @Test public void c() throws Exception { run(); }
  void run() throws Exception {
    long t0 = System.nanoTime();
    try (FakeXsiServer f = new FakeXsiServer().start()) {
      android.content.Intent i = SignIn.signIn(f);
      long t1 = System.nanoTime();
      Robolectric.buildActivity(org.belrito.iris.activity.HomeScreenActivity.class, i).setup();
      SignIn.idle();
      long t2 = System.nanoTime();
      System.out.println("TIMING signin=" + (t1-t0)/1000000 + "ms home=" + (t2-t1)/1000000 + "ms unanswered=" + f.unanswered());
    }
  }
}
