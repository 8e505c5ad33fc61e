/*
 * Factory JAXB uses to create the schema model classes; loadDatabaseSchemaMetadata also builds
 * tables and columns through it.
 */
package com.ca.arcserve.edge.setup;

import javax.xml.bind.annotation.XmlRegistry;

import com.ca.arcserve.edge.setup.EdgeDatabaseSchema.EdgeTable;
import com.ca.arcserve.edge.setup.EdgeDatabaseSchema.EdgeTable.Column;
import com.ca.arcserve.edge.setup.EdgeDatabaseSchema.EdgeTable.ForeignKey;
import com.ca.arcserve.edge.setup.EdgeDatabaseSchema.EdgeTable.PrimaryKey;

/**
 * XmlRegistry lets JAXBContext.newInstance find this class when given the package name, as
 * GetJaxbUnmashaller does.
 */
@XmlRegistry
public class ObjectFactory {

   
    public ObjectFactory() {
    }

    public Column createEdgeDatabaseSchemaEdgeTableColumn() {
        return new Column();
    }

   
    public EdgeTable createEdgeDatabaseSchemaEdgeTable() {
        return new EdgeTable();
    }

    public EdgeDatabaseSchema createEdgeDatabaseSchema() {
        return new EdgeDatabaseSchema();
    }

    public ForeignKey createEdgeDatabaseSchemaEdgeTableForeignKey() {
        return new ForeignKey();
    }

 
    public PrimaryKey createEdgeDatabaseSchemaEdgeTablePrimaryKey() {
        return new PrimaryKey();
    }

}
