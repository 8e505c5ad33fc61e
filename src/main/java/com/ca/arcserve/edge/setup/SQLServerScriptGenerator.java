/*
 * Builds SQL Server DDL text from Edge schema table definitions: a CREATE TABLE statement, a
 * primary key, foreign keys, and the ALTER statements that bring an existing table's columns in
 * line with a new definition. Column types and symbolic default values are turned into SQL Server
 * text through SQLserverDataTypeMap, the only state the generator holds. Statements are returned
 * as strings and never run here. The create, primary key and foreign key methods return null when
 * the table is null or has nothing of the requested kind.
 */
package com.ca.arcserve.edge.setup;

import com.ca.arcserve.edge.setup.EdgeDatabaseSchema.EdgeTable;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.UUID;

public class SQLServerScriptGenerator implements IScriptGenerator {

	private IDataTypeMap sqlTypeMap;
	
	public SQLServerScriptGenerator() {
		sqlTypeMap = new SQLserverDataTypeMap();
	}

	/**
	 * Each column becomes "[name] type(size) IDENTITY(seed,inc) DEFAULT value constraint", with
	 * only the parts that are set, followed by a comma and newline.
	 */
	public String createTableScript(EdgeDatabaseSchema.EdgeTable table) {
		if(table == null || table.getColumn().size()==0)
			return null;
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ");
		sb.append(table.getName() + "( \n");
		List<EdgeTable.Column> columns = table.getColumn();
		
		for (EdgeTable.Column column : columns) {
			StringBuilder columnString = new StringBuilder();
			columnString.append("[" + column.getName() + "]");
			columnString.append(" ");
			String rawType = sqlTypeMap.commonTypeToRawType(column.getType());
			columnString.append(rawType);
			if (column.getSize() != null) {
				columnString.append("(" + column.getSize() + ")");
			}
			columnString.append(" ");

			//for identity
			if (column.getIdentity() != null) {
				// Identity text is "seed,increment", so "1,1" gives IDENTITY(1,1); text without a
				// comma or with non-numeric parts throws.
				String[] seedAndIncrement = column.getIdentity().split(",");
				Integer seed = Integer.valueOf(seedAndIncrement[0]);
				Integer increment = Integer.valueOf(seedAndIncrement[1]);
				Formatter f = new Formatter();
				f.format("IDENTITY(%d,%d)", seed, increment);
				columnString.append(f.toString());
				columnString.append(" ");
			}
			
			// for default value
			if (column.getDefault() != null) {
				String defValue = sqlTypeMap.convertDefaultValue(column.getDefault());
				columnString.append("DEFAULT " + defValue);
				columnString.append(" ");
			}
			if (column.getConstraint() != null) {
				columnString.append(column.getConstraint());
				columnString.append(" ");
			}
			columnString.append(",\n");
			
			sb.append(columnString.toString());
		}
		// Removes the comma after the last column before closing the list; the column loop
		// guarantees one exists.
		int lastCommaPos = sb.lastIndexOf(",");
		sb.deleteCharAt(lastCommaPos);
		sb.append(")");
		return sb.toString();
	}

	public String createTablePrimaryKeyScript(EdgeDatabaseSchema.EdgeTable table) {
		if(table == null || table.getPrimaryKey()==null)
			return null;
		StringBuilder primaryKeysb = new StringBuilder();
		if (table.getPrimaryKey() != null) {
			// primary key
			primaryKeysb.append("ALTER TABLE ");
			primaryKeysb.append(table.getName());
			primaryKeysb.append(" ADD CONSTRAINT ");
			// The constraint name is the primary key prefix from IScriptGenerator followed by the
			// table name, so each table has at most one.
			primaryKeysb.append(PrimaryKeyPrefix + table.getName());
			primaryKeysb.append(" PRIMARY KEY (");
			// Spaces are stripped and each name bracketed, so "ID, Name" becomes [ID],[Name].
			primaryKeysb.append("[" + table.getPrimaryKey().getColumns().replace(" ", "").replace(",", "],[") + "]");
			primaryKeysb.append(")");
			return primaryKeysb.toString();
		}
		return null;
	}

	/**
	 * Each column of newTable is matched by name, ignoring case, against oldTable: a match yields
	 * ALTER COLUMN when type or size differs, no match yields ADD. Columns found only in oldTable
	 * produce nothing, and both tables must be non-null.
	 */
	public List<String> alterTableScript(EdgeDatabaseSchema.EdgeTable newTable,
			EdgeDatabaseSchema.EdgeTable oldTable) {
		List<String> alterScripts = new ArrayList<String>();
		List<EdgeTable.Column> newTableColumns = newTable.getColumn();
		for(EdgeTable.Column newTableColumn : newTableColumns)
		{
			boolean isNewColumn = true;
			
			String newColumnType = sqlTypeMap.commonTypeToRawType(newTableColumn.getType());
			for(EdgeTable.Column oldTableColumn : oldTable.getColumn())
			{
				if (newTableColumn.getName().equalsIgnoreCase(oldTableColumn.getName())) {
					isNewColumn = false;
					Long newTableColumnSize = newTableColumn.getSize();
					// A mapped type that carries its own size, such as "TYPE(20)", is split into
					// its name and size so the size can be compared. A MAX type, or one whose size
					// is not a single number such as "DECIMAL(18,2)", is left whole.
					if(newTableColumnSize==null && newColumnType.contains("("))
					{
						int openPos = newColumnType.indexOf('(');
						int closePos = newColumnType.indexOf(')');
						if(!newColumnType.toUpperCase().contains("MAX"))
						{
							try	{
								newTableColumnSize = Long.valueOf(newColumnType.substring(openPos+1, closePos));
								newColumnType = newColumnType.substring(0,openPos);
							}
							catch(NumberFormatException e)
							{
								System.out.println(e.getMessage());
							}			
						}
					}

					Long oldTableColumnSize = oldTableColumn.getSize();
					// The old type text is searched for the new type name ignoring case, so an old
					// type containing NVARCHAR matches a new NVARCHAR and only the sizes can then
					// differ.
					boolean isTypeDiff = !oldTableColumn.getType().toUpperCase().contains(newColumnType.toUpperCase());
					// Sizes are compared only when both are known, and then as short values.
					boolean isSizeDiff = newTableColumnSize!=null && oldTableColumnSize!=null && 
											(newTableColumnSize.shortValue() != oldTableColumnSize.shortValue());
					if (isTypeDiff || isSizeDiff) {
						StringBuilder sb = new StringBuilder();
						sb.append("ALTER TABLE " + newTable.getName());
						sb.append(" ALTER COLUMN [" + newTableColumn.getName() + "]");
						sb.append(" " + newColumnType);
						// A declared size wins; otherwise a size split off the mapped type is
						// restored, so TYPE(20) is written back as TYPE(20).
						if (newTableColumn.getSize() != null) {
							sb.append("(" + newTableColumn.getSize() + ")");
						} else if (newTableColumnSize != null) {
							sb.append("(" + newTableColumnSize + ")");
						}
						alterScripts.add(sb.toString());
						// Stops scanning old columns once this column has an ALTER statement.
						break;
					}
				}
			}
			
			if (isNewColumn) {
				StringBuilder sb = new StringBuilder();
				sb.append("ALTER TABLE " + newTable.getName());
				sb.append(" ADD [" + newTableColumn.getName() + "]");
				sb.append(" " + newColumnType);
				if (newTableColumn.getSize() != null) {
					sb.append("(" + newTableColumn.getSize() + ")");
				}
				sb.append(" ");
				// for default value
				if (newTableColumn.getDefault() != null) {
					String defValue = sqlTypeMap.convertDefaultValue(newTableColumn.getDefault());
					sb.append("DEFAULT " + defValue);
					sb.append(" ");
					if(newTableColumn.getConstraint()==null)
						sb.append("with values "); // for new cloumn add, the default values should be added for Null
				}
				if(newTableColumn.getConstraint()!=null)
				{
					sb.append(newTableColumn.getConstraint());
					sb.append(" ");
				}
				alterScripts.add(sb.toString());
			}
		}
		return alterScripts;
	}

	public List<String> createTableForeignKeyScript(EdgeDatabaseSchema.EdgeTable table) {
		if(table == null || table.getForeignKey().size()==0)
			return null;
		List<String> foreignKeyScripts = new ArrayList<String>();
		
		List<EdgeTable.ForeignKey> foreignKeyList = table.getForeignKey();
		for (EdgeTable.ForeignKey fk : foreignKeyList) {
			// A random UUID with dashes turned into underscores makes each constraint name
			// distinct, so each run produces different foreign key names.
			UUID uuid = UUID.randomUUID();
			StringBuilder foreignKeysb = new StringBuilder();
			foreignKeysb.append("ALTER TABLE " + table.getName());
			foreignKeysb.append(" WITH CHECK ADD  CONSTRAINT " + ForeignKeyPrefix
					+ table.getName() + "_" + uuid.toString().replace('-', '_'));
			foreignKeysb.append(" FOREIGN KEY (" + fk.getColumn() + ")");
			// The reference target and ON clause are inserted as given, so they must already be
			// valid SQL text.
			foreignKeysb.append(" REFERENCES " + fk.referencs);
			foreignKeysb.append(" ON " + fk.getOn());
			foreignKeyScripts.add(foreignKeysb.toString());
		}
		return foreignKeyScripts;
	}

}
