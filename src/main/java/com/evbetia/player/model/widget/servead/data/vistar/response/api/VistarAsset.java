/*
 * Holds one asset entry read from a JSON response: Gson fills the public fields from the
 * snake_case keys, and VistarAssetResponse carries a list of these objects. Fields are reachable
 * directly or through getter/setter pairs. equals, hashCode and toString cover the same twelve
 * fields.
 */
package com.evbetia.player.model.widget.servead.data.vistar.response.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evbetia.player.util.Objects;

public class VistarAsset {

  /**
   * Both annotations are needed per field: SerializedName supplies the key, and Expose keeps the
   * field when Gson is set to ignore unannotated fields.
   */
  @SerializedName("asset_id")
  @Expose
  public String assetId;
  @SerializedName("creative_id")
  @Expose
  public String creativeId;
  @SerializedName("campaign_id")
  @Expose
  public String campaignId;
  @SerializedName("asset_url")
  @Expose
  public String assetUrl;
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
   * The length fields are Integer here, but Long in VistarAdvertisement, so values copied between
   * the two classes need a conversion.
   */
  @SerializedName("length_in_seconds")
  @Expose
  public Integer lengthInSeconds;
  @SerializedName("length_in_milliseconds")
  @Expose
  public Integer lengthInMilliseconds;
  @SerializedName("creative_category")
  @Expose
  public String creativeCategory;
  @SerializedName("advertiser")
  @Expose
  public String advertiser;
  /**
   * creativeName appears only on assets and has no counterpart in VistarAdvertisement.
   */
  @SerializedName("creative_name")
  @Expose
  public String creativeName;

  public String getAssetId() {
    return assetId;
  }

  public void setAssetId(String assetId) {
    this.assetId = assetId;
  }

  public String getCreativeId() {
    return creativeId;
  }

  public void setCreativeId(String creativeId) {
    this.creativeId = creativeId;
  }

  public String getCampaignId() {
    return campaignId;
  }

  public void setCampaignId(String campaignId) {
    this.campaignId = campaignId;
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

  public Integer getLengthInSeconds() {
    return lengthInSeconds;
  }

  public void setLengthInSeconds(Integer lengthInSeconds) {
    this.lengthInSeconds = lengthInSeconds;
  }

  public Integer getLengthInMilliseconds() {
    return lengthInMilliseconds;
  }

  public void setLengthInMilliseconds(Integer lengthInMilliseconds) {
    this.lengthInMilliseconds = lengthInMilliseconds;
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

  public String getCreativeName() {
    return creativeName;
  }

  public void setCreativeName(String creativeName) {
    this.creativeName = creativeName;
  }

  /**
   * The result is true only for the same exact class with all twelve fields matching through
   * Objects.equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // The exact class check keeps subclasses unequal to this class.
    if ((obj == null) || (obj.getClass() != VistarAsset.class)) {
      return false;
    }
    VistarAsset object = (VistarAsset) obj;
    // Any differing pair makes the chained condition true and the ternary returns false. For
    // example, assets differing only in mimeType compare unequal, and with no difference the
    // result is true.
    return !Objects.equal(this.assetId, object.assetId) || !Objects.equal(this.creativeId, object.creativeId) || !Objects.equal(this.campaignId, object.campaignId) || !Objects.equal(this.assetUrl, object.assetUrl) || !Objects.equal(this.width, object.width) || !Objects.equal(this.height, object.height) || !Objects.equal(this.mimeType, object.mimeType) || !Objects.equal(this.lengthInSeconds, object.lengthInSeconds) || !Objects.equal(this.lengthInMilliseconds, object.lengthInMilliseconds) || !Objects.equal(this.creativeCategory, object.creativeCategory) || !Objects.equal(this.advertiser, object.advertiser) || !Objects.equal(this.creativeName, object.creativeName) ? false : true;
  }

  @Override
  public int hashCode() {
    // Hashes the same twelve fields equals compares, keeping equal objects on equal hash codes.
    return Objects.hashCode(assetId, creativeId, campaignId, assetUrl, width, height, mimeType, lengthInSeconds, lengthInMilliseconds, creativeCategory, advertiser, creativeName);
  }

  @Override
  public String toString() {
    // Fields are appended in declaration order.
    Objects.ToStringHelperWrapper helper = Objects.toStringHelper(this);
    helper.add("assetId", assetId);
    helper.add("creativeId", creativeId);
    helper.add("campaignId", campaignId);
    helper.add("assetUrl", assetUrl);
    helper.add("width", width);
    helper.add("height", height);
    helper.add("mimeType", mimeType);
    helper.add("lengthInSeconds", lengthInSeconds);
    helper.add("lengthInMilliseconds", lengthInMilliseconds);
    helper.add("creativeCategory", creativeCategory);
    helper.add("advertiser", advertiser);
    helper.add("creativeName", creativeName);
    return helper.toString();
  }

}
