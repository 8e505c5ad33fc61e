/*
 * JAXB mapping of the schema XML file: a root edgeDatabaseSchema element holds edgeTable elements,
 * each with name and scope attributes, column elements and optional foreignKey and primaryKey
 * elements. EdgeDatabaseManagement unmarshals the file into these classes and also builds
 * EdgeTable and Column objects by hand from database metadata, so both sides of its comparison
 * share this model. Field access is used, so JAXB reads and writes the fields directly and the
 * accessors matter only to Java callers.
 */
package com.ca.arcserve.edge.setup;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "edgeTable"
})
@XmlRootElement(name = "edgeDatabaseSchema")
public class EdgeDatabaseSchema {

    @XmlElement(required = true)
    protected List<EdgeTable> edgeTable;

    // Creates the list on first use, so it is never null and callers add tables through the
    // returned live list.
    public List<EdgeTable> getEdgeTable() {
        if (edgeTable == null) {
            edgeTable = new ArrayList<EdgeTable>();
        }
        return this.edgeTable;
    }
    
    // propOrder fixes the element order inside an edgeTable: columns, then foreign keys, then the
    // primary key.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "column",
        "foreignKey",
        "primaryKey"
    })
    public static class EdgeTable {

        @XmlElement(required = true)
        protected List<Column> column;
        protected List<ForeignKey> foreignKey;
        // Null when the table element has no primaryKey.
        protected PrimaryKey primaryKey;
        // The loader upper-cases name to key its maps and matches scope by substring against the
        // database type name.
        @XmlAttribute(required = true)
        protected String name;
        @XmlAttribute(required = true)
        protected String scope;

        // Like getEdgeTable, this creates the list lazily; loadDatabaseSchemaMetadata adds columns
        // through it.
        public List<Column> getColumn() {
            if (column == null) {
                column = new ArrayList<Column>();
            }
            return this.column;
        }

        public List<ForeignKey> getForeignKey() {
            if (foreignKey == null) {
                foreignKey = new ArrayList<ForeignKey>();
            }
            return this.foreignKey;
        }

        public PrimaryKey getPrimaryKey() {
            return primaryKey;
        }

        public void setPrimaryKey(PrimaryKey value) {
            this.primaryKey = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String value) {
            this.name = value;
        }

        public String getScope() {
            return scope;
        }

        public void setScope(String value) {
            this.scope = value;
        }


        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Column {

            @XmlAttribute(required = true)
            protected String name;
            @XmlAttribute(required = true)
            protected String type;
            /**
             * Optional attributes stay null when absent, which is why these fields use wrapper
             * types such as Boolean and Long.
             */
            @XmlAttribute
            protected Boolean isPrimaryKey;
            @XmlAttribute
            protected String identity;
            @XmlAttribute
            protected String constraint;
            /**
             * Declared as xsd unsignedLong but held in a Long; when built from metadata it holds
             * the parsed COLUMN_SIZE, or null.
             */
            @XmlAttribute
            @XmlSchemaType(name = "unsignedLong")
            protected Long size;
            /**
             * The XML attribute is named default, a Java keyword, so the field carries an
             * underscore and the name is given explicitly.
             */
            @XmlAttribute(name = "default")
            protected String _default;

            public String getName() {
                return name;
            }

            public void setName(String value) {
                this.name = value;
            }

            public String getType() {
                return type;
            }

            public void setType(String value) {
                this.type = value;
            }

            public Boolean isIsPrimaryKey() {
                return isPrimaryKey;
            }

            public void setIsPrimaryKey(Boolean value) {
                this.isPrimaryKey = value;
            }

            public String getIdentity() {
                return identity;
            }

            public void setIdentity(String value) {
                this.identity = value;
            }

            public String getConstraint() {
                return constraint;
            }

            public void setConstraint(String value) {
                this.constraint = value;
            }

            public Long getSize() {
                return size;
            }

            public void setSize(Long value) {
                this.size = value;
            }

            public String getDefault() {
                return _default;
            }

            public void setDefault(String value) {
                this._default = value;
            }

        }

        // Each foreign key has three required attributes; with field access the attribute names
        // come from the field names, so referencs must match the XML spelling.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class ForeignKey {

            @XmlAttribute(required = true)
            protected String column;
            @XmlAttribute(required = true)
            protected String referencs;
            @XmlAttribute(required = true)
            protected String on;

            public String getColumn() {
                return column;
            }

            public void setColumn(String value) {
                this.column = value;
            }

            public String getReferencs() {
                return referencs;
            }

            public void setReferencs(String value) {
                this.referencs = value;
            }

            public String getOn() {
                return on;
            }

            public void setOn(String value) {
                this.on = value;
            }

        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class PrimaryKey {

            /**
             * All key columns are held in this single attribute string.
             */
            @XmlAttribute(required = true)
            protected String columns;

            public String getColumns() {
                return columns;
            }

            public void setColumns(String value) {
                this.columns = value;
            }

        }

    }

}
