/*
 * Renders frames of the running app, and of Bubbles2D, LineVector and TextScroller on their own,
 * into bitmaps with native graphics, then checks them by counting pixels of given colours in
 * rectangles. Draw stands in for the host's drawing, Count tallies the matches, and AssertScene
 * expects each part in its own band: the upper three quarters hold the background, bubbles and
 * object, and the lowest quarter holds the mirror.
 */
package welmenex.geometrica_droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import java.util.function.IntPredicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneTest {
	@After
	public void Destroy() {
		if (PlayfieldView.Get_State()!=PlayfieldView.CoreState.STATE_DESTROY) GeometricaTest.m_Controller.destroy();
	}

	/** Draws frames of the view as the host does, and returns the last. */
	static Bitmap Draw(PlayfieldView view,int frames) {
		// One bitmap serves every frame, so each draw goes over the last; a view of zero size
		// would make createBitmap throw.
		Bitmap frame=Bitmap.createBitmap(view.getWidth(),view.getHeight(),Bitmap.Config.ARGB_8888);
		while (frames-->0) view.draw(new Canvas(frame));
		return frame;
	}

	/** How many pixels of the rectangle match. */
	static int Count(Bitmap frame,int left,int top,int right,int bottom,IntPredicate match) {
		int[] pixels=new int[(right-left)*(bottom-top)];
		// The stride equals the rectangle's width, so its rows lie packed one after another in the
		// array.
		frame.getPixels(pixels,0,right-left,left,top,right-left,bottom-top);
		int n=0;
		for (int c:pixels) if (match.test(c)) n++;
		return n;
	}

	/** Background, bubbles, vector object, scroller and mirror, each where the frame's size puts it. */
	static void AssertScene(Bitmap frame) {
		// top is three quarters of the height: 480 gives 360.
		int w=frame.getWidth(),h=frame.getHeight(),top=h*3/4;
		int face=Count(frame,0,0,w,top,c->Color.red(c)<70&&Color.green(c)<50&&Color.blue(c)>50&&Color.blue(c)<140);
		// The background must cover more than half of the upper area.
		assertTrue("background",face>w*top/2);
		assertTrue("bubbles",Count(frame,0,0,w,top,c->Color.red(c)>130&&Color.red(c)<190&&Color.green(c)>200&&Color.blue(c)>240)>300);
		assertTrue("lines",Count(frame,0,0,w,top,c->Color.green(c)>150&&Color.red(c)<100&&Color.blue(c)<100)>20);
		assertTrue("blue bobs",Count(frame,0,0,w,top,c->Color.blue(c)>180&&Color.red(c)<80&&Color.green(c)<120)>20);
		assertTrue("red bobs",Count(frame,0,0,w,top,c->Color.red(c)>120&&Color.green(c)<70&&Color.blue(c)<100)>20);
		// The white scroller is sought only between half and three quarters of the height.
		assertTrue("scroller",Count(frame,0,h/2,w,top,c->Color.red(c)>230&&Color.green(c)>230&&Color.blue(c)>230)>50);
		// The mirror band counts any pixel that is not black and has little red.
		int lit=Count(frame,0,top,w,h,c->(c&0xffffff)!=0&&Color.red(c)<150);
		assertTrue("mirror",lit>w*(h-top)/2);
	}

	@Test
	public void FirstDrawEntersRun1AndFramesShowTheScene() {
		PlayfieldView view=GeometricaTest.Launch().findViewById(R.id.PlayfieldView);
		// Before its first draw the engine is only prepared.
		assertEquals(PlayfieldView.CoreState.STATE_PREPAIRED,PlayfieldView.Get_State());
		Draw(view,1);
		assertEquals(PlayfieldView.CoreState.STATE_RUN_1,PlayfieldView.Get_State());
		// the object zooms in and turns green over the next frames
		AssertScene(Draw(view,60));
	}

	@Test
	public void NewSizeRebuildsTheSceneAndItGoesOn() {
		Geometrica app=GeometricaTest.Launch();
		PlayfieldView view=app.findViewById(R.id.PlayfieldView);
		int width=view.getWidth();
		Draw(view,20);
		RuntimeEnvironment.setQualifiers("+land");
		// The activity handles the change itself, so the same activity and view stay and only the
		// size changes.
		GeometricaTest.m_Controller.configurationChange();
		shadowOf(Looper.getMainLooper()).idle();
		// the manifest's configChanges keep the activity; its view is laid out anew
		assertSame(app,GeometricaTest.m_Controller.get());
		assertSame(view,app.findViewById(R.id.PlayfieldView));
		assertTrue(view.getWidth()>width&&view.getWidth()>view.getHeight());
		Bitmap frame=Draw(view,60);
		AssertScene(frame);
		assertEquals(PlayfieldView.CoreState.STATE_RUN_1,PlayfieldView.Get_State());
		// The next frame differs, so the scene still moves after the rebuild.
		assertFalse(frame.sameAs(Draw(view,1)));
	}

	@Test
	public void EmptyScrollTextDrawsNothingAndEnds() {
		TextScroller scroller=new TextScroller();
		scroller.Init("",320,200,5,true,false,true,0);
		Bitmap frame=Bitmap.createBitmap(320,480,Bitmap.Config.ARGB_8888);
		for (int f=0;f<64;f++) scroller.Paint(new Paint(),new Canvas(frame));
		assertFalse(scroller.Is_Still_Scrolling());
		// Every pixel stays 0, transparent black, so the empty text drew nothing.
		assertEquals(0,Count(frame,0,0,320,480,c->c!=0));
	}

	@Test
	public void CornerLandsByAngleAndZoomAndNearerCornerGetsLargerBob() {
		Context context=RuntimeEnvironment.getApplication();
		Bitmap[] blue=LineVector.GetVectorBobs(context,320,480,R.drawable.vecbob1);
		LineVector cube=new LineVector(blue,LineVector.GetVectorBobs(context,320,480,R.drawable.vecbob2));
		// corner 1 at (8,-8,-8) turned by 90 degrees around z lies at (8,8,-8), corner 5 at (8,8,8);
		// at zoom 10 a unit is 10 pixels at the centre's depth, 128 units from the eye
		cube.CalcPolygons(0,0,90,10<<8);
		// Corner 1 ends at z of -8 units, 120 from the eye: 2048*2560*128/(30720*256) is 85.3,
		// truncated to 85, the same as 8*10*128/120.
		assertEquals(8*10*128/120,cube.m_ScreenX[1]);
		assertEquals(8*10*128/120,cube.m_ScreenY[1]);
		assertEquals(8*10*128/136,cube.m_ScreenX[5]);
		// With r of 3552, corner 1 at z -2048 gets bob index 22400*4/7104... that is 3, and corner
		// 5 at z 2048 gets 0, so blue[3] is wider than blue[0].
		assertTrue(blue[cube.m_BobIdx[1]].getWidth()>blue[cube.m_BobIdx[5]].getWidth());
	}

	@Test
	public void BubblesRiseAndComeBackAtTheBottom() {
		// 320 by 480 gives bubbles 20 pixels wide, each rising 1 to 4 pixels per frame.
		Bubbles2D bubbles=new Bubbles2D(RuntimeEnvironment.getApplication(),32,320,480);
		Bitmap frame=Bitmap.createBitmap(320,480,Bitmap.Config.ARGB_8888);
		boolean[] back=new boolean[32];
		// A bubble starting at 479 with speed 1 falls below -20 on frame 500, so 520 frames bring
		// each one back at least once.
		for (int f=0;f<520;f++) {
			int[] before=bubbles.m_Y.clone();
			bubbles.Paint(new Canvas(frame));
			for (int i=0;i<32;i++)
				if (bubbles.m_Y[i]>before[i]) {
					// A bubble that moved down was put back at exactly the bottom edge.
					assertEquals(480,bubbles.m_Y[i]);
					back[i]=true;
				} else
					assertTrue(bubbles.m_Y[i]<before[i]);
		}
		for (boolean b:back) assertTrue(b);
		assertTrue(Count(frame,0,0,320,480,c->c!=0)>0);
	}
}
