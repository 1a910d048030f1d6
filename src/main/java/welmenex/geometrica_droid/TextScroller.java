package welmenex.geometrica_droid;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

/**
 * Scrolls text right to left, optionally along a sine wave by drawing each glyph in narrow
 * vertically offset slices.
 */
public class 	TextScroller{

	private String	m_ScrollText; // text which is being scrolled
	private int		m_ScrollWidth;
	private int		m_ScrollLen; // no of chars to scroll
	private int		m_ScrollSpeed; 
	private int		m_ScrollIdx; 
	
	private float[]	m_CharWidth = new float[2]; 

	private int		m_FirstCharWidth;
	
	private int    	m_Scroller_X;
	private int    	m_Scroller_Y;
	private int		m_SinIndex;
	
	private boolean 	m_bSine;
	private boolean 	m_bShadow;
	private int			m_Shadowcolor;
	private boolean		m_bStopOnEnd;
	
	private int			m_SinFine;
	private int			m_SinSpeed;
	private int			m_SinAmp;
	private Rect		m_ClipRect = new Rect();
	
	public Paint.FontMetrics m_ScrollFontMetrics;
	

	public final void Init(String ScrollText, int Width, int YPos, int Speed, boolean bSine, boolean bShadow, boolean bStopOnEnd, int Shadowcolor){
		
			m_ScrollText 	= ScrollText;
			m_ScrollWidth 	= Width;
			m_Scroller_X 	= Width;
			m_Scroller_Y 	= YPos;
			m_ScrollIdx		= 0;
			
			m_bSine			= bSine;
			m_bShadow		= bShadow;
			m_bStopOnEnd	= bStopOnEnd;

			m_Shadowcolor	= Shadowcolor;
			
			if( m_ScrollText != null ) {
				m_ScrollLen = m_ScrollText.length();
			} else
				m_ScrollLen = 0;
			
			// A negative speed is treated as 0, which stops the scroll.
			m_ScrollSpeed = Speed<0 ? 0: Speed;
			
			m_ScrollFontMetrics = null; // recomputed on next Paint
			
	}
	public final void Paint(Paint pnt, Canvas cv){
			
		if ( m_ScrollText != null ){ // if there still more text to scroll, do it....
			
			String   	ScrollText  = m_ScrollText;
			float[]		CharWidth	= m_CharWidth; 
			boolean		bSine		= m_bSine;
			Rect		clip		= null;
			
			if( m_ScrollFontMetrics == null ) {
				m_ScrollFontMetrics = pnt.getFontMetrics();
				// adjust heights to ~0.7 factor
				m_SinAmp = ((int)m_ScrollFontMetrics.top  * 90) >> 7;
				if( bSine) {
					pnt.getTextWidths("Ab", CharWidth); 
					int avgWidth = (int) (CharWidth[0]+CharWidth[1]) >> 1;
					// For avgWidth = 20: slice width 2 and m_SinSpeed ((480 / 20 + 1) >> 1) + 3 =
					// 15 for a width of 480.
					m_SinFine = (avgWidth + 15) >> 4;
					if( avgWidth > 0 )
						m_SinSpeed = ((m_ScrollWidth / avgWidth + 1) >> 1) + 3;
					else
						m_SinSpeed = 3;
				}	
			}
			
			int	ScrollIdx	= m_ScrollIdx;
			int ScrollLen  	= m_ScrollLen;

			pnt.setTextAlign(Paint.Align.LEFT);
			int csrDisp	= m_FirstCharWidth;
			int csr		= m_Scroller_X - (m_ScrollSpeed );
			int sYdis = m_SinIndex;
			
			// On the first frame m_FirstCharWidth is 0, so the leading character is dropped as
			// soon as csr reaches 0.
			if(  csr <= -csrDisp  ) { // use m_FirstCharWidth instead (no Paint access)
					// char now completely off scroller
					csr += csrDisp;
					
					if( bSine ) {
						// Advances the wave by the number of slices the dropped character used, so
						// the remaining glyphs keep their phase.
						sYdis += (2 + csrDisp + m_SinFine-1) / m_SinFine; // ceil
						while( sYdis >= 360) sYdis -= 360;
					}
						
					
					if( ++m_ScrollIdx >= ScrollLen  ){
						
						m_ScrollIdx = 0;
						csr = m_ScrollWidth; // restore initial value, start over from beginning of text
						if( m_bStopOnEnd )
							m_ScrollText = null;
						
					}
			}
			
			m_Scroller_X	= csr; 	// persist back
			// Reset here and refilled with the width of the first glyph drawn below.
			m_FirstCharWidth= 0;	// will be new upon first drawing
			ScrollIdx 	= m_ScrollIdx; // set to start of string, unless a new string has been Init-ed
			int ScrollWdt = m_ScrollWidth;
			int ScrollY	  = m_Scroller_Y;
			boolean bShadow = m_bShadow;
			
			pnt.setColor(0xFFFFFFFF);
			if(bShadow) {
				pnt.setShadowLayer(8.0f, 0.0f, 0.0f, m_Shadowcolor);
			}
			
			// Saves the clip so it can be restored after the slice clips replace it.
			if(bSine) {
				clip = m_ClipRect;
				cv.getClipBounds(clip);
			}
			
			int sYpos = sYdis; // running sine index while drawing
			
				while	(csr < ScrollWdt && ScrollIdx < ScrollLen ) {
	
					int csrDispX;
					String PartialStr = ScrollText.substring(ScrollIdx,ScrollIdx+1);
					pnt.getTextWidths(PartialStr, CharWidth); 
					
					csrDispX	= (int) CharWidth[0];
					if( m_FirstCharWidth == 0) m_FirstCharWidth = csrDispX;
				
					if(bSine) {
						int x1Disp = csr -1;
						int sXdis = 2+ csrDispX;
						csrDispX	= m_SinFine;

						// Each pass draws the whole glyph but clips it to one m_SinFine-wide
						// column at a new sine height. sYpos wraps at 360, so the table needs at
						// least 360 entries.
						while ( sXdis > 0 ) {
							sXdis	-= csrDispX;
							cv.clipRect(x1Disp, clip.top, x1Disp + csrDispX, clip.bottom, Region.Op.REPLACE);
							cv.drawText( PartialStr,  csr, ScrollY + ((LineVector.m_sinus_table[sYpos] * m_SinAmp) >> 7), pnt);	
							x1Disp		+= csrDispX;
							sYpos		+= 1;
							if( sYpos >= 360)
								sYpos -= 360;
						}
					} else {
						cv.drawText( PartialStr,  csr, ScrollY, pnt);	
					} // use sine table and scan over with clip region
						
					csr		+= (int) CharWidth[0];					
					
					if( ++ScrollIdx >= ScrollLen  ) 
						break; // leave while loop
			}
			
			if(bShadow) pnt.setShadowLayer(0, 0, 0, 0);
			
			if(bSine) {
				// REPLACE puts back the clip that was saved, undoing the last slice clip.
				cv.clipRect(clip, Region.Op.REPLACE);
				sYdis			+= m_SinSpeed;
				while( sYdis >= 360) sYdis -= 360;
				m_SinIndex		= sYdis;
			}
																
		}
	}
	
	public boolean	Is_Still_Scrolling() {
		
		return m_ScrollText != null;
		
	}

} // end of TextScroller
