package welmenex.geometrica_droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

/**
 * Bubbles that rise over the playfield, swaying from side to side, and come back at the bottom
 * once they have left the top.
 */
public final class Bubbles2D {

	/**
	 * One period of the sine over 720 entries (half degrees), amplitude 128: ScreenMirror's
	 * (width*table[b])>>12 then shifts its lines by at most width/32 either way.
	 */
	public static final int[] m_sinus_table=new int[720];
	static {
		// The index counts half degrees, so entry i holds round(128*sin(i/2 degrees)); entry 180
		// is 128.
		for (int i=0;i<720;i++)
			m_sinus_table[i]=(int)Math.round(Math.sin(Math.PI*i/360)*128);
	}

	private static final int SWAY_STEP=8; // table steps per frame: a sway takes 90 frames

	private Bitmap m_Bitmap;
	private Paint m_Paint;
	private Random m_Random;
	private int m_Width,m_Height;
	private int[] m_X,m_Speed,m_Phase; // middle of the sway, pixels per frame, sine index
	int[] m_Y; // top edge of each bubble

	public Bubbles2D(Context context,int count,int width,int height)
	{
		// The bubble is a sixteenth of the shorter side: 320x480 gives 20 pixels.
		int size=(width<height?width:height)>>4;
		m_Bitmap=BitmapFromResource.Stretch(context,R.drawable.bubble,size,size,false);
		m_Paint=new Paint();
		m_Paint.setFilterBitmap(true);
		m_Random=new Random();
		m_Width=width;
		m_Height=height;
		m_X=new int[count];
		m_Y=new int[count];
		m_Speed=new int[count];
		m_Phase=new int[count];
		for (int i=0;i<count;i++)
		{
			m_X[i]=m_Random.nextInt(width);
			m_Y[i]=m_Random.nextInt(height);
			// Speed runs from 1 to 1+height/128 and is never zero, so every bubble rises each
			// frame; a height of 480 gives 1 to 4.
			m_Speed[i]=1+m_Random.nextInt(1+(height>>7));
			m_Phase[i]=m_Random.nextInt(720);
		}
	}

	/**
	 * Each call is one frame: it moves every bubble, then draws it.
	 */
	public void Paint(Canvas cv)
	{
		int size=m_Bitmap.getWidth();
		for (int i=0;i<m_X.length;i++)
		{
			m_Y[i]-=m_Speed[i];
			// A bubble wraps only once it is wholly above the top, and comes back just below the
			// bottom edge.
			if (m_Y[i]<-size)
			{
				m_Y[i]=m_Height;
				m_X[i]=m_Random.nextInt(m_Width);
			}
			m_Phase[i]+=SWAY_STEP;
			// SWAY_STEP is below 720, so one subtraction keeps the index within 0..719.
			if (m_Phase[i]>=720) m_Phase[i]-=720;
			// sways by the bubble's own size either way
			cv.drawBitmap(m_Bitmap,m_X[i]+(m_sinus_table[m_Phase[i]]*size>>7)-(size>>1),m_Y[i],m_Paint);
		}
	}
}
