/*
 * Keeps the game's recharge state in a record store and decides on each launch whether to show the
 * recharge form. The private constructor loads or creates the record, counts the launch and starts
 * a timer thread (run) that later shows RechargeForm. The form calls submitCard, which starts a
 * RequestThread; that thread calls back handleResponse or showNetworkError, which update the form
 * and rewrite the record on change. Status 2 means activated, while 3 and 4 are 0 and 1 raised
 * once the attempt limit is reached.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

public class RechargeManager implements Runnable {

	/**
	 * A value of 0 sends the request through defaultHost, and any other value goes straight to
	 * gateway; it is set from the form's network choice.
	 */
	public byte networkMode;

	String gateway;
	String basePath;
	static final String defaultHost = "http://10.0.0.172:80";
	
	
	private final int bufferSize = 5 * 1024 * 2;

	private RechargeListener listener;
	private static RechargeManager instance;

	// display of the application
	Display display;
	// 提交前的屏幕
	Displayable previousScreen;
	// 冲值表单
	RechargeForm form;

	// 验证失败的重试次数
	private int retryCount;

	// record store name
	private String storeName;

	/** 应用Id */
	private String appId;

	private int recordId;

	// 用户ID
		private String userId = "";

	private String cardNumber = "";

	// 上次提交的客户端版本
	private String clientVersion = "";

	// 最后提交时间
	private String lastRequestTime = "";
	
	// 上次验证的Partner名称
	private String partnerId = "";
	
	// 当前状态
	private byte status = 0;

	// 尝试次数
	private int attempts = 0;

	// wait times, when that size is larger than max, show form
	private int waitTicks = 0;

	// 最大等待次数
	private int maxWaitTicks = 2;

	// 最大尝试次数
	private int maxAttempts = 3;

	// whether this object is running
	public boolean running = true;

	public static RechargeManager getInstance(
			RechargeListener listener, Display display, String appId, 
			String storeName, int recordId, 
			int maxWaitTicks, 
			int maxAttempts, String gateway, 
			String basePath) {

		// Only the first call builds the manager and runs the start-up checks; later calls return
		// the same object and ignore their arguments.
		if (instance == null) {
			instance = new RechargeManager(listener, display, appId, storeName, recordId, maxWaitTicks, maxAttempts, gateway, basePath);
		} 
		return instance;
	}
	
	/**
	 * 判断当前客户端是否已经激活，并且在首页显示提交注册信息的界面(仅激活一次)。
	 */
	private RechargeManager(RechargeListener listener, Display display,
			String appId, String storeName, int recordId, int maxWaitTicks,
			int maxAttempts, String gateway, String basePath) {
		
		retryCount = 0;

		// 保存参数
		this.listener = listener;
		this.display = display;
		this.appId = appId;
		this.storeName = storeName;
		this.recordId = recordId;
		this.maxWaitTicks = maxWaitTicks;
		this.maxAttempts = maxAttempts;
		this.networkMode = 0;
		this.gateway = gateway;
		this.basePath = basePath;
		
		// 初始化状态
		
		this.userId = "";
		this.cardNumber = "";
		this.clientVersion = "";
		this.lastRequestTime = "";
		this.partnerId = "";
		this.status = 0;
		
		// 0. 打开记录存储
		RecordStore rs = openStore(this.storeName);
		// 1. 读取记录
		byte[] data = readRecord(rs, recordId);
		//   如果存储器中不存在对应的记录，则保存默认记录。
		if (data == null) {
			// With no stored record, the defaults set above are written so later launches find a
			// record to count attempts in.
			writeRecord(rs, recordId, serialize());
		} else {
			deserialize(data);
		}
		// 2. 根据注册状态进行相应的处理
		//   如果激活成功，马上发送激活通知消息，否则决策设置激活界面等待时间
		if (this.status == 2) {
			listener.onActivated(instance);
		} else {
			// Below the limit a launch only increments attempts and the timer keeps waiting. At
			// the limit a status under 2 is raised by 3, and waitTicks is set to its maximum so
			// run shows the form on its first tick. Example with maxAttempts 2: launch one makes
			// attempts 1, launch two makes it 2, and launch three turns status 0 into 3 and shows
			// the form at once.
			if (this.attempts < maxAttempts) {
				this.attempts++;
			} else {
				if (this.status < 2) {
					this.status = (byte) (this.status + 3);
				}
				this.waitTicks = this.maxWaitTicks;
			}
			writeRecord(rs, recordId, serialize());
			Thread d = new Thread(this);
			d.start();
		}

		// 3. 关闭记录存储
		closeStore(rs);
	}
	
	/**
	 * 得到注册状态
	 *
	 * @return byte
	 */
	public byte getStatus() {
		return this.status;
	}
	
	/**
	 * 客户端数据序列化
	 * 
	 * @return byte[]
	 */
	private byte[] serialize() {

		// Record layout: int attempts, then UTF strings appId, userId, cardNumber, clientVersion,
		// lastRequestTime and partnerId, then a status byte. deserialize reads in this same order,
		// and any write error yields null.
		byte[] instanceData = (byte[])null;
		ByteArrayOutputStream bas = null;
		DataOutputStream dos = null;

		// 创建必要的对象，防止多处声明变量。
		try {
			bas = new ByteArrayOutputStream();
			dos = new DataOutputStream(bas);

			// 依次写对象
			dos.writeInt(this.attempts);
			dos.writeUTF(this.appId);	
			dos.writeUTF(this.userId);
			dos.writeUTF(this.cardNumber);
			dos.writeUTF(this.clientVersion);
			dos.writeUTF(this.lastRequestTime);
			dos.writeUTF(this.partnerId);
			dos.writeByte(this.status);

			instanceData = bas.toByteArray();

		} catch (Exception ex) {

			instanceData = (byte[])null;

		} finally {

			// 关闭相关流
			if (bas == null) {
				try {
					bas.close();
				} catch (Exception ex) {

				}
			}

			if (dos == null) {
				try {
					dos.close();
				} catch (Exception ex) {

				}
			}
		}

		return instanceData;
	}
	
	/**
	 * 客户端数据反序列化
	 */
	private void deserialize(byte[] buffer) {
		
		ByteArrayInputStream bas = null;
		DataInputStream dis = null;

		try {

			// 创建相关对象
			bas = new ByteArrayInputStream(buffer);
			dis = new DataInputStream(bas);

			// 依次读取对象
			this.attempts = dis.readInt();
			// 应用Id不一致时，要初始化记录的冲值状态。
			String tmp = dis.readUTF();
			this.userId = dis.readUTF();
			this.cardNumber = dis.readUTF();
			this.clientVersion = dis.readUTF();
			this.lastRequestTime = dis.readUTF();
			this.partnerId = dis.readUTF();		
			this.status = dis.readByte();
			
			// A record saved under another appId is treated as new: attempts, ids, version, time,
			// partner and status are reset, while the stored card number is kept.
			if(!tmp.equals(this.appId)){				
				this.attempts = 0;
				this.userId = "";
				this.clientVersion = "";
				this.lastRequestTime = "";
				this.partnerId = "";		
				this.status = 0;			
			}
	
		} catch (Exception ex) {
			// 不进行任何操作。

		} finally {

			// 关闭相关的输入流

			if (dis == null) {
				try {
					dis.close();
				} catch (Exception ex) {

				}
			}

			if (bas == null) {
				try {
					bas.close();
				} catch (Exception ex) {

				}
			}
		}
	}
	
	/**
	 * 打开存储器
	 */
	private RecordStore openStore(String name) {

		RecordStore result = null;

		try {
			result = RecordStore.openRecordStore(name, false);
		} catch (Exception ex0) {

		}

		if (result == null)
			try {
				result = RecordStore.openRecordStore(name, true);
			} catch (Exception ex1) {

			}

		return result;
	}
	
	/** 关闭记录存储*/
	private void closeStore(RecordStore rs) {

		try {

			rs.closeRecordStore();
			System.gc();

		} catch (Exception ex) {

		}
	}
	
	/** 写记录*/
	private void writeRecord(RecordStore rs, int recordId,
			byte[] instance) {

		if (rs == null) {
			return;
		}
		try {
			int size = rs.getNumRecords();

			// When the store has fewer records than recordId, blank records are added first so the
			// data lands on id recordId. With an empty store and recordId 3, two blanks are added
			// and the data becomes record 3.
			if (size < recordId) {			
				for (int i = size; i < recordId - 1; i++) {
					rs.addRecord(null, 0, 0);
				}
				rs.addRecord(instance, 0, instance.length);

			} else {
				rs.setRecord(recordId, instance, 0, instance.length);
			}
			
		} catch (Exception ex) {

		}
	}
	
	/** 读记录*/
	private byte[] readRecord(RecordStore rs, int recordId) {
		try {
			return rs.getRecord(recordId);

		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * 计时线程
	 */
	public void run() {
		while (running) {
			try {
				// Each pass adds one tick. Past maxWaitTicks, the current screen is remembered for
				// dismissForm, the form is shown and the loop ends. Otherwise the thread sleeps,
				// and an interrupt just leads to the next tick.
				this.waitTicks++;
				if (this.waitTicks > this.maxWaitTicks) {
					// 当前界面，即提交前的界面
					previousScreen = display.getCurrent();
					form = new RechargeForm(this.cardNumber, this);
					// 设置当前显示
					display.setCurrent(form);
					// 停止计时
					running = false;
				} else {
					// 等待规定时间
					Thread.sleep(99999999L);
				}
			} catch (Exception e) {
				// 不进行任何操作
			}
		}
	}
	
	/**
	 * 提示网络出错
	 */
	void showNetworkError(int responseCode, String responseMessage) {
		
		// The response code and message are not shown; every network failure gets the same advice
		// to switch the connection mode.
		form.showError("联网出错：", 
				"请改变联网方式再试..." +
				"\n请确定:手机可以正常联网使用。" +		
				"如果仍有问题，请联系我们:"+
				"\n电话：000-12345678 " +
			    "\nemail：service@gamestudio.example");
	}
	
	/**
	 * 处理网络返回数据
	 */
	void handleResponse(byte[] buffer) {
		
		int status = 0;

		// 将buffer转化为字符串
		String response, line;
		String[] vals = new String[4];
		// vals starts as the current userId, clientVersion, partnerId and status, so any line the
		// response lacks leaves that field unchanged.
		vals[0] = this.userId;
		vals[1] = this.clientVersion;
		vals[2] = this.partnerId;
		vals[3] = this.status + "";
		int index0 = 0, index1 = 0, i = 0;

		try {
			response = new String(buffer, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			response = "0\n\n\n\n\n\n\n";
		}

		// 解析返回的文本
		// 第一行为结果，其后依次为：用户ID、版本号、partner名、状态
		index0 = response.indexOf('\n', index0);

		// 检测行非空
		if (index0 != -1) {
			line = response.substring(index1, index0);
			line = line.trim();

			// 判断结果是否正常
			if (line.equals("1")) { // 正常
				// 跳过第一行，并开始解释行
				index0 = 1 + index0;

				while (index0 != -1) {
					// 去第二个行的标识符
					index1 = response.indexOf('\n', index0);
					// 检测是否正常，如果没有找到结束符，或超过
					if (index1 == -1 || i >= 4) {
						break;
					}
					// 取得字段
					line = response.substring(index0, index1);
					// 修改相关变量
					vals[i++] = line;
					// 更改循环变量
					index0 = index1 + 1;
				}
			} else {// 非正常
				form.showError("冲值卡号错误：", 
						"冲值卡号无效，请更换冲值卡号后再试。" +
						"如果仍有问题，请联系我们:"+
						"\n电话：000-12345678 " +
						"\nemail：service@gamestudio.example。");
			}
		} else { // 字符串不完整

			form.showError("数据异常：", 
					"返回的数据格式异常，" +					
					"可能是因为网络不稳定，请稍候再试。" +
					"如果仍有问题，请联系我们:"+
					"\n电话：000-12345678 "+
				    "\nemail：service@gamestudio.example"+
					"\n\"" + 
					response +	"\"");
		}

		// 取出userID，clientVersion，并存于相关域中。
		boolean changed = false;

		if ((vals[0] != null) && (vals[0].length() != 0)
				&& (!this.userId.equals(vals[0]))) {
			changed = true;
			this.userId = vals[0];
		}

		if ((vals[1] != null) && (vals[1].length() != 0)
				&& (!this.clientVersion.equals(vals[1]))) {
			changed = true;
			this.clientVersion = vals[1];
		}

		if ((vals[2] != null) && (vals[2].length() != 0)
				&& (!this.partnerId.equals(vals[2]))) {
			changed = true;
			this.partnerId = vals[2];
		}

		// 最后，将状态域值赋化。
		if ((vals[3] != null) && (vals[3].length() != 0)) {
			byte oldStatus = this.status;
			try {
				// A status line that is not a byte number counts as 1.
				status = Byte.parseByte(vals[3]);
			} catch (Exception ex) {
				status = 1;
			}

			if (this.status != status) {
				changed = true;
				this.status = (byte) status;
			}
		}

		// Nothing is saved or shown unless some field differs from its stored value, so a repeated
		// answer leaves the form as it was.
		if (changed) {

			byte[] data = serialize();

			// 保存到存储器中
			RecordStore rs = openStore(this.storeName);
			writeRecord(rs, this.recordId, data);
			closeStore(rs);

			// 最后，通知客户端
			switch (this.status) {
			case 1:
			case 4:
				// retryCount is tested before it grows. The first three times status 1 or 4 comes
				// back, the card is sent again; the fourth time shows the error.
				if (retryCount++ > 2){
					form.showError("验证异常：", 
							"验证注册时出现异常，" +
							"\n可能是因为网络不稳定，请稍候再试。"+
							"\n如果仍有问题，请联系我们:"+
							"\n电话：000-12345678 " +
							"\nemail：service@gamestudio.example。");
				} else
					submitCard(this.cardNumber);
				break;
				
			case 2:
				form.showSuccess();
				break;
			}
		}
	
	}
	
	public void onBack(RechargeForm rf) {
		// Hands the listener this manager so it can dismiss the form and restore the earlier
		// screen.
		listener.onActivated(this);
	}
	

	/**
	 * 提交冲值卡号
	 * @param cardNumber 冲值卡号
	 */
	public void submitCard(String cardNumber) {
		
			this.cardNumber = cardNumber;

			// 组合查询参数
			StringBuffer query = new StringBuffer();
			// RequestThread appends this query to basePath. Values go in as they are, in the order
			// user, card, app, version, partner, status.
			query.append("?i=").append(userId);
			query.append("&c=").append(this.cardNumber);
			query.append("&g=").append(this.appId);
			query.append("&v=").append(this.clientVersion);
			query.append("&p=").append(this.partnerId);
			query.append("&s=").append(this.status);			
			lastRequestTime = Calendar.getInstance().getTime().toString();
				
			// 显示激活信息
			form.showProgress();

			// 提交查询
			String url = query.toString();
			RequestThread ct = new RequestThread(this, url);
			ct.start();
	}
	/**
	 * 隐藏Form
	 */
	public void dismissForm() {
		if (form != null) {
			// 恢复当前显示
			if (form.isShown() || previousScreen != null)
				display.setCurrent(previousScreen);
			form = null;
		}
	}
	
	/**
	 * 取消提交
	 */
	public void cancel() {
		// Dropping the form first leaves nothing for the listener's finishApp, by way of
		// onActivated and dismissForm, to restore before the app ends.
		form = null;
		System.gc();
		listener.finishApp();
		
	}
}
