/*
 * Provides a screen that opens an options menu over itself and closes after the menu closes, an
 * item is chosen, the screen is touched or Back is pressed. Menu preparation and item selection
 * are forwarded to the main activity through Geometrica.theApp. A 250 ms timer posts
 * m_UpdateResults to a Handler made on the UI thread. The first run opens the menu, and the run
 * after a dismiss flag is set calls EndDialog.
 */
package welmenex.geometrica_droid;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;

import java.util.Timer;
import java.util.TimerTask;

public class OptionMenu extends Activity
{
	private boolean m_DismissOptionMenu;
	private boolean m_OptionMenuOpened;
	private boolean m_PendingStillWorking;

    private Timer m_UpdateTimer;
	private Handler m_UpdateHandler;

	/**
	 * Posts a tick every 250 ms, first at 250 ms, until EndDialog or onDestroy cancels the timer.
	 */
	class UpdateTimeTask extends TimerTask {
    	public void run() {
    		if (!m_PendingStillWorking)
    		{
    			m_UpdateHandler.post(m_UpdateResults);
    		}
    	}
	}
    
    //процедура обновления, запускаемая таймером через хендлер
    final Runnable m_UpdateResults=new Runnable() {
        public void run() {
        	if (!m_PendingStillWorking)
        	{
        		m_PendingStillWorking=true;
            	// The menu callbacks only set this flag, and the next tick finishes the activity.
            	// Setting m_OptionMenuOpened before EndDialog keeps the block below from reopening
            	// the menu in the same run.
            	if (m_DismissOptionMenu)
            	{
            		//закрыть меню
                	m_DismissOptionMenu=false;
                	m_OptionMenuOpened=true;
            		EndDialog();
            	}
            	// The menu opens only once, on the first tick after 250 ms, because the flag is
            	// never reset during the activity's life.
            	if (!m_OptionMenuOpened)
            	{
            		// достигли видимости дисплея - открываем дочернее меню
                	m_OptionMenuOpened=true;
                	OptionMenu.this.openOptionsMenu();
            	}
        		m_PendingStillWorking=false;
        	}
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		m_PendingStillWorking=false;
		m_OptionMenuOpened=false;
		m_DismissOptionMenu=false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transmenu);
		// The result is OK however the screen closes, and Geometrica's onActivityResult does
		// nothing with it.
		setResult(RESULT_OK);
		try {
			//создаём хендлер (обработчик)
			m_UpdateHandler=new Handler();
			if (m_UpdateHandler!=null)
			{
				//создаём таймер
				m_UpdateTimer=new Timer();
				if (m_UpdateTimer!=null)
					m_UpdateTimer.schedule(new UpdateTimeTask(),250,250); //TODO: , константа из конфига!
			}
		} catch (Exception e)
		{
			
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater=getMenuInflater();
        
        inflater.inflate(R.menu.menu_bar_style,menu);
        
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Geometrica returns true here, so the menu is always shown.
    	return Geometrica.theApp.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Quit or About runs in Geometrica. After Quit, that activity finishes, and this one
    	// closes on the next tick.
    	boolean bvalue=Geometrica.theApp.onOptionsItemSelected(item);
    	// Устанавливаем флаг закрытия меню. Это нужно для корректной работы при
    	// закрытии меню выбором одного из пунктов меню.
    	m_DismissOptionMenu=true;
    	return bvalue;
    }
    
    @Override
    public void onOptionsMenuClosed(Menu menu)
    {
    	// Устанавливаем флаг закрытия меню. Это нужно для корректной работы при
    	// закрытии меню без выбора пункта.
    	m_DismissOptionMenu=true;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean bHandled=true;
        if (event==null) {
        	// A null event goes to the base class. Every non-null event reports handled, and
        	// ACTION_DOWN also closes the screen.
        	bHandled=super.onTouchEvent(event);
        } else {
	    	int Action=event.getAction();
	    	if (Action==MotionEvent.ACTION_DOWN)
	    	{
	    		EndDialog();
	    	}
        }
        return bHandled;
    }

	@Override
    public boolean onKeyDown(int keyCode,KeyEvent event)
    {
        boolean bHandled;
        
        if (keyCode==KeyEvent.KEYCODE_BACK)
        {
        	EndDialog();
        	bHandled=true;
        }
        else
        	bHandled=false;
        
        return bHandled;
    }
	
	protected void EndDialog()
	{
		// Cancelling first stops further ticks from posting after finish. onDestroy cancels again,
		// and Timer allows a repeated cancel.
		if (m_UpdateTimer!=null) m_UpdateTimer.cancel();
		finish();
	}

	@Override
	public void onDestroy()
	{
		if (m_UpdateTimer!=null) m_UpdateTimer.cancel();
		super.onDestroy();
	}
	
}
