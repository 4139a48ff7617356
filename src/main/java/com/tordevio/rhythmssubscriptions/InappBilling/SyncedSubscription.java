/*
 * Realm model for one synced subscription. Its fields are filled through setters or from a JSON
 * object, and it can format its expiration time as a localized date. The no-argument constructor
 * and the JSON constructor both start string fields as empty strings rather than null.
 */
package com.tordevio.rhythmssubscriptions.InappBilling;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncedSubscription extends RealmObject {

  /**
   * Primary key, assigned by SyncedSubscriptionsManager before saving.
   */
  @PrimaryKey
  private int id;

  private String productId;
  private String transactionId;
  private String originalTransactionId;
  private long purchaseDate;
  /**
   * Milliseconds since the epoch: it goes straight into new Date for formatting and is compared
   * with the current millisecond time in SyncedSubscriptionsManager.
   */
  private long expirationDate;
  private int cancellationReason;
  private int expirationIntent;
  private int cancellationDate;
  private int autoRenewStatus;
  /**
   * SyncedSubscriptionsManager reads this as 0 pending, 1 verified or 2 not verified.
   */
  private int verificationStatus;
  private String purchasePlatform;

  /**
   * Realm needs a public no-argument constructor; the strings start empty instead of null.
   */
  public SyncedSubscription() {
    productId = "";
    transactionId = "";
    originalTransactionId = "";
    purchasePlatform = "";
  }

  /**
   * Each key must be present with a suitable value, or the JSONObject getter throws JSONException
   * and no object is produced. Values that are found replace the empty-string defaults set just
   * above.
   */
  public SyncedSubscription(JSONObject jsonObject) throws JSONException {
    productId = "";
    transactionId = "";
    originalTransactionId = "";
    purchasePlatform = "";
    
    productId = jsonObject.getString("productId");
    transactionId = jsonObject.getString("transactionId");
    originalTransactionId = jsonObject.getString("originalTransactionId");
    purchaseDate = jsonObject.getLong("purchaseDate");
    expirationDate = jsonObject.getLong("expirationDate");
    cancellationReason = jsonObject.getInt("cancellationReason");
    expirationIntent = jsonObject.getInt("expirationIntent");
    cancellationDate = jsonObject.getInt("cancellationDate");
    autoRenewStatus = jsonObject.getInt("autoRenewStatus");
    verificationStatus = jsonObject.getInt("verificationStatus");
    purchasePlatform = jsonObject.getString("purchasePlatform");
  }

  /**
   * Uses the device's default locale in MEDIUM date style, so the time of day is dropped and the
   * order of day, month and year follows the locale.
   */
  public String getLocalizedExpirationDateString() {
    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM,
                                                       Locale.getDefault());
    return dateFormat.format(new Date(getExpirationDate()));
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getProductId() {
    return productId;
  }

  public void setProductId(String productId) {
    this.productId = productId;
  }

  public String getTransactionId() {
    return transactionId;
  }

  public void setTransactionId(String transactionId) {
    this.transactionId = transactionId;
  }

  public String getOriginalTransactionId() {
    return originalTransactionId;
  }

  public void setOriginalTransactionId(String originalTransactionId) {
    this.originalTransactionId = originalTransactionId;
  }

  public long getPurchaseDate() {
    return purchaseDate;
  }

  public void setPurchaseDate(long purchaseDate) {
    this.purchaseDate = purchaseDate;
  }

  public long getExpirationDate() {
    return expirationDate;
  }

  public void setExpirationDate(long expirationDate) {
    this.expirationDate = expirationDate;
  }

  public int getCancellationReason() {
    return cancellationReason;
  }

  public void setCancellationReason(int cancellationReason) {
    this.cancellationReason = cancellationReason;
  }

  public int getExpirationIntent() {
    return expirationIntent;
  }

  public void setExpirationIntent(int expirationIntent) {
    this.expirationIntent = expirationIntent;
  }

  public int getCancellationDate() {
    return cancellationDate;
  }

  public void setCancellationDate(int cancellationDate) {
    this.cancellationDate = cancellationDate;
  }

  public int getAutoRenewStatus() {
    return autoRenewStatus;
  }

  public void setAutoRenewStatus(int autoRenewStatus) {
    this.autoRenewStatus = autoRenewStatus;
  }

  public int getVerificationStatus() {
    return verificationStatus;
  }

  public void setVerificationStatus(int verificationStatus) {
    this.verificationStatus = verificationStatus;
  }

  public String getPurchasePlatform() {
    return purchasePlatform;
  }

  public void setPurchasePlatform(String purchasePlatform) {
    this.purchasePlatform = purchasePlatform;
  }
}
