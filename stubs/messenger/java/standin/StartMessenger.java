// Stands in for LSPosed starting the module in Messenger: loads the entry named in xposed_init into
// the stand-in Messenger (through the test harness), opens its launcher activity and prints what the
// module hooked and that its settings badge is there. Run it with
//   mvn -q -B test -Dtest=StartMessenger -Dsurefire.failIfNoSpecifiedTests=false
package standin;

import android.app.Activity;
import com.facebook.orca.MainActivity;
import com.lanveza.Messenger;
import de.robv.android.xposed.XposedBridge;
import java.lang.reflect.Member;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartMessenger {
    @Test
    public void start() throws Throwable {
        Messenger.INSTANCE.start("588.0.0.1");
        TreeSet<String> hooked = new TreeSet<>();
        for (Member m : XposedBridge.hookedMethods())
            hooked.add(m.getDeclaringClass().getName() + "#" + m.getName().substring(m.getName().lastIndexOf('.') + 1));
        hooked.forEach(h -> System.out.println("hooked " + h));

        // Robolectric runs onResume itself; the hooks run where Messenger's onResume goes through them.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        XposedBridge.callHooked(Activity.class.getDeclaredMethod("onResume"), activity);
        if (activity.getWindow().getDecorView().findViewWithTag("lanveza_badge") == null)
            throw new AssertionError("no settings badge on " + activity.getClass().getName());
        System.out.println("settings badge on " + activity.getClass().getName());
    }
}
