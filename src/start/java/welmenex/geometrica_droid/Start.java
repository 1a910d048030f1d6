package welmenex.geometrica_droid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: Robolectric stands in for Android's host. Launches the app as the launcher would,
 * lets the demo run on its own timers, writes the screen to target/screen.png and prints the state
 * that PlayfieldView reached; then Back ends it. Run with: mvn -B -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void Launch() throws Exception {
		Context context=RuntimeEnvironment.getApplication();
		// the host's media set-up: Robolectric plays only sources that it has been told of
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource("android.resource://"+context.getPackageName()+"/"+R.raw.ouracidlove),
				new ShadowMediaPlayer.MediaInfo(2000,0));
		// The activity is found from the manifest's launcher entry, as the launcher would find it.
		Intent launch=context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity=Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),launch).setup().get();
		View screen=activity.getWindow().getDecorView();
		// The bitmap is sized once, after setup has laid the window out; a zero size would make
		// createBitmap throw.
		Bitmap bitmap=Bitmap.createBitmap(screen.getWidth(),screen.getHeight(),Bitmap.Config.ARGB_8888);
		View playfield=activity.findViewById(R.id.PlayfieldView);
		int frames=0;
		// The demo's timers count real time, so the loop waits on the clock. Each idle() runs what
		// they posted to the main looper.
		for (long end=System.currentTimeMillis()+3000;System.currentTimeMillis()<end;) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
			// Only invalidated frames are drawn and counted. If none was drawn, the PNG stays
			// blank.
			if (playfield.isDirty()) { // the host draws what the view invalidated
				screen.draw(new Canvas(bitmap));
				frames++;
			}
		}
		try (FileOutputStream out=new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG,100,out);
		}
		System.out.println("frames "+frames+"; PlayfieldView state "+PlayfieldView.Get_State()+" (RUN_1 is "+PlayfieldView.CoreState.STATE_RUN_1+")");
		// Back ends the engine, whose state lives in static fields.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
	}
}
