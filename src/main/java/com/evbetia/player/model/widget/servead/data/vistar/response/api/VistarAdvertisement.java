/*
 * Holds one advertisement entry read from a JSON response: Gson maps each snake_case key onto the
 * public field that names it in @SerializedName, and VistarResponse carries a list of these
 * objects. Every field is public and also has a getter/setter pair, so both routes read and write
 * the same state. equals, hashCode and toString all walk the same eighteen fields, including the
 * nested creative companion list, and must be kept in step when a field is added or removed.
 */
package com.evbetia.player.model.widget.servead.data.vistar.response.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evbetia.player.util.Objects;

import java.util.List;

public class VistarAdvertisement {

  /**
   * Each field carries both annotations. SerializedName gives the JSON key. Expose keeps the field
   * in Gson (de)serialization when Gson is built to skip fields without it. A new field needs both
   * annotations plus entries in equals, hashCode and toString.
   */
  @SerializedName("id")
  @Expose
  public String id;
  @SerializedName("proof_of_play_url")
  @Expose
  public String proofOfPlayUrl;
  @SerializedName("expiration_url")
  @Expose
  public String expirationUrl;
  /**
   * displayTime and leaseExpiry are boxed Long, so a key missing from the payload leaves null
   * rather than 0, and unboxing them without a check throws.
   */
  @SerializedName("display_time")
  @Expose
  public Long displayTime;
  @SerializedName("lease_expiry")
  @Expose
  public Long leaseExpiry;
  @SerializedName("display_area_id")
  @Expose
  public String displayAreaId;
  @SerializedName("creative_id")
  @Expose
  public String creativeId;
  @SerializedName("asset_id")
  @Expose
  public String assetId;
  @SerializedName("asset_url")
  @Expose
  public String assetUrl;
  /**
   * width and height are boxed Integer, so a missing dimension stays null rather than 0.
   */
  @SerializedName("width")
  @Expose
  public Integer width;
  @SerializedName("height")
  @Expose
  public Integer height;
  @SerializedName("mime_type")
  @Expose
  public String mimeType;
  /**
   * The two length fields are separate keys stored as Long. Nothing here derives one from the
   * other, so they hold whatever the payload sent, even if the two disagree. VistarAsset reads the
   * same keys into Integer.
   */
  @SerializedName("length_in_seconds")
  @Expose
  public Long lengthInSeconds;
  @SerializedName("length_in_milliseconds")
  @Expose
  public Long lengthInMilliseconds;
  @SerializedName("campaign_id")
  @Expose
  public String campaignId;
  @SerializedName("creative_category")
  @Expose
  public String creativeCategory;
  @SerializedName("advertiser")
  @Expose
  public String advertiser;
  /**
   * The field stays null when the key is absent, so callers must not assume an empty list.
   */
  @SerializedName("creative_companion")
  @Expose
  public List<VistarCreativeCompanion> creativeCompanion = null;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getProofOfPlayUrl() {
    return proofOfPlayUrl;
  }

  public void setProofOfPlayUrl(String proofOfPlayUrl) {
    this.proofOfPlayUrl = proofOfPlayUrl;
  }

  public String getExpirationUrl() {
    return expirationUrl;
  }

  public void setExpirationUrl(String expirationUrl) {
    this.expirationUrl = expirationUrl;
  }

  public Long getDisplayTime() {
    return displayTime;
  }

  public void setDisplayTime(Long displayTime) {
    this.displayTime = displayTime;
  }

  public Long getLeaseExpiry() {
    return leaseExpiry;
  }

  public void setLeaseExpiry(Long leaseExpiry) {
    this.leaseExpiry = leaseExpiry;
  }

  public String getDisplayAreaId() {
    return displayAreaId;
  }

  public void setDisplayAreaId(String displayAreaId) {
    this.displayAreaId = displayAreaId;
  }

  public String getCreativeId() {
    return creativeId;
  }

  public void setCreativeId(String creativeId) {
    this.creativeId = creativeId;
  }

  public String getAssetId() {
    return assetId;
  }

  public void setAssetId(String assetId) {
    this.assetId = assetId;
  }

  public String getAssetUrl() {
    return assetUrl;
  }

  public void setAssetUrl(String assetUrl) {
    this.assetUrl = assetUrl;
  }

  public Integer getWidth() {
    return width;
  }

  public void setWidth(Integer width) {
    this.width = width;
  }

  public Integer getHeight() {
    return height;
  }

  public void setHeight(Integer height) {
    this.height = height;
  }

  public String getMimeType() {
    return mimeType;
  }

  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  public Long getLengthInSeconds() {
    return lengthInSeconds;
  }

  public void setLengthInSeconds(Long lengthInSeconds) {
    this.lengthInSeconds = lengthInSeconds;
  }

  public Long getLengthInMilliseconds() {
    return lengthInMilliseconds;
  }

  public void setLengthInMilliseconds(Long lengthInMilliseconds) {
    this.lengthInMilliseconds = lengthInMilliseconds;
  }

  public String getCampaignId() {
    return campaignId;
  }

  public void setCampaignId(String campaignId) {
    this.campaignId = campaignId;
  }

  public String getCreativeCategory() {
    return creativeCategory;
  }

  public void setCreativeCategory(String creativeCategory) {
    this.creativeCategory = creativeCategory;
  }

  public String getAdvertiser() {
    return advertiser;
  }

  public void setAdvertiser(String advertiser) {
    this.advertiser = advertiser;
  }

  /**
   * The getter returns the stored list reference, so changes made to the returned list change the
   * list this object holds.
   */
  public List<VistarCreativeCompanion> getCreativeCompanion() {
    return creativeCompanion;
  }

  public void setCreativeCompanion(List<VistarCreativeCompanion> creativeCompanion) {
    this.creativeCompanion = creativeCompanion;
  }

  /**
   * The result is true only when the argument is this same class and all eighteen fields match
   * pairwise through Objects.equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // The exact getClass comparison means an instance of any subclass is never equal to a plain
    // VistarAdvertisement, in either direction.
    if ((obj == null) || (obj.getClass() != VistarAdvertisement.class)) {
      return false;
    }
    VistarAdvertisement object = (VistarAdvertisement) obj;
    // Each term is true when one field pair differs, so any difference makes the whole condition
    // true and the ternary yields false. If all eighteen pairs match, no term is true and the
    // result is true. For example, two ads identical except width 1920 versus 1080 compare
    // unequal.
    return !Objects.equal(this.id, object.id) || !Objects.equal(this.proofOfPlayUrl, object.proofOfPlayUrl) || !Objects.equal(this.expirationUrl, object.expirationUrl) || !Objects.equal(this.displayTime, object.displayTime) || !Objects.equal(this.leaseExpiry, object.leaseExpiry) || !Objects.equal(this.displayAreaId, object.displayAreaId) || !Objects.equal(this.creativeId, object.creativeId) || !Objects.equal(this.assetId, object.assetId) || !Objects.equal(this.assetUrl, object.assetUrl) || !Objects.equal(this.width, object.width) || !Objects.equal(this.height, object.height) || !Objects.equal(this.mimeType, object.mimeType) || !Objects.equal(this.lengthInSeconds, object.lengthInSeconds) || !Objects.equal(this.lengthInMilliseconds, object.lengthInMilliseconds) || !Objects.equal(this.campaignId, object.campaignId) || !Objects.equal(this.creativeCategory, object.creativeCategory) || !Objects.equal(this.advertiser, object.advertiser) || !Objects.equal(this.creativeCompanion, object.creativeCompanion) ? false : true;
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, so equal objects get equal hash codes. Keep both
    // lists identical when fields change.
    return Objects.hashCode(id, proofOfPlayUrl, expirationUrl, displayTime, leaseExpiry, displayAreaId, creativeId, assetId, assetUrl, width, height, mimeType, lengthInSeconds, lengthInMilliseconds, campaignId, creativeCategory, advertiser, creativeCompanion);
  }

  @Override
  public String toString() {
    // Fields are added in declaration order, so the text lists them in the same order as the
    // class.
    Objects.ToStringHelperWrapper helper = Objects.toStringHelper(this);
    helper.add("id", id);
    helper.add("proofOfPlayUrl", proofOfPlayUrl);
    helper.add("expirationUrl", expirationUrl);
    helper.add("displayTime", displayTime);
    helper.add("leaseExpiry", leaseExpiry);
    helper.add("displayAreaId", displayAreaId);
    helper.add("creativeId", creativeId);
    helper.add("assetId", assetId);
    helper.add("assetUrl", assetUrl);
    helper.add("width", width);
    helper.add("height", height);
    helper.add("mimeType", mimeType);
    helper.add("lengthInSeconds", lengthInSeconds);
    helper.add("lengthInMilliseconds", lengthInMilliseconds);
    helper.add("campaignId", campaignId);
    helper.add("creativeCategory", creativeCategory);
    helper.add("advertiser", advertiser);
    helper.add("creativeCompanion", creativeCompanion);
    return helper.toString();
  }

}
