package com.brivezo.marketplace;

import java.util.List;

/** Listing counts per category, as returned by the API. */
public final class Facets {
    public List<Facet> categories = List.of();

    public static class Facet {
        public String value;
        public int count;
    }
}
