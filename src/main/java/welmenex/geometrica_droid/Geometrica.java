/*
 * Hosts the main screen. It shows a loading dialog at start, routes the Back key and menu choices,
 * and offers static alert helpers that work through the activity kept in theApp. A Timer ticks on
 * its own thread, and each tick posts m_UpdateResults to a Handler made on the UI thread, so
 * HandlePendingCommand runs there. Exiting puts the playfield into its destroy state, waits 250 ms
 * and finishes the activity.
 */
package welmenex.geometrica_droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Timer;
import java.util.TimerTask;

public class Geometrica extends Activity {
    private boolean m_UseActionBar;

    private boolean m_ExitApplication; //флаг 'планируемого выхода'
    
	private Timer m_UpdateTimer; //таймер
	private Handler m_UpdateHandler; //обработчик сообщений
	private boolean m_PendingStillWorking; //флаг "ещё не готово"

	private ProgressDialog m_LoadingDlg; //диалог процесса загрузки
	private int m_LoadingDlgCnt; //счётчик закрытия диалога
	
    private int m_PendingCommand; //заказанная команда

	/**
	 * Set in onCreate and cleared in ExitInstance. OptionMenu and the ShowAlert helpers reach the
	 * running activity through this reference.
	 */
	static Geometrica theApp=null;

    //константы для команд
    public final class PendingCommands {
    	public static final int PENDING_CMD_OPEN_HISCORE=1;
    	public static final int PENDING_CMD_CLOSE_LOADING=2;
    }

    //удалённый запуск процедур обновления
    final Runnable m_UpdateResults=new Runnable() {
        public void run() {
        	// The runnable is reentrancy-guarded, and the timer thread reads the same flag to skip
        	// posting while a run is in progress.
        	if (!m_PendingStillWorking)
        	{
        		m_PendingStillWorking=true;
				
        		HandlePendingCommand();
				
				m_PendingStillWorking=false;
			}
		}
	};
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// From API 11 up, onCreateOptionsMenu inflates R.menu.menu and the Menu key starts
		// OptionMenu. Older versions inflate menu_bar_style instead.
		m_UseActionBar=Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_geometrica_main);

		theApp=this;
		
		//показать диалог загрузки
		m_LoadingDlgCnt=3;
    	// Together with the close command, the count of 3 makes HandlePendingCommand count 2, then
    	// 1, and dismiss the dialog on the third handled tick.
    	m_LoadingDlg=ProgressDialog.show(this,"",getString(R.string.StrAppLoading),true);
		SetPendingCommand(PendingCommands.PENDING_CMD_CLOSE_LOADING);
		
		// Because the Handler is created on the UI thread, runnables posted from the timer thread
		// run there.
		if (m_UpdateHandler==null)
		{
			//создаём хендлер (обработчик)
			m_UpdateHandler=new Handler();
			if (m_UpdateHandler!=null)
			{
				//создаём таймер
				m_UpdateTimer=new Timer();
				if (m_UpdateTimer!=null)
					m_UpdateTimer.schedule(new UpdateTimeTask(),500,250); //TODO: , константа из конфига!
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		if (m_UpdateTimer!=null) m_UpdateTimer.cancel();
		//стереть воспоминание о любом текущем состоянии
		PlayfieldView.Set_State(PlayfieldView.CoreState.STATE_DESTROY);
			try {
				//давать время обработчикам (например, остановке таймера)
				// на завершение предыдущей перерисовки
				Thread.sleep(250); //TODO:, константа из конфига!
			} catch (InterruptedException e) {	}
		super.onDestroy(); //потом переходим к собственно уничтожению
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (inflater!=null) inflater.inflate(m_UseActionBar?R.menu.menu:R.menu.menu_bar_style,menu);
        
        return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean bHandled=false;
        
        // Back is consumed and leaves the whole app. Every other key, including Menu after it
        // starts OptionMenu, returns false.
        if (keyCode==KeyEvent.KEYCODE_BACK) {
        	ExitInstance();
        	bHandled=true;
        	
        } else {
        	if (m_UseActionBar)
        	{
            	if (keyCode==KeyEvent.KEYCODE_MENU) {
                // OptionMenu opens an options menu over its own screen and forwards item handling
                // back to this activity through theApp.
                Intent serverIntentMenu=new Intent(this,OptionMenu.class);
                if (serverIntentMenu!=null) startActivityForResult(serverIntentMenu,0);
            	}
        	}
        }
        
        return bHandled;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bHandled=true;
    	
    	switch (item.getItemId()) {
    		// Quit and About also arrive here from OptionMenu, which passes its selected items
    		// through theApp.
    		case R.id.quit:
    			ExitInstance();
    			break;
    		case R.id.about:
    			ShowAboutInfo();
    			break;
            default:
            	bHandled=super.onOptionsItemSelected(item);
    	}
        return bHandled;
    }

    public void ShowAboutInfo()
    {
    	ShowAlert(R.string.StrAppAbout,R.string.StrAbout,R.drawable.icon);
    }

    private void ExitInstance()
    {
    			// The timer task stops posting once this is set, although the timer itself runs
    			// until onDestroy cancels it.
    			m_ExitApplication=true;
				//стереть воспоминание о любом текущем состоянии
    			PlayfieldView.Set_State(PlayfieldView.CoreState.STATE_DESTROY);
    			try {
    				//дать время обработчикам (например, остановке таймера)
    				// на завершение предыдущей перерисовки
    				Thread.sleep(250);  //TODO: , константа из конфига!
    			} catch (InterruptedException e) {	}
				theApp=null;
    			finish();
	}
    
	private void HandlePendingCommand()
	{
		// Only the close-loading command does any work. While the countdown is still above zero,
		// the early return keeps the command pending for the next tick. Any other value, or a
		// countdown already at zero, just resets m_PendingCommand to 0.
		switch (m_PendingCommand)
		{
			case PendingCommands.PENDING_CMD_CLOSE_LOADING:
				if (m_LoadingDlgCnt>0)
				{
					m_LoadingDlgCnt--;
					if (m_LoadingDlgCnt<=0)
					{
						if (m_LoadingDlg!=null) m_LoadingDlg.dismiss();
					}
					else {
						return;
					}
				}
		}
		m_PendingCommand=0;
	}
	
	public void SetPendingCommand(int CommandId)
	{
		// A new command replaces one not yet handled, since only one can be pending.
		m_PendingCommand=CommandId;
	}
	
	/*===========================================================================*
	 *									STATIC									*
	 *===========================================================================*/

	public static void ShowAlert(int TextResId,int IconResId)
	{
		// Every overload resolves strings and builds the dialog through theApp, so an activity
		// must have been created.
		ShowAlert(theApp.getString(TextResId),IconResId);
	}

	public static void ShowAlert(int TextResId,int CaptionResId,int IconResId)
	{
		ShowAlert(theApp.getString(TextResId),theApp.getString(CaptionResId),IconResId);
	}
	
	public static void ShowAlert(String NotifyText,int IconResId)
	{
		// When no caption is given, StrNotify is used.
		ShowAlert(NotifyText,theApp.getString(R.string.StrNotify),IconResId);
	}

	public static void ShowAlert(String NotifyText,String CaptionText,int IconResId)
	{
		// The empty OK listener is enough because pressing the button dismisses the dialog by
		// itself.
		new AlertDialog.Builder(theApp).setIcon(IconResId)
			.setMessage(NotifyText)
			.setTitle(CaptionText)
			.setPositiveButton(R.string.StrOK,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton)
				{}
			}).create().show();
	}

	
	class UpdateTimeTask extends TimerTask {
        public void run() {
        	// Runs on the timer thread and only posts, leaving the command handling to the UI
        	// thread.
        	if (!m_ExitApplication)
        		if (!m_PendingStillWorking) m_UpdateHandler.post(m_UpdateResults);
        }
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

	public void onActivityResult(int requestCode,int resultCode,Intent data) {
	
	}
}
