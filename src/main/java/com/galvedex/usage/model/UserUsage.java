package com.galvedex.usage.model;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import com.galvedex.model.User;

/**
 * Usage and spend to date of one product by a user in one billing period.
 */
@Entity
@Table(name = "user_usage")
public class UserUsage extends UsageToDate {

    private static final long serialVersionUID = 1L;

    /**
     * user_id may not be null, so the user must be set before saving; the other columns come from
     * UsageToDate.
     */
    @ManyToOne
    @JoinColumn(name = "user_id", nullable = false)
    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
