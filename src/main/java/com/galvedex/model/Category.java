/*
 * Maps a category row that carries only its generated id.
 */
package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A product category; products are filed under one.
 */
@Entity
@Table(name = "categories")
public class Category implements EntityBase {

    private static final long serialVersionUID = 1L;

    /**
     * Generated by the database on insert, so it is null until the row is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    public Long getId() {
        return id;
    }
}
