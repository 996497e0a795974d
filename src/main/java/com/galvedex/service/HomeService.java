package com.galvedex.service;

import com.galvedex.model.HomeObject;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Builds the dashboard data of a tenant or user.
 */
public interface HomeService {

    List<HashMap<String, String>> getUserHomeObjectList(Tenant tenant, User user);

    /**
     * Dashboard data as of the given date, which need not be today.
     */
    HomeObject getHomeObject(Tenant tenant, User user, Date date);
}
