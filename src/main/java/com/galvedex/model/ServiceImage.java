/*
 * Maps one row of service_images, an image path and image type tied to one service. The foreign
 * key is held here, so setService decides which service the image belongs to. The two text fields
 * have no @Column, so their columns take the field names.
 */
package com.galvedex.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * An image (e.g. a logo) of a service, by type and path.
 */
@Entity
@Table(name = "service_images")
public class ServiceImage implements EntityBase {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "service_id")
    private Service service;

    private String imagepath;

    private String imagetype;

    public Long getId() {
        return id;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public void setImagepath(String imagepath) {
        this.imagepath = imagepath;
    }

    public void setImagetype(String imagetype) {
        this.imagetype = imagetype;
    }
}
