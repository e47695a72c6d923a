/*
 * Wraps the JSON "asset" array as a list of VistarAsset. Equality, hashing and text form all
 * depend only on that list.
 */
package com.evbetia.player.model.widget.servead.data.vistar.response.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evbetia.player.util.Objects;

import java.util.List;

public class VistarAssetResponse {

  @SerializedName("asset")
  @Expose
  public List<VistarAsset> asset = null;

  public List<VistarAsset> getAsset() {
    return this.asset;
  }

  public void setAsset(List<VistarAsset> asset) {
    this.asset = asset;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if ((obj == null) || (obj.getClass() != VistarAssetResponse.class)) {
      return false;
    }
    VistarAssetResponse object = (VistarAssetResponse) obj;
    // Two responses are equal when their lists compare equal through Objects.equal.
    return Objects.equal(this.asset, object.asset);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(asset);
  }

  @Override
  public String toString() {
    Objects.ToStringHelperWrapper helper = Objects.toStringHelper(this);
    helper.add("asset", asset);
    return helper.toString();
  }
}
