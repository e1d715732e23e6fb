/*
 * Holds a table's name together with its create and drop SQL as final strings.
 */
package com.briritia.neotreksgrid.db;

public class TableDef {
	public final String name;
	public final String createCommand;
	public final String dropCommand;
	
	public TableDef(String name, String createCommand, String alterCommand){
		this.name = name;
		this.createCommand = createCommand;
		this.dropCommand = alterCommand;
	}

}
