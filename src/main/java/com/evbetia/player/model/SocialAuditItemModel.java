/*
 * Carries one social-audit entry: an item id and its audit status.
 */
package com.evbetia.player.model;

import com.google.gson.annotations.Expose;

public class SocialAuditItemModel {

    @Expose
    public String itemId;

    @Expose
    public String auditStatus;

}
