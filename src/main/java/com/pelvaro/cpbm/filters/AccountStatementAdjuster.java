package com.pelvaro.cpbm.filters;

import com.galvedex.model.billing.AccountStatement;

/**
 * Customization hook that may change an account statement after it is created and before it is posted.
 */
public interface AccountStatementAdjuster {

    /**
     * Called on the saved statement; the caller saves it again afterwards.
     */
    void afterCreate(AccountStatement accountStatement);

    /**
     * Runs before posting, so changes made here are part of what is posted.
     */
    void beforePost(AccountStatement accountStatement);
}
