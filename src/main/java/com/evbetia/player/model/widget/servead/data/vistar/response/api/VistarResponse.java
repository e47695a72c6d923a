/*
 * Wraps the JSON "advertisement" array as a list of VistarAdvertisement, the top level from which
 * individual ads are read. Equality, hashing and text form all depend only on that one list.
 */
package com.evbetia.player.model.widget.servead.data.vistar.response.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evbetia.player.util.Objects;

import java.util.List;

public class VistarResponse {

  @SerializedName("advertisement")
  @Expose
  public List<VistarAdvertisement> advertisement = null;

  public List<VistarAdvertisement> getAdvertisement() {
    return advertisement;
  }

  public void setAdvertisement(List<VistarAdvertisement> advertisement) {
    this.advertisement = advertisement;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if ((obj == null) || (obj.getClass() != VistarResponse.class)) {
      return false;
    }
    VistarResponse object = (VistarResponse) obj;
    // Equality rests only on the advertisement lists, compared through Objects.equal, and the
    // exact class check above excludes subclasses.
    return Objects.equal(this.advertisement, object.advertisement);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(advertisement);
  }

  @Override
  public String toString() {
    Objects.ToStringHelperWrapper helper = Objects.toStringHelper(this);
    helper.add("advertisement", advertisement);
    return helper.toString();
  }
}
