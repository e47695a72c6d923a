/*
 * Holds one companion creative read from JSON and gives it value semantics: equals, hashCode and
 * toString all use the same five fields.
 */
package com.evbetia.player.model.widget.servead.data.vistar.response.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evbetia.player.util.Objects;

/**
 * Gson model of one companion creative of an advertisement. Boxed fields stay null when their key
 * is missing from the JSON.
 */
public class VistarCreativeCompanion {

  @SerializedName("asset_id")
  @Expose
  public String assetId;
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

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Needs an exact class match, so an instance of a subclass is never equal to a plain
    // VistarCreativeCompanion, even with the same field values.
    if ((obj == null) || (obj.getClass() != VistarCreativeCompanion.class)) {
      return false;
    }
    VistarCreativeCompanion object = (VistarCreativeCompanion) obj;
    // Compares the same five fields that hashCode combines, so equal objects get equal hashes.
    return Objects.equal(this.assetId, object.assetId) && Objects.equal(this.assetUrl, object.assetUrl) && Objects.equal(this.width, object.width) && Objects.equal(this.height, object.height) && Objects.equal(this.mimeType, object.mimeType);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(assetId, assetUrl, width, height, mimeType);
  }

  @Override
  public String toString() {
    // Lists every field by name, in declaration order.
    Objects.ToStringHelperWrapper helper = Objects.toStringHelper(this);
    helper.add("assetId", assetId);
    helper.add("assetUrl", assetUrl);
    helper.add("width", width);
    helper.add("height", height);
    helper.add("mimeType", mimeType);
    return helper.toString();
  }
}
