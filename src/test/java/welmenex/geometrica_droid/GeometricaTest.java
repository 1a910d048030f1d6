/*
 * Drives the app under Robolectric as the launcher, the host and a user would. Launch registers
 * the music source and builds Geometrica from the launch intent. RunTimers lets what the engine's
 * timers posted run on the paused main looper. Find and Pick locate and tap entries in the newest
 * window. PlayfieldView keeps its state in static fields, so Destroy ends the engine after each
 * test through m_Controller, which each Launch replaces with the newest controller.
 */
package welmenex.geometrica_droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GeometricaTest {
	/**
	 * SceneTest's Destroy also ends the engine through this controller.
	 */
	static ActivityController<Geometrica> m_Controller;
	static long m_Created; // just before onCreate
	/**
	 * Set by OpenOptionMenu, so the last menu case can pause, stop and destroy the open menu as
	 * the system would.
	 */
	static ActivityController<OptionMenu> m_MenuController;

	/** Starts the app as the launcher does, after the host's media set-up. */
	static Geometrica Launch() {
		Context context=RuntimeEnvironment.getApplication();
		// Robolectric's media player plays only sources it has been told of: 2000 ms long,
		// prepared with no delay.
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource("android.resource://"+context.getPackageName()+"/"+R.raw.ouracidlove),
				new ShadowMediaPlayer.MediaInfo(2000,0));
		Intent launch=context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The manifest's launcher entry must be Geometrica, or the build below would start
		// something the tests do not expect.
		assertEquals(Geometrica.class.getName(),launch.getComponent().getClassName());
		m_Controller=Robolectric.buildActivity(Geometrica.class,launch);
		m_Created=System.currentTimeMillis();
		// setup runs create, start, post-create, resume and visible, so the view is laid out when
		// this returns.
		return m_Controller.setup().get();
	}

	/** Runs what the timers posted, for about ms milliseconds of real time. */
	static void RunTimers(long ms) throws InterruptedException {
		// Steps of 20 ms while anything is left: ms=50 takes three steps, 60 ms in all.
		for (;ms>0;ms-=20) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Skipped once Exit or Back has already destroyed the engine, so the activity is not destroyed
	 * twice.
	 */
	@After
	public void Destroy() {
		// the engine lives in static fields: end it, as Back, Exit or the system would
		if (PlayfieldView.Get_State()!=PlayfieldView.CoreState.STATE_DESTROY) m_Controller.destroy();
	}

	@Test
	public void StartShowsPlayfieldAndLoadingDialogClosingAfterThreeTicks() throws Exception {
		// a start after Back, so that the host's first set-up does not hold back the ticks
		Launch().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
		// The second launch is the one timed: m_Created now marks its creation.
		Geometrica app=Launch();
		assertTrue(app.findViewById(R.id.PlayfieldView) instanceof PlayfieldView);
		ProgressDialog loading=(ProgressDialog)ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.StrAppLoading),shadowOf(loading).getMessage());
		while (loading.isShowing()&&System.currentTimeMillis()-m_Created<10000) RunTimers(20);
		// The loop above gives up 10 s after creation, so a dialog still showing then fails here.
		assertFalse(loading.isShowing());
		// ticks come at 500 ms, then every 250 ms: the third is at 1000 ms
		long closed=System.currentTimeMillis()-m_Created;
		// The message carries the measured time, so a failure shows how early the dialog closed.
		assertTrue(""+closed,closed>=1000);
	}

	@Test
	public void MusicLoopsFromStartAndIsFreedOnDestroy() {
		// An array, so that the lambda can store the player it is handed.
		MediaPlayer[] player=new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp,shadow)->player[0]=mp);
		Launch();
		// Started right after setup: the music plays from launch, not after loading.
		assertEquals(ShadowMediaPlayer.State.STARTED,shadowOf(player[0]).getState());
		assertTrue(player[0].isLooping());
		assertTrue(PlayfieldView.Is_MusicInit());
		// Destroy alone, without Back or Exit, must release the player; a released player is in
		// the END state.
		m_Controller.destroy();
		assertEquals(ShadowMediaPlayer.State.END,shadowOf(player[0]).getState());
		assertFalse(PlayfieldView.Is_MusicInit());
	}

	/** The newest window's view that shows this text, or null. */
	static View Find(Activity activity,String text) {
		// The window manager's last view is the newest window, such as an open popup menu or
		// dialog.
		List<View> windows=((ShadowWindowManagerImpl)Shadow.extract(activity.getWindowManager())).getViews();
		ArrayList<View> found=new ArrayList<>();
		// Content descriptions are matched too, so a button that shows no text can still be found
		// by its label.
		windows.get(windows.size()-1).findViewsWithText(found,text,View.FIND_VIEWS_WITH_TEXT|View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		// When several views match, the first one found is taken.
		return found.isEmpty()?null:found.get(0);
	}

	/** Taps the entry with this text in the newest window: a list row or a menu button. */
	static void Pick(Activity activity,String text) {
		View view=Find(activity,text);
		// Walks up from the matching view to the row that is a direct child of an AdapterView,
		// because a list takes clicks by row and position rather than on the text view.
		for (View row=view;row.getParent() instanceof View;row=(View)row.getParent())
			if (row.getParent() instanceof AdapterView) {
				AdapterView<?> list=(AdapterView<?>)row.getParent();
				int position=list.getPositionForView(row);
				// Calls the list's item click listener as a tap on that row would.
				list.performItemClick(row,position,list.getItemIdAtPosition(position));
				return;
			}
		// No list above it: a plain view such as a menu button takes the click itself.
		view.performClick();
	}

	/** Taps the action bar's menu button. */
	static void OpenActionBarMenu(Geometrica app) {
		Pick(app,app.getString(R.string.StrMenu));
		// The click posts the popup's opening; idling lets it open before its entries are looked
		// for.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ActionBarMenuHoldsExitAndAbout() {
		Geometrica app=Launch();
		assertTrue(app.getActionBar().isShowing());
		OpenActionBarMenu(app);
		assertNotNull(Find(app,app.getString(R.string.StrExit)));
		assertNotNull(Find(app,app.getString(R.string.StrAbout)));
	}

	@Test
	public void AboutShowsDialogWithOkButton() {
		Geometrica app=Launch();
		OpenActionBarMenu(app);
		Pick(app,app.getString(R.string.StrAbout));
		// About builds an AlertDialog, which Robolectric records as the latest one.
		AlertDialog about=ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals(app.getString(R.string.StrAppAbout),shadowOf(about).getMessage());
		assertEquals(app.getString(R.string.StrAbout),shadowOf(about).getTitle());
		assertEquals(R.drawable.icon,shadowOf(about).getIconId());
		assertEquals(app.getString(R.string.StrOK),about.getButton(Dialog.BUTTON_POSITIVE).getText());
		about.getButton(Dialog.BUTTON_POSITIVE).performClick();
		// The dialog's button dismisses it through a posted message, so the looper must run before
		// the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(about.isShowing());
	}

	@Test
	public void ExitAndBackDestroyTheEngineAndFinish() throws Exception {
		// Threads alive before the launch, so that only timers started by this launch are checked
		// later.
		Set<Thread> before=Thread.getAllStackTraces().keySet();
		Geometrica app=Launch();
		OpenActionBarMenu(app);
		Pick(app,app.getString(R.string.StrExit));
		// Exit ends the engine and finishes the activity, but it is not yet destroyed.
		AssertExited(app);
		// then the system destroys the finished activity
		m_Controller.destroy();
		AssertTimersEnded(before);
		// A new launch after the engine was destroyed, this time ended by Back.
		app=Launch();
		// True means the activity handled the key.
		assertTrue(app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK)));
		AssertExited(app);
	}

	/** No timer thread started since before goes on. */
	private static void AssertTimersEnded(Set<Thread> before) throws InterruptedException {
		for (Thread timer:Thread.getAllStackTraces().keySet())
			if (!before.contains(timer)&&timer.getName().startsWith("Timer-")) {
				timer.join(2000);
				assertFalse(timer.getName(),timer.isAlive());
			}
	}

	private static void AssertExited(Geometrica app) {
		assertEquals(PlayfieldView.CoreState.STATE_DESTROY,PlayfieldView.Get_State());
		assertFalse(PlayfieldView.Is_MusicInit());
		assertNull(Geometrica.theApp);
		assertTrue(app.isFinishing());
	}

	@Test
	public void MenuKeyStartsOptionMenuThatHandsOnTheChoiceAndCloses() throws Exception {
		Geometrica app=Launch();
		// a choice: About reaches Geometrica, and the next tick closes the menu
		OptionMenu menu=OpenOptionMenu(app);
		assertNotNull(Find(menu,app.getString(R.string.StrExit)));
		Pick(menu,app.getString(R.string.StrAbout));
		assertEquals(app.getString(R.string.StrAppAbout),shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		for (int i=0;i<250&&!menu.isFinishing();i++) RunTimers(20);
		assertTrue(menu.isFinishing());
		// the menu closed without a choice
		menu=OpenOptionMenu(app);
		// Closing the menu without a choice must still let the next tick finish the activity.
		menu.closeOptionsMenu();
		for (int i=0;i<250&&!menu.isFinishing();i++) RunTimers(20);
		assertTrue(menu.isFinishing());
		// a touch
		menu=OpenOptionMenu(app);
		// A touch finishes the menu at once, with no timer run needed.
		menu.dispatchTouchEvent(MotionEvent.obtain(0,0,MotionEvent.ACTION_DOWN,10,10,0));
		assertTrue(menu.isFinishing());
		// Back
		menu=OpenOptionMenu(app);
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
		assertTrue(menu.isFinishing());
		// destroyed by the system while open
		Set<Thread> before=Thread.getAllStackTraces().keySet();
		OpenOptionMenu(app);
		// The full pause, stop and destroy path of an open menu must also end its timer.
		m_MenuController.pause().stop().destroy();
		AssertTimersEnded(before);
	}

	/** The menu key, and OptionMenu started as Geometrica asks, until its menu opens. */
	private static OptionMenu OpenOptionMenu(Geometrica app) throws Exception {
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_MENU));
		// Robolectric records the intent started for a result instead of launching it, so the menu
		// activity is built from that intent.
		Intent intent=shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(OptionMenu.class.getName(),intent.getComponent().getClassName());
		m_MenuController=Robolectric.buildActivity(OptionMenu.class,intent).setup();
		OptionMenu menu=m_MenuController.get();
		// The menu opens only after the timers run, so this waits up to about 5 s for About to
		// show.
		for (int i=0;i<250&&Find(menu,app.getString(R.string.StrAbout))==null;i++) RunTimers(20);
		assertNotNull(Find(menu,app.getString(R.string.StrAbout)));
		assertFalse(menu.isFinishing());
		return menu;
	}
}
