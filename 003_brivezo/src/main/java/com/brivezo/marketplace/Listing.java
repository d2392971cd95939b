package com.brivezo.marketplace;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** One marketplace listing, as returned by the API. */
public final class Listing {
    public String id;
    public String slug;
    public String title;
    public String description;
    public String author;
    public String category;
    public String format;
    @SerializedName("file_name") public String fileName;
    @SerializedName("file_size") public long fileSize;
    /**
     * Boxed so a value the API omits stays null instead of 0.
     */
    @SerializedName("block_count") public Integer blockCount;
    @SerializedName("size_x") public Integer sizeX;
    @SerializedName("size_y") public Integer sizeY;
    @SerializedName("size_z") public Integer sizeZ;
    public Boolean modded;
    /**
     * Lists default to empty immutable lists when the API omits the field.
     */
    public List<String> tags = List.of();
    public int downloads;
    public int likes;
    public int dislikes;
    @SerializedName("my_vote") public String myVote;
    public boolean picked;
    @SerializedName("is_owner") public boolean isOwner;
    @SerializedName("created_at") public long createdAt;
    @SerializedName("updated_at") public long updatedAt;
    @SerializedName("preview_url") public String previewUrl;
    @SerializedName("preview_urls") public List<String> previewUrls = List.of();
    /** Per-image ids aligned with previewUrls. */
    @SerializedName("preview_ids") public List<String> previewIds = List.of();
    /** Thumbnail derivatives of previewUrls. */
    @SerializedName("preview_thumb_urls") public List<String> previewThumbUrls = List.of();
    /** Card-sized derivatives of previewUrls. */
    @SerializedName("preview_card_urls") public List<String> previewCardUrls = List.of();
    @SerializedName("download_url") public String downloadUrl;

    /** The URLs to load for one gallery's tiles: a derivative list when one is aligned
     *  with previewUrls, else the full images. */
    public List<String> cardUrls() {
        // Card derivatives win over thumbnails, but only when their size equals previewUrls'.
        // Example: 3 previews and 2 card URLs falls back to thumbnails, else to the full images.
        if (alignedWithGallery(previewCardUrls)) return previewCardUrls;
        if (alignedWithGallery(previewThumbUrls)) return previewThumbUrls;
        return previewUrls;
    }

    private boolean alignedWithGallery(List<String> candidate) {
        // Null-safe on both lists; an empty candidate never counts as aligned.
        return candidate != null && !candidate.isEmpty()
                && previewUrls != null && candidate.size() == previewUrls.size();
    }
}
