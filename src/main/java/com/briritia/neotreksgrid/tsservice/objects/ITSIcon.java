/*
 * Declares no members, so implementing it only marks a type.
 */
package com.briritia.neotreksgrid.tsservice.objects;

public interface ITSIcon {
}
