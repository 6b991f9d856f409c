/*
 * Base type for entities that render themselves as request XML through getXML.
 */
package app.entity;

public abstract class BaseEntity {
	 public abstract String getXML();
}
