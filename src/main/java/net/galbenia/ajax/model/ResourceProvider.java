/*
 * A factory that Resource.resolve calls on the first lookup of an id it is registered for.
 */
package net.galbenia.ajax.model;

/**
 * Creates the resources of the ids it is registered for.
 */
public abstract class ResourceProvider {

	public abstract Resource provide(String id);
}
