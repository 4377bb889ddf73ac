/*
 * Opens a payment dialog for one good as soon as it is constructed and turns the payment result
 * into messages on the caller's Handler. showTipDialog picks a pay code and prompt text from the
 * good id and hands them to EMPayManager.payCommon. The returned dialog's listener posts iWhat on
 * success and BTN_ENABLE after every result, while the cancel button posts BTN_ENABLE directly.
 */
package cn.solrelin.game.plumber.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import cn.solrelin.android.pay.common.EMPayManager;
import cn.solrelin.android.pay.common.OnPayFinishListener;
import cn.solrelin.game.plumber.PlumberApp;

/**
 * Shows the payment dialog for a good and reports the result to a handler.
 */
public class PayDialog {
	private static final int BTN_TAG_YES = 100;
	private static final int BTN_TAG_CANCEL = 101;
	/**
	 * Prompt text passed only for good id 9; every other id sends an empty message string.
	 */
	private static final String MESSAGE_FULL = "1.立即获得超过100多个关卡,让你一次玩个够。\n"
			+ "2.轻松愉快的音乐伴随其中。\n" + "3.精心设计的关卡挑战您的IQ程度。\n"
			+ "4.精美画面即可为您呈现。\n" + "\t(仅需4元即可畅玩如下内容)";
	/**
	 * Handler message sent after every payment result and when the cancel button is pressed,
	 * separate from the caller's own iWhat.
	 */
	public static final int BTN_ENABLE = 6666666;
	public static final int MAX_LEVEL = 6;
	private Context mContext;
	private Handler mHandler;
	private int iWhat;
	private int iPic;
	private int iArrId;
	private int iArrPrice;
	private int iIndex;
	private PlumberApp app;

	/**
	 * Construct method
	 * 
	 * @param context
	 *            The context use to create dialog
	 * @param handler
	 *            A handler that receives a message when the payment finishes
	 * @param what
	 *            A message tag
	 * @param iPic
	 *            A resource id indicate the dialog top picture
	 * @param iArrId
	 *            The good's id
	 * @param iArrPrice
	 *            The good's price
	 */
	public PayDialog(Context context, Handler handler, int what, int iPic,
			int iArrId, int iArrPrice) {
		mContext = context;
		mHandler = handler;
		iWhat = what;
		this.iPic = iPic;
		this.iArrId = iArrId;
		this.iArrPrice = iArrPrice;
		app = ((PlumberApp) mContext.getApplicationContext());
		// The dialog is shown from the constructor, so creating a PayDialog is what opens it.
		showTipDialog();
	}

	/**
	 * Display the default dialog.
	 */
	public void showTipDialog() {
		String payCode = "";
		String sMsg = "";
		// Id 9 is rewritten to a per-scene id from app.iCurScene; for example, scene 3 gives 16009
		// with pay code "0001", while a scene outside 1 to 6 leaves the id at 9. Because iArrId is
		// overwritten, a later call sees the new id and takes none of these branches.
		if (iArrId == 9) {
			payCode = "0001";
			sMsg = MESSAGE_FULL;
			switch (app.iCurScene) {
			case 1:
				iArrId = 16007;
				break;
			case 2:
				iArrId = 16008;
				break;
			case 3:
				iArrId = 16009;
				break;
			case 4:
				iArrId = 16010;
				break;
			case 5:
				iArrId = 16011;
				break;
			case 6:
				iArrId = 16012;
				break;
			}
		} else if (iArrId == 16001) {
			payCode = "0008";
		} else if (iArrId == 16002) {
			payCode = "0009";
		} else if (iArrId == 16003) {
			payCode = "0010";
		} else if (iArrId == 16004) {
			payCode = "0011";

		} else if (iArrId == 16005) {
			payCode = "0012";
		} else if (iArrId == 16006) {
			payCode = "0013";
		}
		final cn.solrelin.android.pay.util.PayDialog dialog = EMPayManager.payCommon(mContext,
				iArrId, iArrPrice, payCode, iPic, sMsg, "激活游戏",
				"付费失败", "charges", true,
				new OnPayFinishListener() {

					@Override
					public void onPayFinish(int status) {
						System.out.println("i am onPayFinish method");
						if (status == 1) {
							// Ids above 16006, such as those from the id-9 rewrite, unlock through
							// setOpen and a bare iWhat message; lower ids travel in arg1 so the
							// handler can tell which good was bought.
							if (iArrId > 16006) {
								((PlumberApp) mContext
										.getApplicationContext()).setOpen();
								mHandler.sendEmptyMessage(iWhat);
							} else {
								Message msg = mHandler.obtainMessage();
								msg.arg1 = iArrId;
								msg.what = iWhat;
								mHandler.sendMessage(msg);
							}
							Log.v("qq", "success...");
							System.out.println("i am PAY_STATE_SUCCESS");

						} else if (status == 2) {
							System.out.println("i am PAY_STATE_CANCEL");
						} else if (status == 3) {
							System.out.println("i am PAY_STATE_ERROR");
						} else if (status == 0) {
							System.out.println("i am PAY_STATE_FAILED");
						} else if (status == 4) {
							System.out.println("i am PAY_STATE_PASS");
						}
						// Runs for every status, success or not, 500 ms after the result.
						mHandler.sendEmptyMessageDelayed(BTN_ENABLE, 500);
					}
				});

		if (null != dialog && !dialog.isShowing()) {
			dialog.show();
		}

		if (dialog != null && dialog.isShowing()) {
			// Replaces the cancel button's click handling once the dialog is showing, so
			// cancelling closes the dialog and sends BTN_ENABLE immediately.
			dialog.btnNo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.cancel();
					mHandler.sendEmptyMessage(BTN_ENABLE);
				}
			});
		}
	}
}
