package com.dravanix.integrations.microsoft.graph.application;

import com.dravanix.integrations.microsoft.entra.model.AccessToken;
import com.dravanix.integrations.microsoft.graph.model.GraphPath;
import com.dravanix.integrations.microsoft.model.GraphFailure;

import io.vavr.control.Either;

/**
 * Calls the Microsoft Graph API without reading what it answers.
 */
public interface GraphProbe
{
	/**
	 * Calls the given path with the token and tells only whether the call succeeded.
	 */
	Either<GraphFailure, Void> probe(AccessToken accessToken, GraphPath path);
}
