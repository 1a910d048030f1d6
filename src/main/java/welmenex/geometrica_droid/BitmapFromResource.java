/*
 * Decodes drawable resources at their stored pixel size and redraws them, filtered and
 * anti-aliased, into a new ARGB_8888 bitmap of the requested size. Stretch loads the image through
 * Get, can first swap its axes, and then recycles the decoded source.
 */
package welmenex.geometrica_droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

public final class BitmapFromResource {
	
	public Bitmap m_Bitmap;
	
	public static final Bitmap Get(Context context,int resid)
	{
        BitmapFactory.Options opts=new BitmapFactory.Options();
        // Without density scaling, getWidth and getHeight in Stretch are the image's real pixel
        // sizes.
        opts.inScaled=false;
        return BitmapFactory.decodeResource(context.getResources(),resid,opts);
	}
	
	/**
	 * A w or h of zero or below is derived from the other side so the aspect ratio is kept, which
	 * means at least one side must be positive. inv swaps the source's x and y before drawing.
	 */
	public static final Bitmap Stretch(Context context,int resid,int w,int h,boolean inv)
	{
		Bitmap newbitmap=null;
		Paint pnt;
		
		do {
			pnt=new Paint();
			if (pnt==null) break;
			pnt.setColor(0xff000000);
			pnt.setFilterBitmap(true);
			pnt.setAntiAlias(true);
			
			Bitmap tmpbitmap=Get(context,resid);
			
			int wb=tmpbitmap.getWidth();
			int hb=tmpbitmap.getHeight();
			Rect src=new Rect(0,0,wb,hb);
			
			Rect dst=new Rect(
					0,
					0,
					(w>0)?w:(wb<<10)/hb*h>>10,
					(h>0)?h:(hb<<10)/wb*w>>10);

			newbitmap=Bitmap.createBitmap(
					dst.right-dst.left,
					dst.bottom-dst.top,
					Bitmap.Config.ARGB_8888);
			Canvas cv=new Canvas(newbitmap);
			if (cv==null) break;
						
			if (inv)
			{
		        Matrix mtx=new Matrix();
		        if (mtx!=null)
		        {
			        // Scaling x by -1 and then rotating 270 degrees maps (x,y) to (y,x), which is
			        // a transpose.
			        mtx.setScale(-1.0f,1.0f);
			        mtx.postRotate(270.f);
			        mtx.postTranslate(-wb,0);
			        Bitmap rotbitmap=Bitmap.createBitmap(tmpbitmap,0,0,wb,hb,mtx,true);
			        
			        if (rotbitmap!=null) {
			        	tmpbitmap=rotbitmap;
				        // src takes the swapped size so the whole transposed image maps onto dst.
				        src.set(0,0,hb,wb);
			        }
		        }
			}
			cv.drawBitmap(tmpbitmap,src,dst,pnt);
			// The caller owns only the returned bitmap. The intermediate one is recycled here.
			tmpbitmap.recycle();
		} while (false);
		
		return newbitmap;
	}

}
