/*
 * Connects the Cocos2d-x activity to in-app billing through IabHelper. setContext stores the
 * activity and starts billing setup, and only a successful setup sets iap_is_ok. doSdkPay runs the
 * purchase flow on the UI thread, consumes a successful purchase and sends a JSON receipt to a Lua
 * callback through Helper.executeScriptHandler. initRestore queries the inventory and consumes
 * each owned item whose id it was given, sending one receipt per item. The callback id, order id
 * and product id are shared static fields read when results arrive, so results go to whichever
 * callback id was stored last, and setContext must run before either method.
 */
package com.solnotec.jinhua;

import android.app.AlertDialog;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleWalletBridge
{
    /**
     * Set only by the setup listener and never reset in this class; purchase and restore both
     * check it before touching mHelper.
     */
    public static boolean iap_is_ok = false;
    //可購買列表
    static ArrayList<String> myproductIds = new ArrayList<String>();
    /**
     * Lua handler id for billing results. Results are sent with isRetain true, so the handler
     * stays alive and can receive several receipts.
     */
    public static int payCallbackId = 0;
    public static IabHelper mHelper;
    static final String TAG = "google";

    static final int RC_REQUEST = 10001; // 請求碼(隨便定義整數)
    
	static String productId;
	static String orderid;
	private static Cocos2dxActivity context;
	
    /**
     * Must be called before doSdkPay or initRestore, since both use context and mHelper; each call
     * builds a new IabHelper and restarts setup.
     */
    public static void setContext(Cocos2dxActivity _context){
    	context = _context;
    	initPay();
    }
    
    public static void openAccountCenter()
    {
    	
    }

    /**
     * Setup is asynchronous: until its listener reports success, iap_is_ok stays false and
     * purchase or restore only shows the prompt dialog.
     */
    private static void initPay(){
        //初始化支付商品
        String base64EncodedPublicKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY"; //App->License key
        mHelper = new IabHelper(context, base64EncodedPublicKey);
        // Keeps IabHelper's own debug logging off; errors still reach logcat through complain.
        mHelper.enableDebugLogging(false);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult _result) {
                if (_result.isSuccess()) {
                    // There is no else branch, so a failed setup leaves the flag false with no
                    // retry.
                    iap_is_ok = true;
                }
            }
        });
    }

    /**
     * The arguments go into static fields before the hop to the UI thread, because the runnable
     * and the billing listeners read them from those fields.
     */
    public static void doSdkPay(int _callbackId, String _orderid, String _productId)
    {
        payCallbackId = _callbackId;
        orderid = _orderid;
        productId = _productId;

        context.runOnUiThread(new Runnable() {
            @Override
    		public void run() {
                // Checked on the UI thread at run time, so a setup that finished after doSdkPay
                // was called still counts.
                if (iap_is_ok){
                    mHelper.launchPurchaseFlow(context, productId, RC_REQUEST,
                            new IabHelper.OnIabPurchaseFinishedListener()
                            {
                                public void onIabPurchaseFinished(IabResult _result, Purchase _purchase)
                                {
                                    // Covers both a cancelled and a failed purchase; the script
                                    // gets the plain string "1" (base64-encoded by
                                    // executeScriptHandler) instead of a JSON receipt.
                                    if (_result.isFailure()) {
                                        complain("Error purchasing: " + _result);
                                        Helper.executeScriptHandler(payCallbackId, "1",true);
                                    }else{
                                        //成功时先消耗该商品，完成后将回执发送到cocos2dx
                                        mHelper.consumeAsync(_purchase, new IabHelper.OnConsumeFinishedListener() {
                                            // The purchase is consumed before the script is told,
                                            // so the same product can be bought again; the receipt
                                            // is sent only after consumption succeeds.
                                            public void onConsumeFinished(Purchase _purchase, IabResult _result)
                                            {
                                                if (_result.isSuccess())
                                                {
                                                    // The receipt holds the store signature and the raw
                                                    // purchase JSON under the keys shown, for checking
                                                    // elsewhere.
                                                    JSONObject receipt = new JSONObject();
                                                    try {
                                                        receipt.put("signture", _purchase.getSignature());
                                                        receipt.put("data", _purchase.getOriginalJson());
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    // The handler is retained, so the same id can still
                                                    // get later results, for example from initRestore.
                                                    Helper.executeScriptHandler(payCallbackId, receipt.toString(), true);
                                                }
                                                else
                                                {
                                                    // A failed consume is only logged; no callback is
                                                    // sent, so the script hears nothing for this
                                                    // purchase.
                                                    complain("Error while consuming: " + _result);
                                                }
                                            }
                                        });
                                    }
                                }
                            }, orderid); //自定义参数：orderid
	                }else{
	                    //GooglePlay还未初始化或者初始化失败
                        showMessage("Prompt", "Google Play-Initialisierung fehlschl\u00e4gt, kann der Strom nicht gezahlt werden, stellen Sie sicher, dass Ihr Bereich unterst\u00fctzt Google Play bezahlt oder das Spiel neu starten und erneut versuchen!");
                    }
    		}
		});
    }

    /**
     * jsonString must be a JSON array, and each element's toString is used as a product id. Ids are
     * appended across calls and never cleared, so a repeated id issues a repeated consume request.
     * A parse error is logged, and the restore continues with the ids already collected.
     */
    public static void initRestore(String jsonString, int _callbackId)
    {
        // Overwrites the shared callback id, so any doSdkPay receipt still pending also goes to
        // this handler.
        payCallbackId = _callbackId;
        //初始化恢复支付记录
        //1 拿到json对象，解析成一个数组并放到ArrayList中
        try {

            // A non-array string throws here and is caught below; ids added before the failing
            // element stay in the list.
            JSONArray mhistoryJson = new JSONArray(jsonString);
            for (int i = 0; i < mhistoryJson.length(); i++) {
                String str = mhistoryJson.get(i).toString();
                myproductIds.add(str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //2 查询Google
        if (iap_is_ok){
            context.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (iap_is_ok)
                    {
                        // Consumes items that were bought but never consumed, for example when an
                        // earlier consume failed or the app stopped before consuming.
                        mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult _result,final Inventory _inventory) {
                                if (_result.isFailure()) {
                                    complain("Failed to query inventory: " + _result);
                                    // A failed query sends no callback; the script gets no result.
                                    return;
                                }
                                // One consume request per matching id. Example: ids ["a","b"] with
                                // only "b" owned gives one receipt; if "b" is listed twice, two
                                // consume requests are made for it.
                                for (int i = 0; i < myproductIds.size(); i++)
                                {
                                    if (_inventory.hasPurchase(myproductIds.get(i))) // 消耗已购买但未消耗的商品
                                    {
                                        mHelper.consumeAsync(_inventory.getPurchase(myproductIds.get(i)), new IabHelper.OnConsumeFinishedListener() {
                                            public void onConsumeFinished(Purchase _purchase, IabResult _result)
                                            {
                                                if (_result.isSuccess())
                                                {
                                                    JSONObject receipt = new JSONObject();
                                                    try {
                                                        receipt.put("signture", _purchase.getSignature());
                                                        receipt.put("data", _purchase.getOriginalJson());
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    // Sent once for each successfully consumed item, all
                                                    // to the same retained handler.
                                                    Helper.executeScriptHandler(payCallbackId, receipt.toString(), true);
                                                }
                                                else
                                                {
                                                    complain("Error while consuming: " + _result);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }else{
                        showMessage("Prompt", "Google Play-Initialisierung fehlschl\u00e4gt, kann der Strom nicht gezahlt werden, stellen Sie sicher, dass Ihr Bereich unterst\u00fctzt Google Play bezahlt oder das Spiel neu starten und erneut versuchen!");
                    }
                }
            });
        }else{
            // Reached when setup has not succeeded yet; no callback is sent in this case.
            showMessage("Prompt", "Google Play-Initialisierung fehlschl\u00e4gt, kann der Strom nicht gezahlt werden, stellen Sie sicher, dass Ihr Bereich unterst\u00fctzt Google Play bezahlt oder das Spiel neu starten und erneut versuchen!");
        }
    }

    /**
     * Writes to logcat at error level under the "google" tag; the user sees nothing.
     */
    private static void complain(String _message) {
        Log.e(TAG, "**** TrivialDrive Error: " + _message);
    }

    private static void alert(String _message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(context);
        bld.setMessage(_message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    /**
     * Needs the activity to be set; the single button only dismisses the dialog.
     */
    public static void showMessage(String _title, String _msg) {
        new AlertDialog.Builder(context).setTitle(_title).setMessage(_msg).setPositiveButton("确定", null).show();
    }
}
