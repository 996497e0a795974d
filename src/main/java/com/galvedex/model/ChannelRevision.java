/*
 * Holds in memory one channel's bundle and product revisions at one revision, each kept both as a
 * list and as a map keyed by bundle or product. The setters swap whole collections and nothing
 * keeps a list and its map in step, so callers fill both.
 */
package com.galvedex.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Not persisted: what a channel (null: the reference price book) offers at one revision, i.e.
 * its bundle and product revisions, as a list and as a map by bundle or product. Cached channel
 * revisions are handed out as (shallow) clones.
 */
public class ChannelRevision implements Cloneable {

    private Channel channel;

    private Revision revision;

    /**
     * Starts empty and is null only if a setter is given null.
     */
    private List<ProductBundleRevision> productBundleRevisions = new ArrayList<ProductBundleRevision>();

    private Map<ProductBundle, ProductBundleRevision> productBundleRevisionsMap =
            new HashMap<ProductBundle, ProductBundleRevision>();

    private List<ProductRevision> productRevisions = new ArrayList<ProductRevision>();

    private Map<Product, ProductRevision> productRevisionsMap = new HashMap<Product, ProductRevision>();

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public Revision getRevision() {
        return revision;
    }

    public void setRevision(Revision revision) {
        this.revision = revision;
    }

    public List<ProductBundleRevision> getProductBundleRevisions() {
        return productBundleRevisions;
    }

    public void setProductBundleRevisions(List<ProductBundleRevision> productBundleRevisions) {
        this.productBundleRevisions = productBundleRevisions;
    }

    public Map<ProductBundle, ProductBundleRevision> getProductBundleRevisionsMap() {
        return productBundleRevisionsMap;
    }

    public void setProductBundleRevisionsMap(Map<ProductBundle, ProductBundleRevision> productBundleRevisionsMap) {
        this.productBundleRevisionsMap = productBundleRevisionsMap;
    }

    public List<ProductRevision> getProductRevisions() {
        return productRevisions;
    }

    public void setProductRevisions(List<ProductRevision> productRevisions) {
        this.productRevisions = productRevisions;
    }

    public Map<Product, ProductRevision> getProductRevisionsMap() {
        return productRevisionsMap;
    }

    public void setProductRevisionsMap(Map<Product, ProductRevision> productRevisionsMap) {
        this.productRevisionsMap = productRevisionsMap;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies the fields only: the clone shares these lists and maps, so adding to
        // them through a clone changes the original too; give a clone new collections through the
        // setters before changing it. The class is Cloneable, so the exception is not thrown here.
        return super.clone();
    }
}
