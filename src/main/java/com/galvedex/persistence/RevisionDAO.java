package com.galvedex.persistence;

import com.galvedex.model.Catalog;
import com.galvedex.model.Channel;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.Revision;
import com.galvedex.portal.config.SearchParams;

import java.util.Date;
import java.util.List;

/**
 * Revisions of a channel's catalog; a null channel or catalog means the reference price book.
 */
public interface RevisionDAO extends GenericDAO<Revision> {

    /**
     * The revision that started last, up to now; null when none has started.
     */
    Revision getCurrentRevision(Channel channel);

    /**
     * The first revision that has not started: a planned one (start date after now) before the
     * open one (no start date); null when there is none.
     */
    Revision getFutureRevision(Channel channel);

    /**
     * The revision in effect at the date; a null date means the open revision.
     */
    Revision getRevisionForTheDateGiven(Date date, Channel channel);

    /**
     * Revisions that started before the date; a null params orders them by start date.
     */
    List<Revision> getHistoryRevisions(Channel channel, Date date, SearchParams params);

    /**
     * The revisions that have started, oldest first, so the current one is last.
     */
    List<Revision> getAllRevisions(Catalog catalog);

    /**
     * Every revision of the catalog, in the order they were created.
     */
    List<Revision> locateAllCatalogRevisions(Catalog catalog);

    /**
     * Start date of the reference price book's planned revision, or null when none is planned.
     */
    Date getReferencePriceBookPlanndedRevisionDate();

    /**
     * Start dates of the reference price book revisions before the current one in which the
     * bundle's entitlements changed, latest first.
     */
    List<Date> getRevisionHistoryForEntitlements(ProductBundle bundle);
}
