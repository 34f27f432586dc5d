/*
 * The start, not a test: plays the Android host's part under Robolectric. It launches the
 * manifest's launcher activity, plays the engine's calls given in the "calls" property
 * ("Purchase:<id>", "exit", and "yes" or "no" for the exit dialog), then closes the activity.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.brisato.avenger2.yidong.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		ActivityController<? extends Activity> controller = Robolectric
				.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent)
				.create().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		UnityPlayerNativeActivity game = (UnityPlayerNativeActivity) controller.get();
		for (String call : System.getProperty("calls", "").trim().split("\\s+")) {
			if (call.startsWith("Purchase:")) {
				game.Purchase(call.substring("Purchase:".length()));
			} else if (call.equals("exit")) {
				game.exit();
			} else if (call.equals("yes") || call.equals("no")) {
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(
						call.equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			} else if (!call.isEmpty()) {
				throw new IllegalArgumentException("Unknown call: " + call);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		controller.pause().stop().destroy();
	}
}
