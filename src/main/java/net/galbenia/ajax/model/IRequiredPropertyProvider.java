/*
 * An optional extra a module handler may implement; its script is appended after processing.
 */
package net.galbenia.ajax.model;

/**
 * Gives the script of a required property of a module request.
 */
public interface IRequiredPropertyProvider {

	char[] getRequiredProperty(String id, IAjaxModuleHttpRequest request);
}
