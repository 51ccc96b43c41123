/*
 * Holds the recharge screen and switches it between four states: card input, progress, error with
 * retry, and success with back. Button presses are routed to RechargeManager. It sends the card
 * and later calls showError or showSuccess from the request thread. Retry returns to input, exit
 * ends the app through manager.cancel, and back lets the listener dismiss the form.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class RechargeForm extends Form implements CommandListener {
	
	protected TextField cardField;

	// 提交
	protected Command rechargeCommand;

	// 重试
	protected Command retryCommand;
	
	// 退出
	protected Command exitCommand;
	
	// 返回
	protected Command backCommand;
	       
	protected RechargeManager manager;

	protected ChoiceGroup networkChoice;
    protected String[] networkOptions=new String[]{"CMWAP代理","CMWAP直连"};
    
	// 状态消息
	StringItem statusItem;

	public RechargeForm(String cardNumber, RechargeManager manager) {
		super("手机游戏冲值");

		this.manager = manager;
		// 初始化
		this.statusItem = new StringItem("", "");

		// 提供输入冲值卡号的输入界面
		this.cardField = new TextField("用户您好！请输入12位冲值卡号冲值成为正式版，星河游戏：",
				cardNumber, 32, TextField.NUMERIC);
		this.networkChoice =new ChoiceGroup("请选择您的联网方式：", Choice.EXCLUSIVE, 
				this.networkOptions, null);
		// The preselected option mirrors manager.networkMode, so 0 selects the proxy entry and 1
		// the direct one; RequestThread reads the same field.
		this.networkChoice.setSelectedIndex(manager.networkMode, true);

		// 提供提交按钮和重试按钮,分别关联相应的命令监听器
		this.retryCommand = new Command("重试", Command.OK, 2); // 状态不好
		this.rechargeCommand = new Command("冲值", Command.OK, 1);
		this.exitCommand = new Command("退出", Command.EXIT, 2); // 退出
		this.backCommand = new Command("返回", Command.OK, 3); // 返回

		showInputForm();
		// 初始化命令行监听器
		this.setCommandListener(this);
	}
	

	// 根据提交的命令作出相应的处理
	public void commandAction(Command command, 
			Displayable screen) {

		// 冲值卡号
		String cardNumber;

		if (command == this.rechargeCommand) {

			cardNumber = this.cardField.getString().trim();
			// The network choice is stored before the empty check, so it is kept even when the
			// card field is blank and nothing is sent.
			manager.networkMode = (byte)this.networkChoice.getSelectedIndex();

			if (cardNumber == null || cardNumber.length() == 0) {
				return;
			}
			// 提交冲值卡号
			manager.submitCard(cardNumber);
		} else if (command == this.retryCommand) {

			showInputForm();

		} else if (command == this.exitCommand) {
			manager.cancel();

		} else if (command == this.backCommand) {

			manager.onBack(this);

		}
	}
	
	/**
	 * 显示输入界面
	 */
	public void showInputForm() {
		
		for (int i = 0, count = this.size(); i < count; i++)
			this.delete(i);

		// Coming back from an error screen, the retry button is swapped for the submit and exit
		// buttons.
		this.removeCommand(this.retryCommand);
		this.append(this.cardField);
		this.append(this.networkChoice);
		this.addCommand(this.rechargeCommand);
		this.addCommand(this.exitCommand);
	}
	
	/**
	 * 显示进度界面
	 */
	public void showProgress() {

		this.deleteAll();

		// Submit and exit are removed so no second request can start while one is pending. The
		// screen then has no commands until showError or showSuccess adds one.
		this.removeCommand(this.rechargeCommand);
		this.removeCommand(this.exitCommand);
		this.statusItem.setLabel("游戏冲值中...");
		this.statusItem
				.setText("\n正在核对冲值卡号...\n请等待返回信息。整个冲值过程一般在1分钟内完成。");
		this.append(this.statusItem);

	}

	/**
	 * 显示失败提示信息，以及重试按钮。
	 */
	public void showError(String label, String message) {

		this.deleteAll();

		this.statusItem.setLabel(label);
		this.statusItem.setText(message);
		this.append(this.statusItem);
		// Retry is the only command added here, and it leads back to showInputForm.
		this.addCommand(this.retryCommand);
	}
	
	/**
	 * 显示成功提示信息，以及返回按钮。
	 */
	public void showSuccess() {

		this.deleteAll();

		this.statusItem.setLabel("冲值成功");
		this.statusItem.setText("\n您已经是正式版用户，感谢您的使用！" +
				"更多精彩游戏介绍和试玩，尽在：" +
				"\n手机网站：wap.gamestudio.example"
				+ "\nWEB网站：gamestudio.example");
		this.append(this.statusItem);
		this.addCommand(this.backCommand);
	}
}
