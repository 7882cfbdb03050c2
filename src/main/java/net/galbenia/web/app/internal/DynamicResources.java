/*
 * Supplies the one discovery resource it knows; any id other than
 * jazz.app.discovery.PersonalDashboards fails the assertion.
 */
package net.galbenia.web.app.internal;

import net.galbenia.ajax.model.Resource;
import net.galbenia.ajax.model.ResourceProvider;

import org.eclipse.core.runtime.Assert;

public class DynamicResources extends ResourceProvider
{

	@Override
	public Resource provide(String id)
	{
		Assert.isTrue(id.equals("jazz.app.discovery.PersonalDashboards"));
		return new DiscoveryEntryResource(DiscoveryEntryResource.DiscoveredService.PersonalDashboards);
	}

}
