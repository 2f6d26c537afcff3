/*
 * The host's part, not the app's: starts the launcher activity MainActivity under Robolectric, as
 * Android would, and prints what its screen shows (texts of the visible views and the open dialog).
 * Run: mvn -q test -Dtest=StartApp   (see README.md)
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.peldatia.android.dodolgarden.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		// The banner server is an ad service that is not rebuilt: its list counts as fresh, so no download is tried.
		RuntimeEnvironment.getApplication().getSharedPreferences("DodolAppsV2", 0).edit().putLong("last_update", System.currentTimeMillis()).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder out = new StringBuilder("=== " + activity.getTitle() + " : MainActivity ===\n");
		print(activity.getWindow().getDecorView(), "", out);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("=== dialog ===\n");
			out.append(shadowOf(dialog).getTitle()).append('\n').append(shadowOf(dialog).getMessage()).append('\n');
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
				if (dialog.getButton(which) != null && dialog.getButton(which).getVisibility() == View.VISIBLE) {
					out.append("[").append(dialog.getButton(which).getText()).append("]\n");
				}
			}
		}
		System.out.println(out);
	}

	private static void print(View view, String indent, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(indent).append(view instanceof android.widget.Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()).append('\n');
		} else if (view.getContentDescription() != null && id != null) {
			out.append(indent).append("(").append(view.getContentDescription()).append(")\n");
		}
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				out.append(indent).append("- ").append(id).append(" #").append(i + 1).append('\n');
				print(list.getAdapter().getView(i, null, list), indent + "  ", out);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent, out);
			}
		}
	}
}
