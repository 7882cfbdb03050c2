/*
 * Base of typed resources, plus a global registry keyed "type!id". resolve returns a registered
 * resource, or asks the registered provider and stores its answer; getState merges cache data into
 * a State that a caller turns into Last-Modified and ETag headers. Both static maps are guarded by
 * the class lock.
 */
package net.galbenia.ajax.model;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A resource of some type and id. Resources and resource providers are registered by type and id;
 * a resource that a provider gave is kept, so each provider is asked once per id.
 */
public abstract class Resource {

	/**
	 * Captured when the class is loaded, so the default state changes only across restarts.
	 */
	private static final long STARTUP = System.currentTimeMillis();

	private static final Map<String, Resource> RESOURCES = new HashMap<String, Resource>();
	private static final Map<String, ResourceProvider> PROVIDERS = new HashMap<String, ResourceProvider>();

	private final String type;
	private final String id;

	public Resource(String type, String id) {
		this.type = type;
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * Merges the cache state of this resource; by default it changes only at startup.
	 */
	public void getState(RenderContext context, State state) {
		state.merge(STARTUP);
	}

	public abstract void write(Appendable output, RenderContext context) throws IOException;

	/**
	 * The time this program started.
	 */
	public static long internalGetStartup() {
		return STARTUP;
	}

	public static synchronized void register(Resource resource) {
		RESOURCES.put(resource.type + '!' + resource.id, resource);
	}

	public static synchronized void register(String type, String id, ResourceProvider provider) {
		PROVIDERS.put(type + '!' + id, provider);
	}

	public static Resource resolve(String type, String id) {
		return resolve(type + '!' + id);
	}

	/**
	 * Resolves "type!id"; null when neither a resource nor a provider is registered for it.
	 */
	public static synchronized Resource resolve(String typeBangId) {
		Resource resource = RESOURCES.get(typeBangId);
		ResourceProvider provider = PROVIDERS.get(typeBangId);
		if (resource == null && provider != null) {
			// The id is everything after the first '!', so "ajax/javascript!a!b" gives the
			// provider the id "a!b".
			resource = provider.provide(typeBangId.substring(typeBangId.indexOf('!') + 1));
			// The answer is stored even when it is null; a stored null counts as absent, so the
			// provider is asked again on the next lookup.
			RESOURCES.put(typeBangId, resource);
		}
		return resource;
	}

	/**
	 * The cache state of a rendered resource: the latest modification time and an ETag built from
	 * every merged value.
	 */
	public static class State {

		private long lastModified;
		private long eTag;

		public void merge(long lastModified) {
			this.lastModified = Math.max(this.lastModified, lastModified);
		}

		public void mergeETag(long eTag) {
			// Order matters: merging 2 then 3 gives 31*2+3 = 65, while 3 then 2 gives 95; the long
			// arithmetic wraps on overflow.
			this.eTag = 31 * this.eTag + eTag;
		}

		public long getLastModified() {
			return lastModified;
		}

		public String getETag() {
			// With eTag 65 and lastModified 1000, 31*65+1000 = 3015 gives "bc7", wrapped in quotes
			// because HTTP entity tags are quoted.
			return '"' + Long.toHexString(31 * eTag + lastModified) + '"';
		}
	}
}
