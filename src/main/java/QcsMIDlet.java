/*
 * Sets the game canvas as the first screen and starts its thread, then creates the recharge
 * manager, which may later put its own form on the display. As that manager's listener, this class
 * hides the form through onActivated and ends the MIDlet through finishApp, exitApp or quit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class QcsMIDlet extends MIDlet implements RechargeListener {

	private QcsGameCanvas canvas;
	private RechargeManager rechargeManager = null;
	
	public QcsMIDlet() {
		
		// 创建canvas
		canvas = new QcsGameCanvas(this);
		
		// 设置当前界面
		Display.getDisplay(this).setCurrent(canvas);
		
		// 启动刷新线程
		canvas.startThread();
		
		// 启动注册线程
		rechargeManager = RechargeManager.getInstance(
				this, 
				Display.getDisplay(this), 
				"YOUR_APP_ID", 
				"Read", 
				1, 
				240, 
				2, 
				"www.gamestudio.example", 
				"/reg.asp");
		
	}

	public void pauseApp() {

	}

	public void startApp() {

	}

	public void exitApp() {
		
		// 停止声音播放
		canvas.stopSounds();
		
		Display.getDisplay(this).setCurrent(null);
		
		destroyApp(true);
	}
	

	public void finishApp() {
		
		try {
	     	
	     	// 结束缴费流程
			onActivated(rechargeManager);
       
			destroyApp(false);
			notifyDestroyed();
	         
		} catch (Exception e) {// 不进行任何操作
			
		}
	}
	
	/*----------------------------缴费界面相关函数-----------------------*/
	/**
	* 当缴费成功或者不需要缴费时，结束缴费流程
	*/
	public synchronized void onActivated(RechargeManager command) {
		
		if (command != null) {
			command.dismissForm();
			command = null;
			System.gc();
		}
	}
	

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
		
	}
	
	public void quit(){
		destroyApp(false);
	    notifyDestroyed();
	}
}
