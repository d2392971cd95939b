/*
 * Holds one page of marketplace listings with its total, offset and limit, plus mod counts mapped
 * from snake_case names.
 */
package com.brivezo.marketplace;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** One page of marketplace listings. */
public final class ListingPage {
    public List<Listing> items = List.of();
    public int total;
    public int offset;
    public int limit;
    @SerializedName("mods_auto") public boolean modsAuto;
    @SerializedName("mods_hidden") public int modsHidden;
}
