/*
 * Contract for a map service definition that returns a string from getEIMD5 and writes itself as
 * JSON, either to a string or to a file path.
 */
package com.briritia.neotreksgrid.tslayers;

public interface ITSMapServiceDefinition {

    String getEIMD5();

    String toJson();

    void toJsonFile(String path);
}
