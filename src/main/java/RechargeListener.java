/**
* Interface for notifying the application when the user has completed the 
* recharge process.
* 
*/

public interface RechargeListener {

      /**
      * On activated
      * @param command the recharge manager, the reference of controller.
      *     It can be null.
      */

	  public void onActivated(RechargeManager command);
	  public void finishApp();
}
