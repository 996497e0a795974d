package com.galvedex.event;

import com.galvedex.model.PromotionSignup;
import com.galvedex.model.User;
import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Payload of a promotion token to mail to a signup, with an optional user to copy.
 */
@XStreamAlias("GeneratePromotionToken")
public class GeneratePromotionToken implements EventPayload {

    private final String url;

    private final PromotionSignup signup;

    /**
     * May be null. The mailer then sends no copy.
     */
    private final User ccUser;

    /**
     * The signup must not be null when mailed, because its email becomes the recipient.
     */
    public GeneratePromotionToken(String url, PromotionSignup signup, User ccUser) {
        this.url = url;
        this.signup = signup;
        this.ccUser = ccUser;
    }

    public String getUrl() {
        return url;
    }

    public PromotionSignup getSignup() {
        return signup;
    }

    public User getCcUser() {
        return ccUser;
    }
}
