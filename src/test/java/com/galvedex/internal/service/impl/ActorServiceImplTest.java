package com.galvedex.internal.service.impl;

import static org.junit.Assert.assertEquals;

import com.galvedex.internal.service.ActorService;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Events, audit rows and created_by columns name the actor: the authenticated user, or the portal
 * system user when nobody is (start-up; batch jobs log in as "portal" by name, see Main).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath:applicationContext.xml")
public class ActorServiceImplTest {

    @Autowired
    private ActorService actorService;

    @After
    public void logout() {
        // Clearing here keeps an authentication set in one test from reaching the next test on the
        // same thread.
        SecurityContextHolder.clearContext();
    }

    @Test
    public void withNobodyAuthenticatedTheActorIsThePortalUser() {
        // Cleared first as well, in case another test class left an authentication behind.
        SecurityContextHolder.clearContext();
        // Seeded user 2 is "portal".
        assertEquals(Long.valueOf(2), actorService.getActor().getId());
    }

    @Test
    public void anAuthenticatedUsernameIsLookedUp() {
        // No credentials or authorities are given; the name alone finds seeded user 1, "root".
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken("root", null, Collections.emptyList()));
        assertEquals(Long.valueOf(1), actorService.getActor().getId());
    }
}
