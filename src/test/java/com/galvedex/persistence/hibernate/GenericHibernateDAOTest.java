/*
 * Saves three channels whose names share the gh- prefix, one of them marked removed, and runs the
 * inherited finders of ChannelDAO against them. It covers id lookups, condition maps whose keys
 * carry an operator suffix, the finders that skip soft-deleted rows, and ordered paging and
 * counting. The where helper always adds a name_like condition on the prefix, so seeded channels
 * stay out of the results.
 */
package com.galvedex.persistence.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvedex.model.Channel;
import com.galvedex.persistence.ChannelDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.ObjectRetrievalFailureException;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * The rules every DAO inherits, through the channel DAO bean: lookups by id, the "property_operator"
 * condition keys, soft-deleted rows, paging, ordering and count.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
@Transactional
public class GenericHibernateDAOTest {

    @Autowired
    private ChannelDAO channelDAO;

    private Channel alpha;

    private Channel beta;

    private Channel gone;

    @Before
    public void saveChannels() {
        alpha = channel("gh-alpha", "A1");
        beta = channel("gh-beta", "B2");
        gone = channel("gh-gone", "C3");
        // Setting removed makes this channel soft-deleted: the plain finders below still return
        // it, but the ExcludingSoftDeleted ones do not.
        gone.setRemoved(new Date());
        channelDAO.flush();
    }

    private Channel channel(String name, String code) {
        Channel channel = new Channel();
        channel.setName(name);
        channel.setCode(code);
        // Returns the saved channel so the test keeps the instance that carries the generated id.
        return channelDAO.save(channel);
    }

    private List<Channel> where(String key, Object value) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("name_like", "gh-%");
        conditions.put(key, value);
        return channelDAO.findByCriteria(new SearchParams(), conditions);
    }

    private List<String> names(List<Channel> channels) {
        List<String> names = new ArrayList<String>();
        for (Channel channel : channels) {
            names.add(channel.getName());
        }
        return names;
    }

    @Test
    public void findsByIdAndRejectsBadIds() {
        // find also accepts the id as a string and parses it.
        assertEquals("gh-beta", channelDAO.find(String.valueOf(beta.getId())).getName());
        try {
            channelDAO.find("beta");
            fail();
        } catch (NumberFormatException e) {
            // The failure message names both the bad value in brackets and the entity class.
            assertTrue(e.getMessage().contains("[beta]") && e.getMessage().contains(Channel.class.getName()));
        }
        try {
            // An unknown id throws Spring's ObjectRetrievalFailureException rather than returning
            // null.
            channelDAO.find(-1L);
            fail();
        } catch (ObjectRetrievalFailureException expected) {
        }
    }

    @Test
    public void conditionKeysPickTheirOperator() {
        // A key with no suffix means equality, the same as _eq.
        assertEquals(names(where("code", "B2")), names(where("code_eq", "B2")));
        assertEquals("[gh-beta]", names(where("code", "B2")).toString());
        assertEquals("[gh-alpha, gh-gone]", names(where("code_ne", "B2")).toString());
        // Codes are compared as strings, and _lt is strict, so C3 itself is excluded.
        assertEquals("[gh-alpha, gh-beta]", names(where("code_lt", "C3")).toString());
        assertEquals("[gh-beta, gh-gone]", names(where("code_ge", "B2")).toString());
        assertEquals("[gh-alpha, gh-gone]", names(where("code_in", new Object[] { "A1", "C3" })).toString());
        // _ilike ignores case, so the upper-case pattern matches gh-beta.
        assertEquals("[gh-beta]", names(where("name_ilike", "GH-B%")).toString());
        // The null-test suffixes ignore the value stored under the key.
        assertEquals("[gh-gone]", names(where("removed_isnotnull", null)).toString());
        assertEquals("[gh-alpha, gh-beta]", names(where("removed_isnull", null)).toString());
        // _between includes both bounds: A1 and B2 lie within A0..B9 and C3 does not. A
        // one-element array is rejected with IllegalArgumentException.
        assertEquals("[gh-alpha, gh-beta]", names(where("code_between", new Object[] { "A0", "B9" })).toString());
        try {
            where("code_between", new Object[] { "A0" });
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void softDeletedRowsAreLeftOut() {
        // The soft-deleted channel is not found by id even though its row exists, and a string id
        // works as well as a Long.
        assertNull(channelDAO.findDistinctByCriteriaExcludingSoftDeleted(gone.getId()));
        assertEquals(alpha.getId(), channelDAO.findDistinctByCriteriaExcludingSoftDeleted(String.valueOf(alpha.getId())).getId());
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("name_like", "gh-%");
        assertEquals("[gh-alpha, gh-beta]", names(channelDAO.findByCriteriaExcludingSoftDeleted(new SearchParams(), conditions)).toString());
    }

    @Test
    public void pagesOrdersAndCounts() {
        SearchParams params = new SearchParams();
        // Descending by name gives gh-gone, gh-beta, gh-alpha. Start 1 skips the first of these,
        // so start is a zero-based offset, and max 2 keeps the other two.
        params.setOrderBy("name", SearchParams.Order.DESC);
        params.setStart(1).setMaxResults(2);
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("name_like", "gh-%");
        assertEquals("[gh-beta, gh-alpha]", names(channelDAO.findByCriteria(params, conditions)).toString());
        // count agrees with an unpaged findAll.
        assertEquals(channelDAO.findAll(new SearchParams()).size(), channelDAO.count());
        // This hand-written HQL count has no soft-delete filter, so the removed channel makes the
        // total 3.
        assertEquals(3, channelDAO.findCountByQuery("select count(*) from Channel where name like :p",
                java.util.Collections.<String, Object> singletonMap("p", "gh-%")));
    }
}
