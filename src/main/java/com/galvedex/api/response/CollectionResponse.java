/*
 * Holds a collection for an API response together with the element names to use for the list and
 * for each item. All three fields are set once by the constructor and are only read afterwards.
 */
package com.galvedex.api.response;

import java.util.Collection;

/**
 * A collection for an API response, with optional element names for the list and its items.
 */
public class CollectionResponse<T> {

    private final Collection<T> collectionResponse;

    private final String collectionListName;

    private final String collectionItemName;

    /**
     * The collection is stored as passed, not copied, so later changes to it show in the response;
     * either name may be null.
     */
    public CollectionResponse(Collection<T> collectionResponse, String collectionListName,
            String collectionItemName) {
        this.collectionResponse = collectionResponse;
        this.collectionListName = collectionListName;
        this.collectionItemName = collectionItemName;
    }

    public Collection<T> getCollectionResponse() {
        return collectionResponse;
    }

    public String getCollectionListName() {
        return collectionListName;
    }

    public String getCollectionItemName() {
        return collectionItemName;
    }
}
