package welmenex.geometrica_droid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws a reflection of a wobbling strip of the playfield onto the bottom quarter of the canvas.
 */
public final class ScreenMirror{

	private int			m_PlayfieldWidth; //logical dimensions (not real Screen)
	private int			m_PlayfieldHeight;
	
	private Rect    	m_DoubleSrcRect;
	private	Rect		m_DoubleDestRect;
	private	int			m_Wobbler;
	
	private	Paint		m_Paint;
	
	
	public ScreenMirror(int PlayfieldWidth, int PlayfieldHeight){

		m_PlayfieldWidth 	= PlayfieldWidth;
		m_PlayfieldHeight 	= PlayfieldHeight;
		m_DoubleSrcRect		= new Rect();
		m_DoubleDestRect	= new Rect();
		m_Wobbler			= 0;
		
		m_Paint				= new Paint();
	}

	public void Reinit(int PlayfieldWidth, int PlayfieldHeight){
		
		m_PlayfieldWidth 	= PlayfieldWidth;
		m_PlayfieldHeight 	= PlayfieldHeight;
		
		m_Wobbler			= 0;

	}
		
	

	/**
	 * Requires a playfield height of at least 64, otherwise one of the 255 / val divisions below
	 * divides by zero.
	 */
	public final void ClassicMirror(Canvas cv, Bitmap DoubleBitmap){

		Rect	src				= m_DoubleSrcRect;
		Rect	dst				= m_DoubleDestRect;
		Paint	pnt				= m_Paint;
		int 	width			= m_PlayfieldWidth;
		int		height			= m_PlayfieldHeight;
		int		val				= height >> 2; // 1/4 of the screen
		int		x				= 0;
		int		y				= 0;
		
		// Example for height 480: val = 120 and m = 2, so source rows 120, 122, … 358 land on
		// destination rows 479 up to 360, upside down and squeezed to half height.
		int		a,r,b,n,m,shift	= val; // rows that get the wobble offset

		// -----------------------------------
		src.left 	= 0;
		src.right 	= width;
		src.top		= val;
		src.bottom	= val+1; // 1 line at a time
		
		n					= height-1; // draw at bottom-most line
		dst.left			= x;
		dst.right			= width;
		dst.top				= n;
		dst.bottom			= n+1; // 1 line at a time

		m					= 255 / val;
		a					= m;	
		b					= m_Wobbler;
		
		for(n=2;y<val;y++, a+=m ){
			
			if(a > 255)
				a= 255; // clamp at fully opaque;
			
			// Red gets a >> 2 and blue gets a, so a = 200 gives red 50 and blue 200. The tint
			// deepens towards the top of the reflection.
			r = a << 14;
			r = r & 0xff0000;
			r |= a;
			r |= 0x60000000; // limiting opacity for blending
			pnt.setColor(r);
			if( y < shift ) {
				// b stays below 720 and advances by 10 per line, so the sine table needs at least
				// 720 entries.
				x		= (width * Bubbles2D.m_sinus_table[b]) >> 12;
				b       += 10;
				if(b >= 720) b-= 720;
				dst.left= x;
				dst.right = x+width;
			} 
			// The line is drawn with the tinted, semi-transparent paint, and the tinted rectangle
			// below is drawn over the same line.
			cv.drawBitmap(DoubleBitmap, src, dst, pnt);
				
			// black out the area which is covered by the bitmap...
			dst.left 	= 0;
			dst.right	= width;				
			cv.drawRect(dst, pnt);
			
			// -----------------------------------
			src.top 	+= n; // shift along line by line
			src.bottom	+= n;		
			dst.top 	-= 1;
			dst.bottom 	-= 1;					
		
		
		}
		
		// now add some strong final blending...
		val					= (m_PlayfieldHeight >> 6);
		// For height 480: val = 7 and m = 36, so a keeps climbing from where the first loop
		// stopped and quickly clamps at 255.
		m					= 255 / val;
		
		for(n=2, y=0;y<val;y++, a+=m ){
			
			if(a > 255)
				a= 255; // clamp at fully opaque;
			
			r = a;
			r |= 0x40000000; 
			pnt.setColor(r);
												
			// black out the area which is covered by the bitmap...
			dst.left 	= 0;
			dst.right	= width;				
			cv.drawRect(dst, pnt);
			
			// -----------------------------------
			src.top 	+= n; // shift along line by line
			src.bottom	+= n;		
			dst.top 	-= 1;
			dst.bottom 	-= 1;										
		}

		// Advancing the phase once per frame makes the wobble move between frames.
		b       = m_Wobbler + 10;
		if(b >= 720) b-= 720;
		m_Wobbler	= b;
		
		
		
	} // end of ClassicMirror method, works only for bmp height <= playfieldheight
		
	
}  // end of ScreenMirror
