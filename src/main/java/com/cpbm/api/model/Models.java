package com.cpbm.api.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The API models (JAXB root "models"): per class, its element names and the properties responses show.
 */
@XmlRootElement(name = "models")
@XmlAccessorType(XmlAccessType.FIELD)
public class Models {

    /**
     * Starts empty, so a document with no model elements leaves an empty list rather than null.
     */
    @XmlElement(name = "model")
    private List<Model> model = new ArrayList<Model>();

    /**
     * Returns the live list, not a copy, so changes made by callers alter this object.
     */
    public List<Model> getModel() {
        return model;
    }

    /**
     * One class: its Java name, the element names of a list of it and of one item.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Model {

        @XmlAttribute(required = true)
        private String className;

        /**
         * Optional, like itemName; null when the attribute is absent.
         */
        @XmlAttribute
        private String listName;

        @XmlAttribute
        private String itemName;

        @XmlElement(name = "property")
        private List<Property> property = new ArrayList<Property>();

        public String getClassName() {
            return className;
        }

        public String getListName() {
            return listName;
        }

        public String getItemName() {
            return itemName;
        }

        public List<Property> getProperty() {
            return property;
        }

        /**
         * One property by its Java name; minimal ones also show in the short form, and for a
         * collection of entities innerProperty names the element of each item.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Property {

            @XmlAttribute(required = true)
            private String name;

            /**
             * A primitive, so an absent attribute reads as false.
             */
            @XmlAttribute
            private boolean minimal;

            /**
             * Null when absent. Its type is Property again, so nesting can go several levels deep.
             */
            @XmlElement
            private Property innerProperty;

            public String getName() {
                return name;
            }

            public boolean isMinimal() {
                return minimal;
            }

            public Property getInnerProperty() {
                return innerProperty;
            }
        }
    }
}
