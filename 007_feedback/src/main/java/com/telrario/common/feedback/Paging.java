package com.telrario.common.feedback;

/** One page of a list: 1-based {@code page} of {@code pages}, entries {@code from} (inclusive) to {@code to} (exclusive). */
public record Paging(int page, int pages, int from, int to) {

    /** Page {@code page} of {@code total} entries at {@code perPage} a page, clamped to the pages there are (at least one). */
    public static Paging of(int total, int perPage, int page) {
        int per = Math.max(1, perPage);
        int pages = Math.max(1, (total + per - 1) / per);
        int p = Math.clamp(page, 1, pages);
        int from = Math.min(total, (p - 1) * per);
        return new Paging(p, pages, from, Math.min(total, from + per));
    }

    public boolean single() {
        return pages == 1;
    }

    public boolean hasPrev() {
        return page > 1;
    }

    public boolean hasNext() {
        return page < pages;
    }
}
