package welmenex.geometrica_droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class PlayfieldView extends View {
	
	/**
	 * Only one view instance may drive the engine; the constructors of later instances skip all
	 * setup until this is cleared by STATE_DESTROY.
	 */
	static PlayfieldView m_CurInstance=null; //статический указатель на свой экземпляр
	public static Context m_Context;

	private Paint.FontMetrics m_GameFontMetrics;
	private Paint m_MainPaint; //main paint
	private Paint m_CopyPaint; //special paint
	private Canvas m_DoubleCanvas;
	private Bitmap m_DoubleBitmap,m_BackgroundBitmap;
	private Rect m_ClipRect;
	
	private Timer m_UpdateTimer;
	private Handler m_UpdateHandler;
	private boolean m_PendingStillWorking; //тик таймера ещё обрабатывается

	/**
	 * Static and shared across instances: it is raised by the timer and lowered by onDraw, which
	 * caps pending redraws at three.
	 */
	private static int m_UpdateDrawCounter; //число ожидающих перерисовок
	
	private int m_PlayfieldWidth,m_PlayfieldHeight;
	
	private static LineVector m_VectorObj;
	private int m_X_Angle,m_Y_Angle,m_Z_Angle;
	private int m_ObjZoom;
	private int m_MaxObjZoom;
	private int m_ObjRGB;
	private Bitmap [] m_VectorBobsBitmapsBlue,m_VectorBobsBitmapsRed;
	private Bubbles2D m_Bubbles2D;
	private TextScroller m_Scroller;
	
	private ScreenMirror m_ScreenMirror;
	
	private static int m_CurMediaId=0; //текущая звуковая дорожка
	private static boolean m_AudioEnable;
	private static MediaPlayer m_MediaPlayer;

	/**
	 * Static, so the state survives when the view is recreated; STATE_DESTROY is what frees the
	 * timer and the music.
	 */
	private static int m_CoreState; //текущий шаг
	/* константы состояния ядра */
    public final class CoreState {
    	public static final int STATE_INIT=0; //инициализация
    	public static final int STATE_PREPAIRED=1; //сеткка, предсготовления и т.д.
    	public static final int STATE_RUN_1=2;
    	public static final int STATE_RUN_2=3;
    	public static final int STATE_RUN_3=4;
    	public static final int STATE_DESTROY=-1;  //приготовиться анигилировать ядро
    }

	private boolean m_FirstPaint;
	private int m_OldState; //предыдущий шаг
	
	/**************************************************************************************/
    //константы состояния ядра и вспомогательные методы под различные шаги

    
	/*===========================================================================*
	 *							   		ИНТЕРФЕЙС КЛАССА							 								  *
	 *===========================================================================*/

	 public PlayfieldView(Context context)
	 {
		 super(context);
		 InitPlayfieldView(context);
	 }
		 
	 public PlayfieldView(Context context,AttributeSet attrs)
	 {
		 super(context,attrs);
		 InitPlayfieldView(context);
	 }

	 public PlayfieldView(Context context,AttributeSet attrs,int defStyle)
	 {
		 super(context,attrs,defStyle);
		 InitPlayfieldView(context);
	 }

	 /**
	  * Инициализация.
	  */
	private final void InitPlayfieldView(Context context)
	{
		//проверка на возможность создания дубля ядра
		if (m_CurInstance!=null) return;
		
		// указатель на активное окно
		m_CurInstance=this;
		
		m_Context=context;
		m_CoreState=CoreState.STATE_INIT; //предварительная инициализация
		m_OldState=m_CoreState;
		
		// -1 forces ReCreateView on the first real draw, because no clip size can match it.
		m_PlayfieldWidth=m_PlayfieldHeight=-1;
		m_X_Angle=m_Y_Angle=m_Z_Angle=0;
		m_ObjZoom=m_MaxObjZoom=0;
		m_ObjRGB=0;
		m_AudioEnable=true;
		
		// прямоугольник отсечения (для onDraw)
		m_ClipRect=new Rect();
		
		m_Scroller=new TextScroller();
		
		//создаём физические ресурсы
    	m_ScreenMirror=new ScreenMirror(m_PlayfieldWidth,m_PlayfieldHeight);
    	
		//переменная-кисть
		m_MainPaint=new Paint();
		m_MainPaint.setColor(0xffffffff);
		m_MainPaint.setStyle(Paint.Style.FILL);
		m_CopyPaint=new Paint();
		m_CopyPaint.setColor(0xffffffff);
		m_CopyPaint.setStyle(Paint.Style.STROKE);

		//самая главная переменная - хендлер
    	if (m_UpdateHandler==null)
    	{
    		//создаём хендлер (обработчик) по его использованию
    		m_UpdateHandler=new Handler();
    		if (m_UpdateHandler!=null)
    		{
    			//создаём таймер
    			m_UpdateTimer=new Timer();
    			if (m_UpdateTimer!=null)
    				m_UpdateTimer.schedule(new UpdateTimeTask(),750,20); //TODO: , константа из конфига!
    		}
    	}
		
    	//запуск музыки
       	if (m_CurMediaId==0) InitMusic(R.raw.ouracidlove);
       	
       	//переключение сцены
		Set_State(CoreState.STATE_PREPAIRED);
	}

	/*===========================================================================*
	 * 									ПОДПРОГРАММЫ							 *
	 *===========================================================================*/

	@Override
	protected void onDraw(Canvas canvas) {
		// пока ядро не инициализировано, рисует базовый класс
		if (m_CoreState==CoreState.STATE_INIT)
			super.onDraw(canvas);
		else {
			canvas.getClipBounds(m_ClipRect); // читаем rect отсечения
			if (m_ClipRect==null)
				super.onDraw(canvas);
			else {
				int Width=m_ClipRect.width();
				int Height=m_ClipRect.height();
				// Any change of the drawing size rebuilds every size-dependent resource before
				// drawing.
				if (Width!=m_PlayfieldWidth||Height!=m_PlayfieldHeight)
					ReCreateView(Width,Height);
				switch (m_CoreState) {
				case CoreState.STATE_RUN_1:
					DrawScene1(m_DoubleCanvas);
					break;
				}
				
				//переключаемся на белую кисть
				m_MainPaint.setColor(0xffffffff);
				// Every state except RUN_1 just shows whatever the off-screen bitmap already
				// holds.
				canvas.drawBitmap(m_DoubleBitmap,0,0,m_CopyPaint);
				
				m_OldState=m_CoreState;
				// Each draw frees one slot so the timer may request another redraw.
				m_UpdateDrawCounter--;
			}
		}
	}

	private void ReCreateView(int Width,int Height)
	{
		int w,h;
		m_FirstPaint=true;
		m_PlayfieldWidth=Width;
		m_PlayfieldHeight=Height;

		//утилизация первоначальных ресурсов
		if (m_DoubleBitmap!=null) m_DoubleBitmap.recycle();
		if (m_BackgroundBitmap!=null) m_BackgroundBitmap.recycle();
		m_DoubleCanvas=null;
		m_DoubleBitmap=null;
		m_BackgroundBitmap=null;
		
		//Настройка настроечных сеток кисти
		w=Width+Height;
		m_MainPaint.setTextSize(w/24); //TODO: , константа из конфига!
		m_MainPaint.setTypeface(Typeface.DEFAULT);
		m_MainPaint.setAntiAlias(true);
		// Subpixel text is used only on small surfaces, where width plus height is below 600.
		m_MainPaint.setSubpixelText(w<600);
		m_MainPaint.setDither(true);
		m_MainPaint.setFilterBitmap(true);
		m_CopyPaint.setAntiAlias(false);
		m_CopyPaint.setDither(false);
		m_CopyPaint.setFilterBitmap(false);

		//создание холста по размер видимого поля рисования
		m_DoubleBitmap=Bitmap.createBitmap(Width,Height,Bitmap.Config.ARGB_8888);
		if (m_DoubleBitmap!=null) m_DoubleCanvas=new Canvas(m_DoubleBitmap);
		
		//создание дополнительного холста меньшего размера по высоте
		h=Height-(Height>>2);
		m_BackgroundBitmap=BitmapFromResource.Stretch(m_Context,R.drawable.face,Width,h,false);
		// The second copy keeps its aspect ratio at the same height and is centred over the
		// stretched one.
		Bitmap BckBitmap=BitmapFromResource.Stretch(m_Context,R.drawable.face,0,h,false);
		Canvas BckCanvas=new Canvas(m_BackgroundBitmap);
		if (BckBitmap!=null&&BckCanvas!=null) {
			BckCanvas.drawBitmap(BckBitmap,(m_BackgroundBitmap.getWidth()-BckBitmap.getWidth())>>1,0,m_MainPaint);
			BckBitmap.recycle();
		}

		// получение полной метрики кисти
		m_GameFontMetrics=m_MainPaint.getFontMetrics();
		
		// переинициализация списка пузырей
		if (m_Bubbles2D!=null) m_Bubbles2D=new Bubbles2D(
									m_Context,
									32, //TODO: , константа из конфига!
									m_PlayfieldWidth,
									m_PlayfieldHeight);
		
		// переинициализация строки прокруток
		if (m_Scroller!=null)
		{
			// The scroll speed grows with the screen: (w+h+255)/256, at least 2, so 480+800 gives
			// 5.
			w=m_PlayfieldWidth+m_PlayfieldHeight+255>>8; //TODO: , константа из конфига!
			if (w<2) w=2;
			m_Scroller.Init(
					Geometrica.theApp.getString(R.string.StrScroller),
					m_PlayfieldWidth,
					m_PlayfieldHeight*92>>7,
					w,
					true,
					false,
					false,
					0xf0000000); //TODO: , константа из конфига!
		}
		
		// переинициализация class ScreenMirror
		if (m_ScreenMirror!=null)
    		m_ScreenMirror.Reinit(m_PlayfieldWidth,m_PlayfieldHeight);

		m_VectorBobsBitmapsBlue=LineVector.GetVectorBobs(m_Context,Width,Height,R.drawable.vecbob1);
		m_VectorBobsBitmapsRed=LineVector.GetVectorBobs(m_Context,Width,Height,R.drawable.vecbob2);
		m_VectorObj=new LineVector(m_VectorBobsBitmapsBlue,m_VectorBobsBitmapsRed);
		// The zoom is in 8-bit fixed point: the shorter side times 256, over 52.
		m_MaxObjZoom=((Width>Height?Height:Width)<<8)/52;
		
		// Entering RUN_1 needs the size, so this happens only after the first rebuild.
		if (Get_State()==CoreState.STATE_PREPAIRED) Set_State(CoreState.STATE_RUN_1);
	}
	
	/*===========================================================================*
	 *									СЦЕНА 1									*
	 *===========================================================================*/
	
	private void DrawScene1(Canvas cv)
	{
		int Width=m_PlayfieldWidth;
		int Height=m_PlayfieldHeight;
		
		//очистка
		m_MainPaint.setColor(0xff000000);
		// The full clear happens only on the first frame after a rebuild; later frames are painted
		// over by the background.
		if (m_FirstPaint) {
			m_FirstPaint=false;
			cv.drawColor(0xff000000);
		}
		
		//фона
		if(m_BackgroundBitmap!=null)
			cv.drawBitmap(m_BackgroundBitmap,0,0,m_CopyPaint);

		//пузырей
		if (m_Bubbles2D!=null)
			m_Bubbles2D.Paint(cv);
		
		//скролла
		if (m_Scroller!=null)
			m_Scroller.Paint(m_MainPaint,cv);
		
		//вектора
		if (m_VectorObj!=null)
		{
			// The zoom grows by 31 each frame and is clamped to the maximum just below.
			if (m_ObjZoom<m_MaxObjZoom) m_ObjZoom+=31; //TODO: , константа из конфига!
			if (m_ObjZoom>m_MaxObjZoom) m_ObjZoom=m_MaxObjZoom;
			// Green rises by 0x11 per frame until it reaches 0xff00, 15 frames from zero.
			if (m_ObjRGB<0x00ff00) m_ObjRGB+=0x001100; //TODO: , константа из конфига!
			
			m_X_Angle+=2; //TODO: , константа из конфига!
			if (m_X_Angle>=360) m_X_Angle-=360;
			
			m_Y_Angle+=4; //TODO: , константа из конфига!
			if (m_Y_Angle>=360) m_Y_Angle-=360;
			
			m_Z_Angle+=6; //TODO: , константа из конфига!
			if (m_Z_Angle>=360) m_Z_Angle-=360;
			
			m_VectorObj.CalcPolygons(m_X_Angle,m_Y_Angle,m_Z_Angle,m_ObjZoom);
			m_VectorObj.DrawObject(cv,Width>>1,Height/3,m_ObjRGB,64,200); //TODO: , константа из конфига!
		}

    	if (m_ScreenMirror!=null)
    		m_ScreenMirror.ClassicMirror(cv,m_DoubleBitmap);
	}
	
	/*===========================================================================*
	 *									STATIC									*
	 *===========================================================================*/
	
	/**
	 * Возвращает текущий статус
	 */
	public static int Get_State()
	{
		return m_CoreState;
	}
	
	/**
	 * Устанавливает новый статус
	 */
	public static void Set_State(int NewState)
	{
		// Leave and enter both see the old state, because m_CoreState is changed only after them.
		if (m_CurInstance!=null) m_CurInstance.Leave_State(m_CoreState,NewState);
		if (m_CurInstance!=null) m_CurInstance.Enter_State(m_CoreState,NewState);
		m_CoreState=NewState;
	}
	
	/**
	 * Действие покидания состояния
	 */
	private void Leave_State(int OldState,int NewState)
	{
		switch (OldState)
		{
		case CoreState.STATE_RUN_1:
			break;
		}
	}

	/**
	 * Действие захвата состояния
	 */
	private void Enter_State(int OldState,int NewState)
	{
		switch (NewState)
		{
		case CoreState.STATE_RUN_1:
        	m_Bubbles2D=new Bubbles2D( // Инициализация списка пузырей
        			m_Context,
        			32, //TODO: , константа из конфига!
        			m_PlayfieldWidth,
        			m_PlayfieldHeight);
			break;
		case CoreState.STATE_DESTROY:
			if (m_UpdateTimer!=null) m_UpdateTimer.cancel();
        	FreeMusic();
        	// Clearing the instance lets a new view initialise the engine again.
        	m_CurInstance=null;
			break;
		}
	}

	/**
	 * Подпрограмма инициализации воспроизведения аудио-дорожки
	 * @param resid указатель ресурса с аудио-дорожкой
	 */
	private static void InitMusic(int resid)
	{
		m_CurMediaId=resid;
		
    	// A resid of 0 only stops any music already playing.
    	if (m_CurMediaId==0)
    	{
    		if (m_MediaPlayer!=null)
    		{
    			try {
        			FreeMusic();
    			} catch (Exception e) {}
    		}
    	}
		else
		if (m_AudioEnable)
		{
    		if (m_MediaPlayer!=null)
    		{
    			try {
        			FreeMusic();
    			} catch (Exception e) {}
    		}
				
    		try {
    			m_MediaPlayer=MediaPlayer.create(m_Context,resid);
    			if (m_MediaPlayer!=null)
    			{
    				m_MediaPlayer.setLooping(true);
    				m_MediaPlayer.start();
    			}
    		} catch (Exception e) {}
		}
	}
	
	/**
	 * Подпрограмма остановки и освобождения ресурсов аудио-плеера
	 * (вызывать перед выходом из программы)
	 */
	private static void FreeMusic()
	{
		try {
			if (m_MediaPlayer!=null)
			{
				m_MediaPlayer.stop();
				m_MediaPlayer.release();
				m_MediaPlayer=null;
			}
		} catch (Exception e) {}
		// Reset even if stopping fails, so the next view starts its music again.
		m_CurMediaId=0;
	}
	
	/**
     * Проверяет, проинициализировано ли воспроизведение музыки
     */
    public static boolean Is_MusicInit()
    {
    	return m_MediaPlayer!=null;
    }
	
	/*===========================================================================*
	 *									CLASSES									*
	 *===========================================================================*/
	
	// Осуществляет задержку рисования
	class UpdateTimeTask extends TimerTask {
    	public void run() {
    		// The engine is checked again, on a copy, because STATE_DESTROY can clear
    		// m_CurInstance from another thread.
    		if (m_CurInstance!=null&&m_CoreState!=CoreState.STATE_DESTROY)
    		{
    			if (!m_PendingStillWorking)
    			{
            		m_PendingStillWorking=true;
            		
            		PlayfieldView CurInstance=m_CurInstance;
            		if (CurInstance!=null)
            		{
            			if (m_UpdateDrawCounter<3) //TODO: , константа из конфига!
            			{
            				m_UpdateDrawCounter++;
            				// postInvalidate is used because this runs on the Timer thread, not
            				// the UI thread.
            				CurInstance.postInvalidate(); // обновить холст
            			}
            		}
            		
        			m_PendingStillWorking=false;
        		}
    		}
    	}
	}

}
