package welmenex.geometrica_droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A cube turned in 3D with integer fixed-point maths, drawn as lines with a bob at each corner.
 */
public final class LineVector {

	/**
	 * One period of the sine over 360 whole degrees, amplitude 128 (7 fractional bits).
	 */
	public static final int[] m_sinus_table=new int[360];
	static {
		for (int i=0;i<360;i++)
			m_sinus_table[i]=(int)Math.round(Math.sin(Math.toRadians(i))*128);
	}

	// At full zoom ±26 units span the shorter side; the cube stays within the upper three quarters.
	private static final int OBJ_SIZE=8; // half an edge of the cube, in units
	private static final int DISTANCE=128; // from the eye to the cube's centre, in units
	private static final int BOB_SIZES=4; // bob sizes, the farthest (smallest) first
	private static final int CORNERS=8; // corner i lies at -OBJ_SIZE or +OBJ_SIZE on x, y, z by its bits 0, 1, 2
	/**
	 * Each edge joins two corners whose numbers differ in one bit: the first four in bit 0, then
	 * four in bit 1, then four in bit 2.
	 */
	private static final int[][] EDGES={{0,1},{2,3},{4,5},{6,7},{0,2},{1,3},{4,6},{5,7},{0,4},{1,5},{2,6},{3,7}};

	private Bitmap[] m_BobsBlue,m_BobsRed;
	private Paint m_LinePaint,m_BobPaint;
	/**
	 * Package access lets SceneTest read the projection.
	 */
	int[] m_ScreenX=new int[CORNERS],m_ScreenY=new int[CORNERS]; // projected, from the centre
	int[] m_BobIdx=new int[CORNERS]; // bob size from the depth: z after turning, negative is nearer

	/**
	 * The bob of drawable resid in BOB_SIZES sizes, from 1/32 to 5/64 of the shorter side.
	 */
	public static Bitmap[] GetVectorBobs(Context context,int Width,int Height,int resid)
	{
		Bitmap[] bobs=new Bitmap[BOB_SIZES];
		int side=Width<Height?Width:Height;
		for (int i=0;i<BOB_SIZES;i++)
			bobs[i]=BitmapFromResource.Stretch(context,resid,side*(i+2)>>6,side*(i+2)>>6,false);
		return bobs;
	}

	public LineVector(Bitmap[] BobsBlue,Bitmap[] BobsRed)
	{
		m_BobsBlue=BobsBlue;
		m_BobsRed=BobsRed;
		m_LinePaint=new Paint();
		m_LinePaint.setAntiAlias(true);
		m_LinePaint.setStrokeWidth(3);
		m_BobPaint=new Paint();
		m_BobPaint.setFilterBitmap(true);
	}

	/**
	 * Turns the cube around x, then y, then z by the angles in whole degrees, scales it by zoom
	 * (8 fractional bits: a unit is zoom/256 pixels at the centre's depth) and projects it.
	 */
	public void CalcPolygons(int xAngle,int yAngle,int zAngle,int zoom)
	{
		// Angles must lie within 0..359; the table entry 90 degrees on gives the cosine.
		int sx=m_sinus_table[xAngle],cx=m_sinus_table[(xAngle+90)%360];
		int sy=m_sinus_table[yAngle],cy=m_sinus_table[(yAngle+90)%360];
		int sz=m_sinus_table[zAngle],cz=m_sinus_table[(zAngle+90)%360];
		// Corners lie 8*sqrt(3)*256, about 3547, from the centre; r is a little larger, so a depth
		// of -r maps to the nearest size.
		int r=OBJ_SIZE*444; // a corner's distance from the centre: sqrt(3)*256 is 443.4

		for (int i=0;i<CORNERS;i++)
		{
			// Coordinates carry 8 fractional bits: a corner starts at ±2048.
			int x=((i&1)!=0?OBJ_SIZE:-OBJ_SIZE)<<8;
			int y=((i&2)!=0?OBJ_SIZE:-OBJ_SIZE)<<8;
			int z=((i&4)!=0?OBJ_SIZE:-OBJ_SIZE)<<8;
			int t;
			// Each >>7 drops the table's 7 bits, so the 8 fractional bits are kept through all
			// three turns.
			t=(y*cx-z*sx)>>7; z=(y*sx+z*cx)>>7; y=t;
			t=(x*cy+z*sy)>>7; z=(z*cy-x*sy)>>7; x=t;
			t=(x*cz-y*sz)>>7; y=(x*sz+y*cz)>>7; x=t;

			// Depth stays within ±r, about 3552, so d is never zero or negative. Screen =
			// x*zoom*128/d: x=2048, z=-2048, zoom=2560 gives 85.
			long d=((long)(DISTANCE<<8)+z)<<8; // perspective: a nearer point lies farther out
			// The product is taken in long: at large zooms x*zoom*128 goes past the int range.
			m_ScreenX[i]=(int)((long)x*zoom*DISTANCE/d);
			m_ScreenY[i]=(int)((long)y*zoom*DISTANCE/d);
			// Depth -r gives 4 and +r gives 0. The clamp keeps the ends within 0..3, and the
			// nearest corners get the largest size.
			m_BobIdx[i]=Math.max(0,Math.min(BOB_SIZES-1,(r-z)*BOB_SIZES/(2*r)));
		}
	}

	/**
	 * Draws the edges in colour rgb (0xRRGGBB) and a bob at each corner, centred on cx, cy. Corners
	 * with an even number of set bits get blue bobs, the others red, so each edge joins a blue and
	 * a red one. FarAlpha and NearAlpha (0-255) are the alpha of the farthest and of the nearest bob
	 * size; sizes between take one in proportion, and an edge the mean of its two ends.
	 */
	public void DrawObject(Canvas cv,int cx,int cy,int rgb,int FarAlpha,int NearAlpha)
	{
		for (int[] e:EDGES)
		{
			// The sum of two indices is at most 6. With both ends at the nearest size the edge
			// gets NearAlpha exactly.
			int a=FarAlpha+(NearAlpha-FarAlpha)*(m_BobIdx[e[0]]+m_BobIdx[e[1]])/(2*(BOB_SIZES-1));
			// The alpha must stay within 0..255 to fill the top byte. The mask drops any alpha in
			// rgb.
			m_LinePaint.setColor(a<<24|rgb&0xffffff);
			cv.drawLine(cx+m_ScreenX[e[0]],cy+m_ScreenY[e[0]],cx+m_ScreenX[e[1]],cy+m_ScreenY[e[1]],m_LinePaint);
		}
		// the farthest size first, so that nearer bobs cover it
		for (int s=0;s<BOB_SIZES;s++)
		{
			m_BobPaint.setAlpha(FarAlpha+(NearAlpha-FarAlpha)*s/(BOB_SIZES-1));
			for (int i=0;i<CORNERS;i++)
				if (m_BobIdx[i]==s)
				{
					Bitmap bob=((Integer.bitCount(i)&1)==0?m_BobsBlue:m_BobsRed)[s];
					// The corner's projected point is the bob's centre.
					cv.drawBitmap(bob,cx+m_ScreenX[i]-(bob.getWidth()>>1),cy+m_ScreenY[i]-(bob.getHeight()>>1),m_BobPaint);
				}
		}
	}
}
