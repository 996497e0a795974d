package com.galvedex.persistence;

import com.galvedex.model.PromotionSignup;
import com.galvedex.model.PromotionToken;

/**
 * Signups are found by address or by the token issued for them; both give null when nothing
 * matches.
 */
public interface PromotionSignupDAO extends GenericDAO<PromotionSignup> {

    /**
     * The latest signup with this address, or null.
     */
    PromotionSignup findByEmail(String email);

    /**
     * The signup the token was issued for, or null (also for a null token).
     */
    PromotionSignup findByToken(PromotionToken token);
}
