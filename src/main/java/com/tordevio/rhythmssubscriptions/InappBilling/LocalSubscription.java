package com.tordevio.rhythmssubscriptions.InappBilling;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.calrozo.utils.System.MyLog;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The subscription purchase found on the device, as Google Play billing reports it. It is not an
 * entitlement: it is only sent to the server (toJSONObject) for verification, and the server's
 * answer becomes the SyncedSubscription.
 */
public class LocalSubscription extends RealmObject {

  @PrimaryKey
  private int id;

  private String productId;
  private String orderId;
  private String purchaseToken;
  private long purchaseTime;
  private boolean autoRenewing;
  private String price;
  private String originalJson;
  private String signature;

  public LocalSubscription() {
    productId = "";
    orderId = "";
    purchaseToken = "";
    price = "";
    originalJson = "";
    signature = "";
  }

  public LocalSubscription(Purchase purchase, SkuDetails skuDetails) {
    productId = purchase.getSku();
    orderId = purchase.getOrderId();
    purchaseToken = purchase.getPurchaseToken();
    purchaseTime = purchase.getPurchaseTime();
    autoRenewing = purchase.isAutoRenewing();
    price = skuDetails.getPrice();
    originalJson = purchase.getOriginalJson();
    signature = purchase.getSignature();
  }

  /**
   * On JSONException it logs the error and returns what was filled so far instead of throwing.
   */
  public JSONObject toJSONObject() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("productId", productId);
      jsonObject.put("orderId", orderId);
      jsonObject.put("purchaseToken", purchaseToken);
      jsonObject.put("purchaseTime", purchaseTime);
      jsonObject.put("autoRenewing", autoRenewing);
      jsonObject.put("price", price);
      jsonObject.put("originalJson", originalJson);
      jsonObject.put("signature", signature);
    } catch (JSONException e) {
      MyLog.e("Failed to prepare JSONObject for LocalSubscription " + orderId + ", error: " + e.toString());
    }
    return jsonObject;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getProductId() {
    return productId;
  }

  public String getOrderId() {
    return orderId;
  }
}
