/*
 * Hosts the Unity player inside a NativeActivity and links it to the GameInterface billing SDK, an
 * analytics agent and an external controller service. onCreate initializes billing, loads the
 * product table from the payconfig.xml asset, starts analytics and the controller service, and
 * then builds the UnityPlayer view. The lifecycle and input overrides forward each call to the
 * player and, where present, the controller service. Unity calls Purchase, which maps a product id
 * to its billing code through mProductList and reports the result to Unity's StoreEventHandler
 * object. Music state and exit choices reach Unity's HeGame object as MyHandler messages.
 */
package com.brisato.avenger2.yidong;

import android.annotation.SuppressLint;
import android.app.NativeActivity;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.cmgame.billing.api.GameInterface;

import com.brisato.lib.controller.Controller;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.controller.ControllerServiceException;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UnityPlayerNativeActivity extends NativeActivity {
	/**
	 * Allows one purchase at a time: Purchase clears it, and it is set again by the billing
	 * callback or when no product code matches.
	 */
	private boolean isPayFinished = true;

	/**
	 * Products in file order; their positions give the analytics event numbers in Purchase.
	 * Becomes null if parsing fails.
	 */
	private List<PayConfig> mProductList = new ArrayList<PayConfig>();

	/**
	 * Static so the static MyHandler can read it without an activity reference.
	 */
	private static boolean isMusicEnabled; // 声音开启或者关闭

	/**
	 * Message codes for MyHandler; each maps to one call on Unity's HeGame object.
	 */
	private static final int MSG_IS_MUSIC_ENABLED = 0x01;
	private static final int MSG_GAME_EXIT_YES = 0x02;
	private static final int MSG_GAME_EXIT_NO = 0x03;

	private Handler mHandler;

	protected UnityPlayer mUnityPlayer; // don't change the name of this
										// variable; referenced from native code

	private ControllerService mControllerService;

	// Setup activity layout
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must be requested before any content is set, or the window rejects the feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Undoes the surface takeover that NativeActivity's onCreate sets up, so the UnityPlayer
		// view added below can draw to the window.
		getWindow().takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		getWindow().setFormat(PixelFormat.RGB_565);

		mHandler = new MyHandler(this);

		// 移动短代
		GameInterface.initializeApp(this);
		isMusicEnabled = GameInterface.isMusicEnabled();
		// The message is queued, so it is handled only after onCreate returns, when the player
		// exists.
		mHandler.sendEmptyMessage(MSG_IS_MUSIC_ENABLED);
		mProductList = getPayConfigList("payconfig.xml");

		// 友盟统计初始化
		UMGameAgent.init(this);

		// controller service
		this.initControllerService();

		mUnityPlayer = new UnityPlayer(this);
		// Fullscreen unless the player settings store hide_status_bar as false; a missing key
		// counts as true.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
	}

	/**
	 * 初始化Controller Service
	 */
	private void initControllerService() {
		// Registers only if the service exists and is not yet enabled. A registration failure is
		// logged, and the activity goes on without registration.
		mControllerService = Controller.getControllerService(this);
		if (mControllerService != null) {
			if (!mControllerService.isServiceEnable()) {
				try {
					mControllerService.register();
				} catch (ControllerServiceException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 供unity调用的购买接口
	public void Purchase(final String goodId) {
		// Runs on the UI thread so one thread checks and sets isPayFinished. A call made while a
		// purchase is pending is dropped.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isPayFinished) {
					isPayFinished = false;
					// Event numbers are one-based and padded to two digits: index 0 gives pay_01,
					// index 9 gives pay_10, and an unknown id (index -1) gives pay_00.
					int i = getIndex(goodId) + 1;
					if (i < 10) {
						MobclickAgent.onEvent(UnityPlayerNativeActivity.this, "pay_0" + i);
					} else {
						MobclickAgent.onEvent(UnityPlayerNativeActivity.this, "pay_" + i);
					}
					startPay(goodId);
				}
			}
		});
	}

	/**
	 * Linear search by product id that returns -1 when nothing matches.
	 */
	private int getIndex(String goodId) {
		int i = -1;
		for (int j = 0; j < mProductList.size(); j++) {
			if (goodId.equals(mProductList.get(j).getProductId())) {
				i = j;
				break;
			}
		}
		return i;
	}

	/**
	 * 开启短代支付 修改productCode 开启计费
	 * 
	 * @param goodId
	 */
	private void startPay(final String goodId) {
		// Stays null when goodId is not in the table, which leads to the else branch.
		String productCode = null;
		for (int i = 0; i < mProductList.size(); i++) {
			PayConfig config = mProductList.get(i);

			if (goodId.equals(config.getProductId())) {
				productCode = config.getProductCode();
				break;
			}
		}
		if (productCode != null) {
			GameInterface.doBilling(UnityPlayerNativeActivity.this, true, true, productCode, null, new GameInterface.IPayCallback() {

				public void onResult(int resultCode, String billingIndex, Object obj) {
					// Reset first, so every result code, including the unhandled ones, allows the
					// next purchase.
					isPayFinished = true;
					switch (resultCode) {
					case 1: // 成功
						// Only success sends the product id back. Codes 2 and 3 both report
						// failure with an empty argument, and other codes send nothing.
						UnityPlayer.UnitySendMessage("StoreEventHandler", "PurchaseSuccessHandler", goodId);
						break;
					case 2: // 失败
						UnityPlayer.UnitySendMessage("StoreEventHandler", "PurchaseFailHandler", "");
						break;
					case 3:
						UnityPlayer.UnitySendMessage("StoreEventHandler", "PurchaseFailHandler", "");
						break;
					default:
						break;
					}
				}
			});
		} else {
			// 未找到对应商品，不会有回调，需恢复支付状态
			isPayFinished = true;
		}
	}

	/**
	 * Expects a root element whose cmgame children hold product elements. Each product gives its
	 * name, code and integer amount from attributes and its id from its first child's text.
	 * Returns null if the asset cannot be opened or any step throws, for example on a non-numeric
	 * amount.
	 */
	private List<PayConfig> getPayConfigList(String fileName) {
		AssetManager am = getAssets();
		List<PayConfig> list = new ArrayList<PayConfig>();
		try {
			InputStream is = am.open(fileName);
			if (is == null)
				return null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element element = document.getDocumentElement();
			NodeList nodelist = element.getChildNodes();
			if (nodelist == null) {
				return null;
			}
			for (int i = 0; i < nodelist.getLength(); i++) {
				// Only direct children of the root are scanned, so product elements nested
				// anywhere else are ignored.
				if ("cmgame".equals(nodelist.item(i).getNodeName())) {
					Element ele = (Element) nodelist.item(i);
					NodeList nl = ele.getChildNodes();
					for (int j = 0; j < nl.getLength(); j++) {
						if (Node.ELEMENT_NODE == nl.item(j).getNodeType()) {
							if ("product".equals(nl.item(j).getNodeName())) {
								PayConfig payConfig = new PayConfig();
								Element e = (Element) nl.item(j);
								payConfig.setProductName(e.getAttribute("productname"));
								payConfig.setProductCode(e.getAttribute("productcode"));
								// The id is the first child's value, so the id text must sit
								// directly inside product, ahead of any element or comment.
								payConfig.setProductId(e.getFirstChild().getNodeValue());
								payConfig.setPrice(Integer.parseInt(e.getAttribute("amount")));
								list.add(payConfig);
							}
						}
					}
				}
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Holds one product row. Billing reads only productId and productCode.
	 */
	class PayConfig {
		private String productName;
		private String productId;
		private String productCode;
		private int price;

		public PayConfig() {

		}

		public int getPrice() {
			return price;
		}

		public void setPrice(int price) {
			this.price = price;
		}

		public String getProductName() {
			return productName;
		}

		public void setProductName(String productName) {
			this.productName = productName;
		}

		public String getProductId() {
			return productId;
		}

		public void setProductId(String productId) {
			this.productId = productId;
		}

		public String getProductCode() {
			return productCode;
		}

		public void setProductCode(String productCode) {
			this.productCode = productCode;
		}

		@Override
		public String toString() {
			return "PayConfig [price=" + price + ", productName=" + productName + ", productId=" + productId + ", productCode=" + productCode + "]";
		}
	}

	/**
	 * Shows the SDK's exit dialog. Both answers are posted to mHandler, so the message to Unity
	 * goes out on the main thread, where the handler was created.
	 */
	public void exit() {
		GameInterface.exit(this, new GameInterface.GameExitCallback() {
			public void onConfirmExit() {
				mHandler.sendEmptyMessage(MSG_GAME_EXIT_YES);
			}

			public void onCancelExit() {
				mHandler.sendEmptyMessage(MSG_GAME_EXIT_NO);
			}
		});
	}

	// Quit Unity
	@Override
	protected void onDestroy() {
		// The player quits before the activity's own teardown. The service field is cleared
		// afterwards, so later null checks skip it.
		mUnityPlayer.quit();
		super.onDestroy();
		if (mControllerService != null) {
			mControllerService.unregister();
			mControllerService = null;
		}
	}

	// Pause Unity
	@Override
	protected void onPause() {
		// Each pause or resume reaches the player, then the controller service if present, then
		// the analytics agent.
		super.onPause();
		mUnityPlayer.pause();
		if (mControllerService != null) {
			mControllerService.onPause();
		}
		UMGameAgent.onPause(this);
	}

	// Resume Unity
	@Override
	protected void onResume() {
		super.onResume();
		mUnityPlayer.resume();
		if (mControllerService != null) {
			mControllerService.onResume();
		}
		UMGameAgent.onResume(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The controller service gets the first claim on every key event. An event it consumes
		// never reaches Unity.
		if (mControllerService != null) {
			if (mControllerService.handleExternalInput(event)) {
				return true;
			}
		}

		// ACTION_MULTIPLE events are injected directly because the onKeyDown and onKeyUp overrides
		// only see down and up actions. All other events go through super, which calls those
		// overrides.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
			return mUnityPlayer.injectEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		// Gives joystick and other generic motion the same first-claim rule as key events.
		if (mControllerService != null) {
			if (mControllerService.handleExternalInput(event)) {
				return true;
			}
		}
		return super.dispatchGenericMotionEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Each event that reaches these handlers goes to Unity, whose return value decides whether
		// it counts as consumed.
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	/**
	 * Holds the activity weakly, so queued messages do not keep a destroyed activity alive.
	 * Messages that arrive after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<UnityPlayerNativeActivity> mActivity;

		public MyHandler(UnityPlayerNativeActivity activity) {
			mActivity = new WeakReference<UnityPlayerNativeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			UnityPlayerNativeActivity theActivity = mActivity.get();
			if (theActivity != null) {
				switch (msg.what) {
				case MSG_IS_MUSIC_ENABLED:
					// Sent as the text true or false.
					UnityPlayer.UnitySendMessage("HeGame", "onMusicEnable", "" + isMusicEnabled);
					break;
				case MSG_GAME_EXIT_YES:
					UnityPlayer.UnitySendMessage("HeGame", "GameExitYes", "");
					break;
				case MSG_GAME_EXIT_NO:
					UnityPlayer.UnitySendMessage("HeGame", "GameExitNo", "");
					break;
				default:
					break;
				}
			}
		}
	}

}
