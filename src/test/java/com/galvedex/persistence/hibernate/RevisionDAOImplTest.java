/*
 * Builds dated revisions for the catalog of channel 1 and for the reference price book (null
 * catalog or channel), placed relative to one whole-second now, with each set ending in an undated
 * open revision. It then checks which revision RevisionDAO returns as current, as future, or as in
 * effect at a given date. plan gives the seeded open revision of each a future start date, making
 * it the planned revision, before a new open one is saved.
 */
package com.galvedex.persistence.hibernate;

import static org.junit.Assert.assertEquals;

import com.galvedex.model.Catalog;
import com.galvedex.model.Channel;
import com.galvedex.model.Revision;
import com.galvedex.persistence.ChannelDAO;
import com.galvedex.persistence.RevisionDAO;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * Start dates decide which revision of a channel, or of the reference price book (null channel),
 * is current, planned or in effect at a date; the other catalog's revisions are interleaved so a
 * query that ignores the catalog picks the wrong one.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
@Transactional
public class RevisionDAOImplTest {

    private static final long HOUR = 60L * 60 * 1000;

    private static final long DAY = 24 * HOUR;

    @Autowired
    private RevisionDAO revisionDAO;

    @Autowired
    private ChannelDAO channelDAO;

    private Channel channel;

    // Whole seconds, as the start_date column keeps them.
    private final long now = System.currentTimeMillis() / 1000 * 1000;

    /**
     * Reference offsets: started two days ago, planned two days ahead, open with no date.
     */
    private Revision referenceStarted, referencePlanned, referenceOpen;

    /**
     * Channel offsets: three days and one hour ago, planned a day ahead, open with no date. The
     * reference revision from two days ago falls between the first two.
     */
    private Revision channelOld, channelCurrent, channelPlanned, channelOpen;

    @Before
    public void saveRevisions() {
        channel = channelDAO.find(1L);
        referenceStarted = revision(null, -2 * DAY);
        // getFutureRevision is called before the new open revision below is saved, so it returns
        // the seeded open one, which then gets dated.
        referencePlanned = plan(revisionDAO.getFutureRevision(null), 2 * DAY);
        referenceOpen = revision(null, null);
        channelOld = revision(channel.getCatalog(), -3 * DAY);
        channelCurrent = revision(channel.getCatalog(), -HOUR);
        channelPlanned = plan(revisionDAO.getFutureRevision(channel), DAY);
        channelOpen = revision(channel.getCatalog(), null);
        revisionDAO.flush();
    }

    private Revision revision(Catalog catalog, Long fromNow) {
        // A null offset leaves the start date null, which makes this the open revision.
        return revisionDAO.save(new Revision(catalog, fromNow == null ? null : new Date(now + fromNow), null, null));
    }

    /** Dates the open revision (the seeded one) as the services do before they open the next. */
    private Revision plan(Revision open, long fromNow) {
        open.setStartDate(new Date(now + fromNow));
        // The instance merge returns is the one the assertions compare against.
        return revisionDAO.merge(open);
    }

    @Test
    public void theCurrentRevisionIsTheLatestStartedOne() {
        // Of the channel's started revisions, the one from an hour ago is the latest. The
        // reference revision from two days ago is newer than the channel's old one but belongs to
        // the other catalog.
        assertEquals(channelCurrent, revisionDAO.getCurrentRevision(channel));
        // The reference book's planned revision also has a start date, but it lies in the future,
        // so the revision from two days ago is current.
        assertEquals(referenceStarted, revisionDAO.getCurrentRevision(null));
    }

    @Test
    public void theFutureRevisionIsThePlannedOneBeforeTheOpenOne() {
        assertEquals(channelPlanned, revisionDAO.getFutureRevision(channel));
        assertEquals(referencePlanned, revisionDAO.getFutureRevision(null));
        assertEquals(referencePlanned.getStartDate().getTime(),
                revisionDAO.getReferencePriceBookPlanndedRevisionDate().getTime());
    }

    @Test
    public void aDateGivesTheRevisionInEffectThenAndNoDateTheOpenOne() {
        Date dayAndHalfAgo = new Date(now - 36 * HOUR);
        // Thirty-six hours ago the channel's three-day-old revision was in effect and its hour-old
        // one had not yet started. For the reference book it was the revision from two days ago.
        assertEquals(channelOld, revisionDAO.getRevisionForTheDateGiven(dayAndHalfAgo, channel));
        assertEquals(referenceStarted, revisionDAO.getRevisionForTheDateGiven(dayAndHalfAgo, null));
        // Three days ahead the planned revision has started; the open revision, which has no date,
        // is not chosen for a given date.
        assertEquals(channelPlanned, revisionDAO.getRevisionForTheDateGiven(new Date(now + 3 * DAY), channel));
        // A null date picks the open revision.
        assertEquals(channelOpen, revisionDAO.getRevisionForTheDateGiven(null, channel));
        assertEquals(referenceOpen, revisionDAO.getRevisionForTheDateGiven(null, null));
    }
}
