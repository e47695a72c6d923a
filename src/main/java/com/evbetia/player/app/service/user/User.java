/*
 * Data holder for a user's profile, filled from the login response JSON and stored inside the
 * persisted login data.
 */
package com.evbetia.player.app.service.user;

import com.google.gson.annotations.Expose;

public class User {
  @Expose
  public String firstName;
  @Expose
  public String lastName;
  @Expose
  public String loginName;
  @Expose
  public String userKey;
  @Expose
  public String companyKey;
  @Expose
  public String envType;
  @Expose
  public Long licenseExpirationDate;
}
