/*
 * Maps a product search reply: a count plus lists of ProductDetail hits and ProductRefinements
 * entries, each under its JSON key.
 */
package com.capgemini.capcafe.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Search Product
 */
public class ProductSearch {
    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

  /**
   * Kept as a String; Gson stores a numeric count as its text, so callers must parse it before
   * comparing it with hits.size().
   */
  @SerializedName("count")
      private String count;

    public List<ProductDetail> getHits() {
        return hits;
    }

    public void setHits(List<ProductDetail> hits) {
        this.hits = hits;
    }

    public List<ProductRefinements> getRefinements() {
        return refinements;
    }

    public void setRefinements(List<ProductRefinements> refinements) {
        this.refinements = refinements;
    }

    @SerializedName("refinements")
    private List<ProductRefinements> refinements;

    @SerializedName("hits")
    private List<ProductDetail> hits;

}
