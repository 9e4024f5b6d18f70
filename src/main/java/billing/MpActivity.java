/*
 * Runs one purchase inside a translucent activity: onCreate reads product and price extras,
 * restores saved or retained state, binds MpService and shows loading dialog 0 while no
 * GameContext is known. A fetched GameContext arrives through onServiceFetched, which applies the
 * credit multiplier, hands the service to MpService and picks the widget dialog, the processing
 * dialog with a delayed reload, or payment dialog 2. updateOrder builds the Navigator order from
 * the chosen price, and reportPaymentAccepted passes it to MpService, whose answers come back
 * through onOrderResult and onOrderStatus. Dialogs are addressed by integer ids, built in
 * onCreateDialog and refreshed in onPrepareDialog, while the static accessors let the package's
 * listener and runnable classes read and change private fields. Finishing writes the optional
 * uiFinishKey flag to shared preferences.
 */
package billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mobilepay.lib.AppConfig;
import mobilepay.lib.ActionDialogBuilder;
import mobilepay.lib.CarrierInfo;
import mobilepay.lib.CcDialogBuilder;
import mobilepay.lib.CardState;
import mobilepay.lib.ChoiceAdapter;
import mobilepay.lib.DbHelper;
import mobilepay.lib.DeviceInfo;
import mobilepay.lib.DialogFactory;
import mobilepay.lib.FetchException;
import mobilepay.lib.LocalStrings;
import mobilepay.lib.PaymentForm;
import mobilepay.lib.PrefsHelper;
import mobilepay.lib.model.GameContext;
import mobilepay.lib.model.HttpAction;
import mobilepay.lib.model.ModelCallback;
import mobilepay.lib.model.Navigator;
import mobilepay.lib.model.Price;
import mobilepay.lib.model.ServiceFetcher;
import mobilepay.lib.model.ServiceFetcherHolder;
import mobilepay.lib.model.StatusQueue;
import mobilepay.lib.model.Widget;

/**
 * Through its two listener interfaces the activity receives onServiceFetched, onFetchFailed,
 * onFetchError, onOrderResult, onOrderStatus and onDialogBuilderReady; the listener fields below
 * are created with this so their callbacks can reach back through the static accessors.
 */
public class MpActivity extends Activity implements ModelCallback.Listener, ServiceFetcher.Listener {
   /**
    * Intent extra keys read in onCreate; EXTRA_SERVICE_ID, EXTRA_IN_APP_SECRET and
    * EXTRA_DISPLAY_STRING also serve as keys in the saved instance bundle.
    */
   public static final String EXTRA_CREDITS_MULT = "com.renberio.android.extra.CREDITS_MULT";
   public static final String EXTRA_DISPLAY_STRING = "com.renberio.android.extra.DISPLAY_STRING";
   public static final String EXTRA_ICON_RESOURCE_ID = "com.renberio.android.extra.LOGO_RESOURCE_ID";
   public static final String EXTRA_IN_APP_SECRET = "com.renberio.android.extra.APP_SECRET";
   public static final String EXTRA_PRICE_AMOUNT = "com.renberio.android.extra.PRICE_AMOUNT";
   public static final String EXTRA_PRICE_CURRENCY = "com.renberio.android.extra.PRICE_CURRENCY";
   public static final String EXTRA_PRODUCT_NAME = "com.renberio.android.extra.PRODUCT_NAME";
   public static final String EXTRA_PRODUCT_TYPE = "com.renberio.android.extra.PRODUCT_TYPE";
   public static final String EXTRA_RESOURCE_PATH = "com.renberio.android.extra.RESOURCE_PATH";
   public static final String EXTRA_SERVICE_ID = "com.renberio.android.extra.SERVICE_ID";
   public static final String EXTRA_UI_FINISH_KEY = "com.renberio.android.extra.UI_FINISH_KEY";
   /**
    * Result extra keys; in this class finishWithFailure writes billing status and product name,
    * and finishCancelled adds the service id.
    */
   public static final String RESULT_BILLINGSTATUS = "com.renberio.android.result.BILLINGSTATUS";
   public static final String RESULT_CREDIT_AMOUNT = "com.renberio.android.result.CREDIT_AMOUNT";
   public static final String RESULT_CREDIT_NAME = "com.renberio.android.result.CREDIT_NAME";
   public static final String RESULT_MESSAGEID = "com.renberio.android.result.MESSAGEID";
   public static final String RESULT_PAYMENT_CODE = "com.renberio.android.result.PAYMENT_CODE";
   public static final String RESULT_PRICE_AMOUNT = "com.renberio.android.result.PRICE_AMOUNT";
   public static final String RESULT_PRICE_CURRENCY = "com.renberio.android.result.PRICE_CURRENCY";
   public static final String RESULT_PRODUCT_NAME = "com.renberio.android.result.PRODUCT_NAME";
   public static final String RESULT_SERVICE_ID = "com.renberio.android.result.SERVICE_ID";
   public static final String RESULT_USER_ID = "com.renberio.android.result.USER_ID";
   /**
    * Shared by every instance in the process: each onCreate takes the next value, so a new
    * activity gets a fresh request id unless RetainedState hands over the previous one.
    */
   private static int requestCounter = 1;
   /**
    * One static key listener serves every dialog built in onCreateDialog as well as the activity's
    * own onKeyDown.
    */
   private static final DialogInterface.OnKeyListener keyListener = new DialogKeyListener();
   /**
    * Restored in onCreate according to the saved ATYPE key, or set later by onDialogBuilderReady;
    * dialog 1 is built from it.
    */
   private ActionDialogBuilder dialogBuilder;
   private ServiceFetcherHolder serviceFetcher;
   private GameContext service;
   private DialogFactory dialogFactory;
   private String displayString;
   private String serviceId;
   private String appSecret;
   private String productName;
   private int productType;
   private double creditsMultiplier;
   private String priceAmount;
   private String priceCurrency;
   private Handler handler;
   private String[] processingMessages;
   /**
    * volatile so a write made on one thread is seen by others; it is saved across recreation but
    * reset to false when no retained instance exists.
    */
   private volatile boolean fetching;
   /**
    * Zero after a successful fetch; onFetchFailed stores the failure code here when it falls back
    * to the widget, and dialogs 2 and 13 pass it to Widget.buildPaymentDialog.
    */
   private int fetchingErrorCode;
   /**
    * Compared with the id passed to onOrderResult; reportPaymentAccepted resets it to 0.
    */
   private int requestId;
   /**
    * Set once a cancel has been reported or handed to MpService, so finishCancelled does not
    * report the same cancel again.
    */
   private boolean resultSent;
   /**
    * When non-null, finish stores true under this key in the private preferences.
    */
   private String uiFinishKey;
   private MpService mpService;
   private View.OnClickListener primaryButtonListener = new PaymentClickListener(this);
   /**
    * Stays null until updateOrder, showWidgetDialog, dialog 2 or a retained instance supplies it;
    * reportPaymentAccepted does nothing while it is null and submitOrder then cancels the activity
    * instead.
    */
   private Navigator order = null;
   /**
    * Index into the service's prices used by updateOrder; starts at 0, or at priceCount - 2 (at
    * least 0) for services with virtual credits.
    */
   private int creditPriceIndex = 0;
   private ServiceConnection serviceConnection = new MpServiceConnection(this);
   private View.OnClickListener secondaryButtonListener = new ConfirmClickListener(this);

   // Accessors used by the listener and runnable classes of this package.
   static void setCreditPriceIndex(MpActivity activity, int index) {
      activity.creditPriceIndex = index;
   }

   static String getDisplayString(MpActivity activity) {
      return activity.displayString;
   }

   static void setMpService(MpActivity activity, MpService service) {
      activity.mpService = service;
   }

   static void scheduleProcessingMessageFor(MpActivity activity, Dialog dialog, int messageIndex) {
      activity.scheduleProcessingMessage(dialog, messageIndex);
   }

   static void setFetching(MpActivity activity, boolean fetching) {
      activity.fetching = fetching;
   }

   static MpService getMpService(MpActivity activity) {
      return activity.mpService;
   }

   static GameContext getService(MpActivity activity) {
      return activity.service;
   }

   static DialogInterface.OnKeyListener getKeyListener() {
      return keyListener;
   }

   static boolean isFetching(MpActivity activity) {
      return activity.fetching;
   }

   static ServiceFetcherHolder getFetcher(MpActivity activity) {
      return activity.serviceFetcher;
   }

   static int getProductType(MpActivity activity) {
      return activity.productType;
   }

   static String getProductName(MpActivity activity) {
      return activity.productName;
   }

   static String getServiceId(MpActivity activity) {
      return activity.serviceId;
   }

   static String getAppSecret(MpActivity activity) {
      return activity.appSecret;
   }

   static Map getServiceParamsOf(MpActivity activity) {
      return activity.getServiceParams();
   }

   static void updateOrderAndReport(MpActivity activity) {
      // updateOrder runs first because reportPaymentAccepted sends whatever order is current; both
      // do nothing while mpService is null.
      activity.updateOrder();
      activity.reportPaymentAccepted();
   }

   static Navigator getOrder(MpActivity activity) {
      return activity.order;
   }

   static ActionDialogBuilder getActionDialogBuilder(MpActivity activity) {
      return activity.dialogBuilder;
   }

   static void submitOrder(MpActivity activity) {
      // With both an order and a bound service the cancel goes through MpService.cancelMessage;
      // resultSent is set only when no uiFinishKey is given, so a later finishCancelled skips its
      // own report in that case. Missing either one, the activity cancels itself at once.
      if (activity.order != null && activity.mpService != null) {
         if (activity.uiFinishKey == null) {
            activity.resultSent = true;
         }
         activity.mpService.cancelMessage(activity.order);
      } else {
         activity.finishCancelled();
      }
   }

   static int getRequestId(MpActivity activity) {
      return activity.requestId;
   }

   static Dialog createDefaultDialog(MpActivity activity) {
      // Id -1 makes createPriceDialog pass three null button labels instead of the real ones.
      return activity.createPriceDialog(-1);
   }

   static String[] getProcessingMessages(MpActivity activity) {
      return activity.processingMessages;
   }

   static int getCreditPriceIndex(MpActivity activity) {
      return activity.creditPriceIndex;
   }

   static void reportPaymentAcceptedOf(MpActivity activity) {
      activity.reportPaymentAccepted();
   }

   static void cleanupServiceOf(MpActivity activity) {
      activity.cleanupService();
   }

	/**
	 * Builds a single-choice list whose first row is the localized "not applicable" text followed
	 * by one row per CardState, preselects the row matching the builder's "__state__" parameter,
	 * and routes the choice and the cancel to StateSelectListener and StateCancelListener.
	 */
	private Dialog createCardStateDialog() {
		String selectedStateAbbr = null;
		CardState[] states = CardState.getAll();
		if (dialogBuilder != null) {
			selectedStateAbbr = dialogBuilder.getParameter("__state__");
		}
		String[] menuItems = new String[states.length + 1];
		String[] menuValues = new String[states.length + 1];
		menuItems[0] = LocalStrings.get(this, "cc_card_state_na", new String[0]);
		int selectedId = -1;
		int count = states.length;

		for (int i = 0; i < count; ++i) {
			int itemIndex = i + 1;
			CardState state = states[i];
			// The label keeps the first letter upper case and lowers the rest, so a name "NEW
			// YORK" appears as "New york".
			menuItems[itemIndex] = state.name.substring(0, 1).toUpperCase() + state.name.substring(1).toLowerCase();
			// Only the first state whose code matches ignoring case is selected; i + 1 skips the
			// leading row, so a match at states[0] checks row 1.
			if (selectedId == -1 && selectedStateAbbr != null && selectedStateAbbr.equalsIgnoreCase(states[i].code)) {
				selectedId = i + 1;
			}
		}

		// An empty stored value selects row 0, the "not applicable" entry; a null or unmatched
		// value leaves -1, so no row starts checked.
		if (selectedId == -1 && selectedStateAbbr != null && selectedStateAbbr.equals("")) {
			selectedId = 0;
		}

		ChoiceAdapter adapter = new ChoiceAdapter(this, menuItems, menuValues);
		AlertDialog dialog = (new AlertDialog.Builder(this))
				.setSingleChoiceItems(adapter, selectedId, new StateSelectListener(this))
				.setOnCancelListener(new StateCancelListener(this))
				.create();
		// The feature has to be requested before the dialog is first shown.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	private Dialog createMessageDialog(String message) {
		MessageDialogClickListener clickListener = new MessageDialogClickListener(this);
		Dialog dialog = dialogFactory.createMessageDialog(message, clickListener);
		dialog.setOnCancelListener(new MessageDialogCancelListener(this));
		return dialog;
	}

	/**
	 * Builds a three-slot button dialog with the service's price text: slot 0 reads "ok" for
	 * service type 4 and "accept_and_buy" otherwise, slot 1 is empty, and slot 2 is "back" only
	 * when the factory allows going back. dialogId -1 blanks every slot, and the id is handed to
	 * PriceDialogCancelListener.
	 */
	private Dialog createPriceDialog(int dialogId) {
		PurchaseClickListener clickListener = new PurchaseClickListener(this);
		String[] buttons;
		if (this.service != null && this.service.getServiceType() == 4) {
			buttons = new String[]{LocalStrings.get(this, "ok", new String[0]), null, this.dialogFactory.isBackEnabled() ? LocalStrings.get(this, "back", new String[0]) : null};
		} else {
			buttons = new String[]{LocalStrings.get(this, "accept_and_buy", new String[0]), null, this.dialogFactory.isBackEnabled() ? LocalStrings.get(this, "back", new String[0]) : null};
		}

		String[] shownButtons;
		if (dialogId == -1) {
			shownButtons = new String[]{null, null, null};
		} else {
			shownButtons = buttons;
		}

		// Requires service to be set, since the text lookups dereference it. English text wins
		// when it exists and either no localized text exists or the device language is "en"; a
		// French device with both texts keeps the localized one.
		String language = this.getResources().getConfiguration().locale.getLanguage();
		String text = this.service.getPriceTextLocalized();
		if (this.service.getPriceTextEnglish() != null && (text == null || "en".equals(language))) {
			text = this.service.getPriceTextEnglish();
		}

		Dialog dialog = this.dialogFactory.createButtonDialog(text, shownButtons, clickListener);
		dialog.setOnCancelListener(new PriceDialogCancelListener(this, dialogId));
		// For subscriptions the button with view id 4 is relabeled "subscribe"; both branches
		// return the same dialog.
		if (this.service.isSubscription()) {
			((Button)dialog.findViewById(4)).setText(LocalStrings.get(this, "subscribe", new String[0]));
			return dialog;
		} else {
			return dialog;
		}
	}

   /**
    * Builds the follow-up message list on first use and caches it: empty for service type 4,
    * otherwise the "processing2" and "processing3" texts. Each call then posts a DialogTextUpdater
    * for the given dialog and index 5000 ms later.
    */
   private void scheduleProcessingMessage(Dialog dialog, int messageIndex) {
      if (this.processingMessages == null) {
         String[] messages;
         if (this.service != null && this.service.getServiceType() == 4) {
            messages = new String[0];
         } else {
            messages = new String[]{LocalStrings.get(this, "processing2", new String[0]), LocalStrings.get(this, "processing3", new String[0])};
         }

         this.processingMessages = messages;
      }

      this.handler.postDelayed(new DialogTextUpdater(this, dialog, messageIndex), 5000L);
   }

	/**
	 * Builds a placeholder order for the widget path: a fallback Price with id "0", zero credits
	 * and amount "0.00" EUR is appended to the service, an order is built from it with device id
	 * and product, saved to the database, and dialog 13 is shown. Each call appends one more such
	 * price.
	 */
	private void showWidgetDialog() {
		Price price = new Price();
		price.setPriceId("0");
		price.setCreditAmount("0");
		price.setCurrency("EUR");
		price.setAmount("0.00");
		price.setFallback(true);
		price.setCreditName("unknown");
		price.setDisplayString("unknown");
		service.addPrice(price);
		Navigator.OrderBuilder orderBuilder = new Navigator.OrderBuilder(service);
		String deviceId = DeviceInfo.getDeviceId(this);
		orderBuilder.setDeviceId(deviceId);
		orderBuilder.setProduct(productName, productType);
		orderBuilder.setPrice(price);
		order = orderBuilder.build();
		DbHelper dbHelper = DbHelper.getInstance(this.getApplicationContext());
		SQLiteDatabase database = dbHelper.getDatabase();
		order.save(database);
		dbHelper.close();
		this.showDialog(13);
	}

   /**
    * Rebuilds the order from the currently selected price index; nothing happens until MpService
    * is bound.
    */
   private void updateOrder() {
      if(mpService != null) {
         Navigator.OrderBuilder builder = new Navigator.OrderBuilder(service);
         builder.setPriceIndex(creditPriceIndex);
         String deviceId = DeviceInfo.getDeviceId(this);
         builder.setDeviceId(deviceId);
         builder.setProduct(productName, productType);
         // A display string from the intent or saved state is kept; only when none was given does
         // the selected price's display string fill it.
         if(displayString == null) {
            displayString = service.getPrice(creditPriceIndex).getDisplayString();
         }

         // The price override applies only to service type 4 and needs just one of amount or
         // currency; the other may be passed as null.
         if(service.getServiceType() == 4 && (priceAmount != null || priceCurrency != null)) {
            builder.setPriceOverride(priceAmount, priceCurrency);
         }

         order = builder.build();
      }
   }

	/**
	 * Sends the current order to MpService and records analytics properties; needs both a bound
	 * service and an order.
	 */
	private void reportPaymentAccepted() {
		if (mpService != null && order != null) {
			// Resetting to 0 means onOrderResult from now on accepts only results tagged with
			// request id 0.
			requestId = 0;
			mpService.processMessage(order);
			Analytics.setProperty("currency", order.getPriceCurrency());
			Analytics.setProperty("user id", order.getUserId());
			Analytics.setProperty("virtual credits", Boolean.valueOf(service.hasVirtualCredits()));
			// Any non-zero opt-in value counts as double opt-in, so 2 is logged as "true".
			boolean doubleOptIn = order.getOptIn() != 0;
			String doubleOptInText = Boolean.toString(doubleOptIn);
			CarrierInfo carrierInfo = DeviceInfo.getCarrierInfo(this);
			String mcc = carrierInfo.getMcc();
			String mnc = carrierInfo.getMnc();
			// getServiceParams returns a new map on each call, so the keys added here stay local
			// to this event.
			Map params = getServiceParams();
			params.put("Double opt-in", doubleOptInText);
			params.put("mcc", mcc);
			params.put("mnc", mnc);
			// Service type 4 still gets the properties set above but no "Payment accepted" event.
			if (service.getServiceType() != 4) {
				Analytics.logEvent("Payment accepted", params);
			}
		}
	}

   /**
    * Removes the loading dialog and detaches this activity from the fetcher and from MpService so
    * their callbacks stop reaching it.
    */
   private void cleanupService() {
      this.removeDialog(0);
      if(serviceFetcher != null) {
         serviceFetcher.setListener(null);
         serviceFetcher = null;
      }

      // The service is stopped only when its current listener is this activity, compared by
      // hashCode; if another activity holds the listener, the service keeps running.
      if(mpService != null && mpService.getListener() != null && mpService.getListener().hashCode() == this.hashCode()) {
         mpService.setListener(null);
         mpService.stopSelf();
         mpService = null;
      }

   }

	/**
	 * Reads extras and saved state, binds MpService, restores retained objects after a
	 * configuration change, and shows the loading dialog while the service is unknown. Any
	 * exception in the try block goes to onOrderStatus with the current order, which may still be
	 * null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the window is created with it.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		getWindow().setBackgroundDrawable(new ColorDrawable(-1056964608));
		super.onCreate(savedInstanceState);
		Analytics.init(this);
		// Advances the shared counter; a retained instance below replaces this id with the
		// previous one.
		requestId = requestCounter++;
		LocalStrings.initialize(this);
		LocalStrings.initializeLocale(this);
		dialogFactory = new DialogFactory(this);
		try {
			this.handler = new Handler();
			// A display string from saved state takes precedence over the intent extra.
			if (savedInstanceState != null) {
				this.displayString = savedInstanceState.getString(EXTRA_DISPLAY_STRING);
			}

			if (this.displayString == null) {
				this.displayString = this.getIntent().getStringExtra(EXTRA_DISPLAY_STRING);
			}

			this.priceAmount = this.getIntent().getStringExtra(EXTRA_PRICE_AMOUNT);
			this.priceCurrency = this.getIntent().getStringExtra(EXTRA_PRICE_CURRENCY);
			this.productName = this.getIntent().getStringExtra(EXTRA_PRODUCT_NAME);
			this.productType = this.getIntent().getIntExtra(EXTRA_PRODUCT_TYPE, 0);
			// Defaults are product type 0 and a credits multiplier of 1.0, which onServiceFetched
			// treats as no multiplier.
			this.creditsMultiplier = this.getIntent().getDoubleExtra(EXTRA_CREDITS_MULT, 1.0D);
			this.uiFinishKey = this.getIntent().getStringExtra(EXTRA_UI_FINISH_KEY);
			// A restored GameContext lets onCreate skip the loading dialog at the end, and
			// CcDialogBuilder below receives it, so the service is restored before the builder.
			if (savedInstanceState != null) {
				this.fetching = savedInstanceState.getBoolean("com.renberio.android.key.FETCHING");
				this.fetchingErrorCode = savedInstanceState.getInt("com.renberio.android.key.FETCHING_ERROR_CODE", 0);
				this.serviceId = savedInstanceState.getString(EXTRA_SERVICE_ID);
				this.appSecret = savedInstanceState.getString(EXTRA_IN_APP_SECRET);
				Bundle serviceBundle = savedInstanceState.getBundle("com.renberio.android.bundle.SERVICE");
				if (serviceBundle != null) {
					this.service = new GameContext(this, serviceBundle);
				}

				this.creditPriceIndex = savedInstanceState.getInt("com.renberio.android.key.CREDIT_PRICE_INDEX");
				Bundle ddBundle = savedInstanceState.getBundle(
						"com.renberio.android.bundle.ACTION_DIALOG_BUILDER");
				if (ddBundle != null) {
					String atype = ddBundle.getString("com.renberio.android.key.ATYPE");
					this.dialogBuilder = null;
					// "CCB" restores a CcDialogBuilder; "DCB", any other value or a missing type
					// restores a PaymentForm.
					if (atype != null) {
						if (atype.equals("CCB")) {
							this.dialogBuilder = new CcDialogBuilder(this, this.service, ddBundle);
						} else if (atype.equals("DCB")) {
							this.dialogBuilder = new PaymentForm(ddBundle);
						}
					}
					if (this.dialogBuilder == null) {
						this.dialogBuilder = new PaymentForm(ddBundle);
					}
				}
			}

			Analytics.setProperty("product name", this.productName);
			Analytics.setProperty("product type", Integer.valueOf(this.productType));
			Analytics.setProperty("price amount", this.priceAmount);
			Analytics.setProperty("price currency", this.priceCurrency);
			Analytics.setProperty("display string", this.displayString);
			Analytics.setProperty("multiplier", Double.toString(this.creditsMultiplier));
			Intent intent = new Intent(this, MpService.class);
			// Binding also creates the service.
			this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);

			// After a configuration change the previous instance hands over its fetcher, order and
			// request id; the fetcher's listener is repointed here so a fetch still in flight
			// reports to this instance.
			Object retainedInstance = this.getLastNonConfigurationInstance();
			if (retainedInstance != null && retainedInstance instanceof RetainedState) {
				RetainedState retained = (RetainedState) retainedInstance;
				if (retained.fetcher != null) {
					this.serviceFetcher = retained.fetcher;
					this.serviceFetcher.setListener(this);
				}
				this.order = retained.order;
				this.requestId = retained.requestId;
			} else {
				// Without a retained instance, as after the process was recreated, fetching is
				// cleared and the service id and secret come from the intent, replacing any saved
				// values.
				this.fetching = false;
				this.serviceId = this.getIntent().getStringExtra(EXTRA_SERVICE_ID);
				this.appSecret = this.getIntent().getStringExtra(EXTRA_IN_APP_SECRET);
			}
		} catch (Exception e) {
			this.onOrderStatus(this.order);
		}

		// Runs after the try block, so the failure path also records the WebView user agent in
		// AppConfig.
		AppConfig.userAgent = new WebView(this).getSettings().getUserAgentString();
		if (this.service == null) {
			this.showDialog(0);
		}

	}

	/**
	 * Replaces any fetcher with a new one listening to this activity; the result says whether both
	 * a service id and an app secret are present, but the fetcher is created either way.
	 */
	protected final boolean initFetcher() {
		this.serviceFetcher = new ServiceFetcher();
		this.serviceFetcher.setListener(this);
		return (!TextUtils.isEmpty(this.serviceId) && !TextUtils.isEmpty(this.appSecret));
	}

	/**
	 * Maps the failure to a user message and an analytics event, then either falls back to the
	 * widget with a synthesized service or shows the message and finishes with failure. Input that
	 * is not a FetchException gets error code -1 and the generic text.
	 */
	@Override
	public final void onFetchFailed(IOException iox) {
		fetching = false;
		HashMap params = new HashMap();
		int errorCode;
		String message;
		if (iox instanceof FetchException) {
			FetchException fetchException = (FetchException) iox;
			errorCode = fetchException.getErrorCode();
			params.put("Reason", fetchException.getMessage());
			// Code 72 takes the unsupported-network text and code 51 the unsupported-country text;
			// NOT_CACHED and codes 1 and 2 log no event at this point.
			switch (errorCode) {
				case FetchException.NOT_CACHED:
					message = LocalStrings.get(this, "fetching_fail_no_data", new String[0]);
					break;
				case FetchException.AIRPLANE_MODE:
					Analytics.logEvent("Fetching failed (airplane mode)", params);
					message = LocalStrings.get(this, "fetching_fail_airplane_mode_enabled", new String[0]);
					break;
				// Code -9 shows the exception's details, and codes 1, 2 and 21 show its message,
				// instead of a localized string.
				case -9:
					Analytics.logEvent("Fetching failed (disabled country)", params);
					message = fetchException.getDetails();
					break;
				case FetchException.NO_DATA:
					params.put("Reason", fetchException.getDetails());
					Analytics.logEvent("Fetching failed (no data)", params);
					message = LocalStrings.get(this, "fetching_fail_no_data", new String[0]);
					break;
				default:
					params.put("Reason", fetchException.getDetails());
					Analytics.logEvent("Fetching failed (generic)", params);
					message = LocalStrings.get(this, "fetching_fail_generic", new String[0]);
					break;
				case 1:
				case 2:
					message = fetchException.getMessage();
					break;
				case 5:
				case 6:
				case 31:
				case 51:
					Analytics.logEvent("Fetching failed (unsupported country)", params);
					message = LocalStrings.get(this, "fetching_fail_unsupported_country", new String[0]);
					break;
				case 7:
				case 72:
					Analytics.logEvent("Fetching failed (unsupported network)", params);
					message = LocalStrings.get(this, "fetching_fail_unsupported_network", new String[0]);
					break;
				case 21:
					Analytics.logEvent("Fetching failed (forced widget fallback)", params);
					message = fetchException.getMessage();
			}
		} else {
			errorCode = -1;
			params.put("Reason", "IO error: " + iox.getMessage());
			Analytics.logEvent("Fetching failed (generic)", params);
			message = LocalStrings.get(this, "fetching_fail_generic", new String[0]);
		}
		// The loading dialog is removed before either outcome.
		removeDialog(0);
		// The widget fallback needs widget support, Widget.enabled and no device-level disable; it
		// keeps the error code for the widget dialog and leaves the activity open.
		if (DeviceInfo.isWidgetSupported(this) && Widget.enabled && !DeviceInfo.isWidgetDisabled()) {
			service = Widget.createServiceInfo(serviceId, appSecret);
			fetchingErrorCode = errorCode;
			showWidgetDialog();
		} else {
			// Without a fallback the message is toasted, a final "Fetching failed" event carries
			// the text, and finishWithFailure ends the activity.
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			params.put("Error message", "no widget fallback + " + message);
			Analytics.logEvent("Fetching failed", params);
			finishWithFailure();
		}
	}

	/**
	 * Only informs the user: unlike onFetchFailed it leaves fetching, dialogs and the activity
	 * untouched. CONNECTION and NO_DATA map to the connection error, AIRPLANE_MODE to the airplane
	 * text, any other code to the unknown error.
	 */
	@Override
	public final void onFetchError(FetchException fetchException) {
		String messageKey = "cc_unknown_error";
		switch (fetchException.getErrorCode()) {
			case FetchException.CONNECTION:
			case FetchException.NO_DATA:
				messageKey = "cc_connection_error";
				break;
			case FetchException.AIRPLANE_MODE:
				messageKey = "fetching_fail_airplane_mode_enabled";
		}

		Toast.makeText(this, LocalStrings.get(this, messageKey, new String[0]), Toast.LENGTH_LONG).show();
	}

	/**
	 * Handles an answer from MpService for one request; answers carrying another request id are
	 * dropped.
	 */
	@Override
	public final void onOrderResult(HttpAction action, Navigator order, int requestId) {
		if (this.requestId == requestId) {
			this.removeDialog(0);
			// Checked in this order: next action, success text, error text, returned order,
			// then a generic network error.
			if (action.getNextAction() != null) {
				// A next action closes the builder's dialog and dialog 1 before MpService handles
				// it, so mpService must be bound here.
				if (this.dialogBuilder != null) {
					this.dialogBuilder.dismiss();
				}

				this.removeDialog(1);
				this.mpService.handleAction(action.getNextAction());
			} else if (action.getSuccessText() != null) {
				if (this.dialogBuilder != null) {
					this.dialogBuilder.dismiss();
				}

				this.removeDialog(1);
				// Reads the activity's order, not the parameter, so this.order must be set. A
				// billed order with a builder reopens dialog 1 with the success text stored under
				// "__success__"; billed without a builder shows nothing more; any other status
				// toasts the text and finishes.
				if (this.order.getStatus() == MpUtils.MESSAGE_STATUS_BILLED) {
					if (this.dialogBuilder != null) {
						this.dialogBuilder.getValues().put("__success__", action.getSuccessText());
						this.showDialog(1);
					}
				} else {
					Toast.makeText(this, action.getSuccessText(), Toast.LENGTH_LONG).show();
					this.finish();
				}
			} else if (action.getErrorText() != null) {
				// An error text keeps the activity open: it is shown in the builder's dialog when
				// one exists, and toasted.
				if (this.dialogBuilder != null) {
					this.dialogBuilder.showError(action.getErrorText());
				}
				String message = action.getErrorText();
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			} else if (order != null) {
				// Reached with no next action and no texts: a returned order closes the builder
				// and finishes.
				if (this.dialogBuilder != null) {
					this.dialogBuilder.dismiss();
				}

				this.finish();
			} else if (this.dialogBuilder != null) {
				this.dialogBuilder.showError("network");
			}

		}
	}

	/**
	 * Removes the processing dialog, records the order status, and posts ResultDeliveryRunnable on
	 * the main looper so delivery runs on the UI thread whichever thread calls this. order may be
	 * null, for instance from onCreate's failure path.
	 */
	@Override
	public final void onOrderStatus(Navigator order) {
		removeDialog(3);
		if (order != null) {
			Analytics.setProperty("message status", Integer.toString(order.getStatus()));
		}
	
		(new Handler(Looper.getMainLooper())).post(new ResultDeliveryRunnable(this, order));
	}

	/**
	 * Installs the new builder, applies the optional logo extra and rebuilds dialog 1; for service
	 * type 4 it also closes the processing dialog opened by onServiceFetched.
	 */
	@Override
	public final void onDialogBuilderReady(ActionDialogBuilder builder) {
		this.dialogBuilder = builder;
		Intent intent = this.getIntent();
		int logoResourceId = intent.getIntExtra(EXTRA_ICON_RESOURCE_ID, -1);
		if (logoResourceId != -1) {
			this.dialogBuilder.setIconId(logoResourceId);
		}

		if (this.service.getServiceType() == 4) {
			this.removeDialog(3);
		}

		// removeDialog before showDialog forces onCreateDialog to build dialog 1 from the new
		// builder instead of reusing a cached one.
		this.removeDialog(1);
		this.showDialog(1);
	}

	/**
	 * Stores the fetched service, clears the fetch state and loading dialog, then picks the next
	 * screen by service type.
	 */
	@Override
	public final void onServiceFetched(GameContext service) {
		this.service = service;
		this.fetching = false;
		this.fetchingErrorCode = 0;
		this.removeDialog(0);
		// Service type 3 goes straight to the widget placeholder order and dialog 13.
		if (service.getServiceType() == 3) {
			this.showWidgetDialog();
		} else {
			// The multiplier changes every price in place; at the default 1.0 the loop is skipped.
			if (this.creditsMultiplier != 1.0D) {
				for (int priceIndex = 0; priceIndex < service.getPriceCount(); ++priceIndex) {
					Price price = service.getPrice(priceIndex);
					price.applyMultiplier(this.creditsMultiplier);
				}
			}

			// MpService receives the service as a bundle extra through startService.
			Intent serviceIntent = new Intent(this, MpService.class);
			Bundle serviceBundle = service.toBundle();
			serviceIntent.putExtra("com.renberio.android.extra.SERVICE", serviceBundle);
			this.startService(serviceIntent);
			// With virtual credits the second-to-last price is preselected: 5 prices give index 3,
			// and 1 price gives max(0, -1) = 0.
			if (service.hasVirtualCredits()) {
				this.creditPriceIndex = Math.max(0, service.getPriceCount() - 2);
			}

			// Virtual credits cannot be combined with a non-consumable product; the toast is
			// followed by onOrderStatus with the current order.
			if (service.hasVirtualCredits() && this.productType == MpUtils.PRODUCT_TYPE_NON_CONSUMABLE) {
				Toast.makeText(this, "Could not make paymentbySMS since non-consumable payments are not supported for services with virtual credit sales", Toast.LENGTH_LONG).show();
				this.onOrderStatus(this.order);
			} else if (service.getPriceCount() > 0) {
				// Service type 4 shows the processing dialog, builds the order at once and posts
				// ReloadRunnable after 500 ms; other types show payment dialog 2 with the
				// service's button order. A service with no prices opens no further dialog.
				if (service.getServiceType() == 4) {
					this.showDialog(3);
					this.updateOrder();
					this.handler.postDelayed(new ReloadRunnable(this), 500L);
				} else {
					this.dialogFactory.setFeature("DialogFactory.FEATURE_REVERSE_BUTTON_ORDER", String.valueOf(service.isReverseButtonOrder()));
					this.removeDialog(0);
					this.showDialog(2);
					Analytics.logEvent("Payment dialog displayed", this.getServiceParams());
				}
			} else {
			}
		}
	}

   /**
    * Returns RESULT_OK with billing status 0 and always reports a cancel.
    */
   public final void finishWithFailure() {
	  removeDialog(13);
	  Intent result = (new Intent()).putExtra(RESULT_PRODUCT_NAME, this.productName).putExtra(RESULT_BILLINGSTATUS, MpUtils.MESSAGE_STATUS_NOT_SENT);
	  this.setResult(RESULT_OK, result);
		// Reports the cancel without checking or setting resultSent, unlike finishCancelled.
		Navigator.reportCancelled(this, serviceId, productName);
		finish();
	}

   /**
    * Returns RESULT_CANCELED with billing status, product name and service id, reports the cancel
    * at most once through resultSent, then finishes.
    */
   public final void finishCancelled() {
	  removeDialog(13);
	  Intent result = (new Intent()).putExtra(RESULT_BILLINGSTATUS, MpUtils.MESSAGE_STATUS_NOT_SENT).putExtra(RESULT_PRODUCT_NAME, this.productName).putExtra(RESULT_SERVICE_ID, this.serviceId);
	  this.setResult(RESULT_CANCELED, result);
	  if (!this.resultSent) {
		 Navigator.reportCancelled(this, this.serviceId, this.productName);
		 this.resultSent = true;
	  }

	  this.finish();
	}

   /**
    * Each finish call in this class passes through here, so the uiFinishKey flag is written before
    * the activity ends; PrefsHelper.apply commits the edit.
    */
   @Override
   public void finish() {
      if(this.uiFinishKey != null) {
         SharedPreferences.Editor editor = this.getSharedPreferences("com.renberio.android.PREFS", MODE_PRIVATE).edit();
         editor.putBoolean(this.uiFinishKey, true);
         PrefsHelper.apply(editor);
      }

      super.finish();
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
   }

	/**
	 * Returns a new map holding just the service id, so callers may add keys without affecting
	 * each other.
	 */
	private Map getServiceParams() {
		HashMap params = new HashMap();
		params.put("service id", this.serviceId);
		return params;
	}

	/**
	 * Builds the dialog for an id: 0 loading, 1 from the action dialog builder, 2 and 13 widget
	 * payment, 3 processing, 4 checkout, 5 price, 6 credit price choice, 7 disclosure, 8 pending,
	 * 9 failed, 16 card state. Each built dialog gets the shared settings at the end.
	 */
	@Override
	public Dialog onCreateDialog(int i) {
		Dialog dialog = null;
		if (i == 0) {
			dialog = this.dialogFactory.createProgressDialog(LocalStrings.get(this, "loading", new String[0]));
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new PaymentDialogCancelListener(this));
		} else if (i == 2) {
			Price price = new Price();
			price.setPriceId("0");
			price.setCreditAmount("0");
			price.setCurrency("EUR");
			price.setAmount("0.00");
			price.setFallback(true);
			price.setCreditName("unknown");
			price.setDisplayString("unknown");
			this.service.addPrice(price);
			Navigator.OrderBuilder orderBuilder = new Navigator.OrderBuilder(this.service);
			String deviceId = DeviceInfo.getDeviceId(this);
			orderBuilder.setDeviceId(deviceId);
			orderBuilder.setProduct(this.productName, this.productType);
			orderBuilder.setPrice(price);
			this.order = orderBuilder.build();
			DbHelper dbHelper = DbHelper.getInstance(this.getApplicationContext());
			SQLiteDatabase database = dbHelper.getDatabase();
			this.order.save(database);
			dbHelper.close();
			dialog = Widget.buildPaymentDialog(this, order, priceAmount, priceCurrency, displayString, creditsMultiplier, fetchingErrorCode);
		} else if (i == 3) {
			Dialog progressDialog = this.dialogFactory.createProgressDialog(LocalStrings.get(this, "processing1", new String[0]));
			progressDialog.setCancelable(true);
			PurchaseCancelListener cancelListener = new PurchaseCancelListener(this);
			progressDialog.setOnCancelListener(cancelListener);
			// The timed message updates start at index 0 as soon as the processing dialog is
			// created.
			this.scheduleProcessingMessage(progressDialog, 0);
			dialog = progressDialog;
		} else if (i == 4) {
			Dialog checkoutDialog = null;
			CheckoutClickListener clickListener = new CheckoutClickListener(this);
			String[] buttons;
			if (this.service != null && this.service.getServiceType() == 4) {
				buttons = new String[]{LocalStrings.get(this, "back", new String[0]), LocalStrings.get(this, "terms_and_conditions", new String[0]), null};
			} else {
				buttons = new String[]{LocalStrings.get(this, "accept_and_buy", new String[0]), LocalStrings.get(this, "terms_and_conditions", new String[0]), null};
			}

			String language = this.getResources().getConfiguration().locale.getLanguage();
			String text = this.service.getConfirmTextLocalized();
			if (this.service.getConfirmTextEnglish() != null && (text == null || "en".equals(language))) {
				text = this.service.getConfirmTextEnglish();
			}

			checkoutDialog = this.dialogFactory.createButtonDialog(text, buttons, clickListener);
			checkoutDialog.setOnCancelListener(new CancelDialogListener(this));
			if (this.service.isSubscription()) {
				((Button) checkoutDialog.findViewById(4)).setText(LocalStrings.get(this, "subscribe", new String[0]));
			}

			dialog = checkoutDialog;
		} else if (i == 5) {
			// Id 4 is passed on to the price dialog's cancel listener.
			dialog = this.createPriceDialog(4);
		} else if (i == 6) {
			int priceCount = this.service.getPriceCount();
			String[] labels = new String[priceCount];
			String[] descriptions = new String[priceCount];

			for (int priceIndex = 0; priceIndex < priceCount; ++priceIndex) {
				Price price = this.service.getPrice(priceIndex);
				labels[priceIndex] = price.getLabel();
				descriptions[priceIndex] = price.getDescription();
			}

			// Preselects the second-to-last price, the same default onServiceFetched uses for
			// virtual credits; with 3 prices row 1 starts checked.
			int selected = Math.max(0, this.service.getPriceCount() - 2);
			ChoiceAdapter adapter = new ChoiceAdapter(this, labels, descriptions);
			dialog = (new AlertDialog.Builder(this)).setSingleChoiceItems(adapter, selected, new CreditPriceListener(this)).setOnCancelListener(new CreditPriceCancelListener(this)).create();
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		} else if (i == 7) {
			String[] buttons = new String[]{LocalStrings.get(this, "ok", new String[0]), null,
					LocalStrings.get(this, "no", new String[0])};
			// Custom HTML disclosure is preferred; an empty or null one falls back to the plain
			// disclosure text.
			String customDisclosure = this.service.getDisclosureHtml();
			String disclosure;
			if (TextUtils.isEmpty(customDisclosure)) {
				disclosure = this.service.getDisclosureText();
			} else {
				disclosure = customDisclosure;
			}

			WebView webView = new WebView(this);
			webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			webView.setBackgroundColor(Color.TRANSPARENT);
			if (disclosure != null) {
				int textColor = this.getResources().getColor(android.R.color.primary_text_dark);
				// Wraps the disclosure in a div coloured with the RGB parts of the platform's
				// primary dark text colour; a colour of 0xFFEEEEEE would give "rgb(238,238,238)".
				String html = "<div style=\"color: rgb(" + Color.red(textColor) + "," + Color.green(textColor) + "," + Color.blue(textColor) + ")\">" + disclosure + "</div>";
				webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
			}

			webView.setWebViewClient(new TermsWebViewClient(this));
			FrameLayout container = new FrameLayout(this);
			// The web view is kept at least 260 dp wide, converted with LocalStrings.dpToPx.
			webView.setMinimumWidth(LocalStrings.dpToPx(this, 260.0F));
			container.addView(webView);
			// Both the "ok" and "no" buttons go to secondaryButtonListener.
			Dialog disclosureDialog = this.dialogFactory.createViewDialog(buttons, container, this.secondaryButtonListener);
			disclosureDialog.setOnCancelListener(new PaymentCancelListener(this));
			dialog = disclosureDialog;
		} else if (i == 8) {
			String pendingText;
			// Pending text falls back in three steps: the service's pending text, its default
			// pending text, then the local "payment_pending" string.
			if (this.service != null) {
				pendingText = this.service.getPendingText();
				if (TextUtils.isEmpty(pendingText)) {
					pendingText = this.service.getDefaultPendingText();
				}
			} else {
				pendingText = null;
			}

			if (TextUtils.isEmpty(pendingText)) {
				pendingText = LocalStrings.get(this, "payment_pending", new String[0]);
			}

			dialog = this.createMessageDialog(pendingText);
		} else if (i == 9) {
			String failedText = LocalStrings.get(this, "payment_failed", new String[0]);
			dialog = this.createMessageDialog(failedText);
		} else if (i == 1) {
			if (this.dialogBuilder != null) {
				dialog = this.dialogBuilder.createDialog(this, this.dialogFactory);
			}
		} else if (i == 13) {
			dialog = Widget.buildPaymentDialog(this, this.order, this.priceAmount, this.priceCurrency, this.displayString, this.creditsMultiplier, this.fetchingErrorCode);
		} else if (i == 16) {
			dialog = this.createCardStateDialog();
		}

		// Every created dialog shares the key listener, ignores outside touches and resizes for the
		// soft input.
		if (dialog != null) {
			dialog.setOnKeyListener(keyListener);
			dialog.setCanceledOnTouchOutside(false);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} else {
			// Unknown ids, and id 1 without a builder, go to the platform implementation.
			dialog = super.onCreateDialog(i);
		}

		return dialog;
	}

   /**
    * Only a finishing activity cleans up the service and starts FinishTask on a new thread; a
    * non-empty status queue starts StatusUpdateService, and the connection is unbound in every
    * case. Exceptions are swallowed so super.onDestroy still runs.
    */
   @Override
   protected void onDestroy() {
      try {
         if(this.isFinishing()) {
            this.cleanupService();
            (new Thread(new FinishTask(this))).start();
         }

         StatusQueue statusQueue = new StatusQueue(this);
         statusQueue.load();
         if(statusQueue.size() > 0) {
            StatusUpdateService.start(this);
         }

         this.unbindService(this.serviceConnection);
         if(this.serviceFetcher != null) {
            this.serviceFetcher.setListener(null);
            // If a fetch is still marked running, the processing dialog is removed.
            if(this.fetching) {
               this.removeDialog(3);
            }
         }
      } catch (Exception e) {
      }

      super.onDestroy();
   }

   /**
    * The shared dialog key listener sees the key first, with a null dialog; only keys it leaves go
    * to the default handling, and the result is true if either handled it.
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean handled = keyListener.onKey(null, keyCode, event);
      if(!handled) {
         boolean superHandled = super.onKeyDown(keyCode, event);
         if(!superHandled) {
            handled = false;
         } else {
            handled = true;
         }
      } else {
         handled = true;
      }

      return handled;
   }

   @Override
   protected void onPause() {
      super.onPause();
   }

   /**
    * Refreshes a dialog before each display: 2 and 13 are bound to the current order and
    * primaryButtonListener, and 1 is prepared by the builder and given the builder listeners.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      if(id == 2) {
         Widget.setupPaymentDialog(dialog, this.order, this.primaryButtonListener, this.service);
      } else if(id == 1) {
         if(this.dialogBuilder != null) {
            this.dialogBuilder.prepareDialog(this, dialog, this.dialogFactory);
            if(this.service != null) {
               // For service type 4 with an order and a display string, the TextView with id 2
               // shows the display string and is made visible.
               if(this.service.getServiceType() == 4) {
                  if(this.order != null && this.displayString != null) {
                     View displayView = dialog.findViewById(2);
                     if(displayView != null) {
                        if(displayView instanceof TextView) {
                           ((TextView)displayView).setText(this.displayString);
                           displayView.setVisibility(View.VISIBLE);
                        }
                     }
                  }
               }
            }

            this.dialogBuilder.addListener(new ParamLogListener(this));
            this.dialogBuilder.addListener(new DismissCancelListener(this));
            this.dialogBuilder.addListener(new ActivityEventHandler(this));
         }
      } else if(id == 13) {
         Widget.setupPaymentDialog(dialog, this.order, this.primaryButtonListener, this.service);
      } else {
         super.onPrepareDialog(id, dialog);
      }

   }

   @Override
   protected void onRestart() {
      super.onRestart();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * Hands the fetcher, order and request id to the next instance so a configuration change keeps
    * the fetch and the matching request id.
    */
   @Override
   public Object onRetainNonConfigurationInstance() {
      return new RetainedState(this.serviceFetcher, this.order, this.requestId);
   }

   /**
    * Saves what onCreate restores; the credit price index is stored only together with a service,
    * and the builder's bundle only when a builder exists.
    */
   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putBoolean("com.renberio.android.key.FETCHING", this.fetching);
      outState.putInt("com.renberio.android.key.FETCHING_ERROR_CODE", this.fetchingErrorCode);
      outState.putString(EXTRA_SERVICE_ID, this.serviceId);
      outState.putString(EXTRA_IN_APP_SECRET, this.appSecret);
      outState.putString(EXTRA_DISPLAY_STRING, this.displayString);
      if(this.service != null) {
         Bundle serviceBundle = this.service.toBundle();
         outState.putBundle("com.renberio.android.bundle.SERVICE", serviceBundle);
         outState.putInt("com.renberio.android.key.CREDIT_PRICE_INDEX", this.creditPriceIndex);
      }

      // onCreate chooses the builder class from the ATYPE key of this bundle, falling back to
      // PaymentForm.
      if(this.dialogBuilder != null) {
         Bundle builderBundle = this.dialogBuilder.collectInSaveState();
         outState.putBundle("com.renberio.android.bundle.ACTION_DIALOG_BUILDER", builderBundle);
      }

   }

   /**
    * Returning false keeps the search key from starting a search over this activity.
    */
   @Override
   public boolean onSearchRequested() {
      return false;
   }

   @Override
   protected void onStart() {
      super.onStart();
   }

   @Override
   protected void onStop() {
      super.onStop();
   }

   // State kept across configuration changes.
   class RetainedState {
      private ServiceFetcherHolder fetcher;
      private Navigator order;
      private int requestId;

      /**
       * Built only in onRetainNonConfigurationInstance; onCreate reads the fields directly.
       */
      private RetainedState(ServiceFetcherHolder fetcher, Navigator order, int requestId) {
         this.fetcher = fetcher;
         this.order = order;
         this.requestId = requestId;
      }
   }
}
