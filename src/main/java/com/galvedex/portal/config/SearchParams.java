package com.galvedex.portal.config;

/**
 * Ordering and paging for a DAO search. By default the results are ordered by id, ascending,
 * from the first row, with no limit (a max results of zero or less means no limit).
 */
public class SearchParams {

    /**
     * Direction applied to the orderBy column.
     */
    public enum Order {
        ASC, DESC
    }

    /**
     * Sort column name, used as given; defaults to id.
     */
    private String orderBy = "id";

    private Order order = Order.ASC;

    /**
     * Rows skipped before the first one returned. With start 20 and maxResults 10, a search
     * returns rows 21 to 30.
     */
    private int start = 0;

    /**
     * Zero or less returns every row from start onward.
     */
    private int maxResults = 0;

    public String getOrderBy() {
        return orderBy;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    /**
     * Sets the column and its direction in one call, so a new column always comes with an explicit
     * direction.
     */
    public void setOrderBy(String orderBy, Order order) {
        this.orderBy = orderBy;
        this.order = order;
    }

    public int getStart() {
        return start;
    }

    /**
     * Returns this so paging calls chain, as in new SearchParams().setStart(20).setMaxResults(10).
     */
    public SearchParams setStart(int start) {
        this.start = start;
        return this;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public SearchParams setMaxResults(int maxResults) {
        this.maxResults = maxResults;
        return this;
    }

}
