/*
 * Provides a single dynamic JavaScript module whose body is a template filled with the
 * consolidated about JSON. provide builds an AboutModule for the one known module id and throws
 * for any other id. AboutModule.write fills the template's data parameter from the shared
 * ConsolidatedAbout singleton. getState delegates to the same singleton, so the resource's state
 * follows the about services it knows.
 */
package net.galbenia.web.app.internal.about;

import java.io.IOException;

import net.galbenia.ajax.internal.util.MasterTemplate;
import net.galbenia.ajax.internal.util.ParameterizedTemplate;
import net.galbenia.ajax.model.JavaScriptResource;
import net.galbenia.ajax.model.RenderContext;
import net.galbenia.ajax.model.Resource;
import net.galbenia.ajax.model.ResourceProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Expose the consolidated about JSON as a dynamic resource
 */
public class ConsolidatedAboutDynamicResource extends ResourceProvider {

	private static final Log LOG = LogFactory.getLog(ConsolidatedAboutDynamicResource.class);
	private static final String DYNAMIC_MODULE_ID = "jazz.app.internal.applicationAbout";

	@Override
	public Resource provide(final String moduleId) {
		// Any other id is logged and rejected with a RuntimeException.
		if (DYNAMIC_MODULE_ID.equals(moduleId)) {
			return new AboutModule();
		}
		LOG.error("Attempt to create unknown dynamic module:" + moduleId); //$NON-NLS-1$
		throw new RuntimeException("Attempt to create unknown dynamic module:" + moduleId); //$NON-NLS-1$
	}

	/**
	 * A resource that is used to display the about properties for various applications
	 */
	private static class AboutModule extends Resource {

		/**
		 * Loaded once per class from a resource stored beside AboutModule.
		 */
		private static final MasterTemplate TEMPLATE = new MasterTemplate(
				AboutModule.class.getResourceAsStream("ApplicationAboutTemplate.txt")); //$NON-NLS-1$

		private final ConsolidatedAbout consolidatedAbouts = ConsolidatedAbout.getInstance();

		/**
		 * Constructor
		 */
		public AboutModule() {
			super(JavaScriptResource.TYPE, "jazz.app.internal.applicationAbout"); //$NON-NLS-1$
		}

		@Override
		public void write(final Appendable out, final RenderContext context) throws IOException {
			// Each write takes a new template instance, fills its data parameter with the JSON,
			// and then appends the result.
			final ParameterizedTemplate p = TEMPLATE.newInstance();
			final Appendable data = p.getParameter("data"); //$NON-NLS-1$
			data.append(consolidatedAbouts.getConsolidatedAboutJson(context.request));
			out.append(p.getResult());
		}

		@Override
		public void getState(final RenderContext context, final Resource.State s) {
			// The state is merged from the about services' ETags, or a one-second check interval
			// while none are known.
			consolidatedAbouts.getState(context.request, s);
		}
	}
}
